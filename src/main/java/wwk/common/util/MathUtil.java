/*
 * Converts between ints and 4-byte little-endian arrays, and parses strings to int with a
 * fallback. The readers return 0 for a null or too-short array.
 */
package wwk.common.util;

public class MathUtil {

	public static int bytes2int(byte[] bytes) {
		return bytes2int(bytes, 0);
	}

	public static int bytes2int(byte[] bytes, int offset) {
		if (bytes == null || bytes.length < offset + 4) {
			return 0;
		}

		return (bytes[offset + 0] & 0xff) | ((bytes[offset + 1] << 8) & 0xff00) | ((bytes[offset + 2] << 16) & 0xff0000)
				| ((bytes[offset + 3] << 24) & 0xff000000);
	}

	public static long bytes2long(byte[] bytes, int offset) {
		if (bytes == null || bytes.length < offset + 4) {
			return 0;
		}

		// Four bytes are still read but kept unsigned: bytes {0x01,0,0,0x80} give 2147483649L, not
		// a negative number.
		return (bytes[offset + 0] & 0xffL) | ((bytes[offset + 1] << 8) & 0xff00L) | ((bytes[offset + 2] << 16) & 0xff0000L)
				| ((bytes[offset + 3] << 24) & 0xff000000L);
	}

	public static byte[] int2bytesL(int d) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (d & 0xff);
		bytes[1] = (byte) (d >> 8 & 0xff);
		bytes[2] = (byte) (d >> 16 & 0xff);
		bytes[3] = (byte) (d >> 24 & 0xff);
		return bytes;
	}

	public static int string2int(String s, int defaultValue) {
		if (s != null) {
			try {
				return Integer.valueOf(s);
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}
}
