/*
 * Compresses and decompresses whole byte arrays in zlib format through Deflater and Inflater,
 * collecting 1 KB chunks in an in-memory stream. On an exception the input array is returned
 * unchanged, so a result alone does not show whether the call succeeded.
 */
package wwk.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public abstract class ZLibUtils {


	public static byte[] compress(byte[] in) {
		Deflater deflater = new Deflater();
		deflater.reset();
		deflater.setInput(in);
		deflater.finish();
		// The output buffer starts at the input's size and grows as needed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(in.length);
		try {
			byte[] buf = new byte[1024];
			while(!deflater.finished()) {
				int i = deflater.deflate(buf);
				bos.write(buf, 0, i);
			}
			in = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		deflater.end();
		return in;
	}


	public static byte[] decompress(byte[] in) {
		Inflater inflater = new Inflater();
		inflater.reset();
		inflater.setInput(in);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(in.length);
		try {
			byte[] buf = new byte[1024];
			while(!inflater.finished()) {
				int i = inflater.inflate(buf);
				bos.write(buf, 0, i);
			}
			in = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		inflater.end();
		return in;
	}

}
