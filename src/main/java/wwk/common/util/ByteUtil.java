/*
 * Concatenates any number of byte arrays in argument order into one new array, skipping null
 * arguments.
 */
package wwk.common.util;

public class ByteUtil {
    public static byte [] comboBytesArray(byte[] ... byteArrys) {
        {
            int totalLength = 0;
            for (byte[] current : byteArrys) {
                if (null != current)
                    totalLength += current.length;
            }

            // With no bytes to copy, for example two empty arrays, the result is null rather than
            // an empty array.
            if (totalLength <= 0) {
                return null;
            }
            byte[] result = new byte[totalLength];
            int index = 0;
            for (byte[] current : byteArrys) {
                if (null != current) {
                    System.arraycopy(current, 0, result, index, current.length);
                    index += current.length;
                }
            }
            return result;
        }
    }
}
