/*
 * Holds one entry of the packed image index read by ImageFactory.init: parse takes a record
 * holding width, height, data offset and byte size as four ints, then the name hash from offset
 * 16.
 */
package wwk.common.image;

import wwk.common.util.MathUtil;

public class ImageInfo {
	
	private int width;
	private int height;
	private int pos;
	private int size;
	private long hash;
	
	public void parse(byte[] buf){
		int offset = 0;
		width = MathUtil.bytes2int(buf, offset);
		offset += 4;
		height = MathUtil.bytes2int(buf, offset);
		offset += 4;
		pos = MathUtil.bytes2int(buf, offset);
		offset += 4;
		size = MathUtil.bytes2int(buf, offset);
		offset += 4;
		hash = MathUtil.bytes2long(buf, offset);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPos() {
		return pos;
	}

	public int getSize() {
		return size;
	}

	public long getHash() {
		return hash;
	}

}
