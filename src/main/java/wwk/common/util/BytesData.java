/*
 * Reads big-endian ints, raw bytes and strings one after another from a byte array. Every read
 * first asks availableForNextSize, and only on success consumes input and advances curPos, so a
 * failed read returns false and leaves the position unchanged.
 */
package wwk.common.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class BytesData {
    private DataInputStream data;
    private int curPos;
    private int dataSize;

    public BytesData(byte[] bytesData) {
        this(bytesData, bytesData.length);
    }

    /**
     * size caps how far reads may go; with size smaller than the array, bytes past size are never
     * read.
     */
    public BytesData(byte[] bytesData, int size) {
        data = new DataInputStream(new ByteArrayInputStream(bytesData));
        this.dataSize = size;
    }

    /**
     * Reads four bytes big-endian as a signed int, so values of 2^31 and above arrive negative.
     */
    public boolean nextUInt(IntWrap ret) {
        boolean rc = false;
        try {
            if (availableForNextSize(4)) {
                ret.setInt(data.readInt());
                curPos += 4;
                rc = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rc;
    }

    // if bytesKey's length is less than next size, skip the bytes
    public boolean nextBytes(byte[] bytesKey, int nextSize) {
        boolean rc = false;
        try {
            if (availableForNextSize(nextSize)) {
                // A null or too-short buffer makes the bytes skipped instead of copied, yet they
                // still count as consumed and the call returns true.
                if (bytesKey != null && bytesKey.length >= nextSize) {
                    data.read(bytesKey, 0, nextSize);
                } else {
                    data.skipBytes(nextSize);
                }
                curPos += nextSize;
                rc = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rc;
    }

    public boolean nextString(StringBuffer strBufferKey, int nextSize) {
        // The bytes are decoded with the platform default charset.
        byte[] bytesKey = new byte[nextSize];
        boolean rc = nextBytes(bytesKey, nextSize);
        if (rc) {
            String key = new String(bytesKey);
            strBufferKey.append(key);
        }
        return rc;
    }

    /**
     * Both limits must hold: the declared size and the bytes the stream still holds; with dataSize
     * 10 and curPos 8, a 4-byte read gives 12 > 10 and fails.
     */
    private boolean availableForNextSize(int size) {
        int available = 0;
        boolean rc = false;
        try {
            available = data.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (((curPos + size) <= dataSize) && (available >= size)) {
            rc = true;
        }
        return rc;
    }
}
