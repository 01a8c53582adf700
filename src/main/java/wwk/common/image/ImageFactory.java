/*
 * Serves drawables from one packed image file, and offers static helpers that build tab
 * backgrounds and byte arrays from Android images. init reads the file's header into a list of
 * ImageInfo entries. getImage turns a resource name into one or two candidate names, and
 * getBitmapDrawable finds the entry whose hash matches, reopens the file to read its bytes and
 * decodes them natively into a bitmap. Results are cached in imageMap, which addImage and
 * removeImage also edit.
 */
package wwk.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wwk.common.jni.CommonJni;
import wwk.common.util.MathUtil;

public class ImageFactory {

	private static final int FieldSize = 4;
	/**
	 * Length of one index record as ImageInfo.parse reads it: five 4-byte fields.
	 */
	private static final int ImageInfoSize = 5 * FieldSize;
	private List<ImageInfo> imageInfoList;
	/**
	 * Keyed by the name without the size suffix; it can hold null for names that were not found,
	 * and init does not clear it.
	 */
	private Map<String, Drawable> imageMap = new HashMap<String, Drawable>();
	private String imageDataFilePathName;
	private int headSize;
	private static String SUFFIX = "_xx_";
	private static String EXT_PNG = ".png";
	/**
	 * Set by init: width 480 and height 800 give "_480x800", which getImage splices into names.
	 */
	private String widthXheightSuffix;
	public Bitmap bmp = null;
	
	/**
	 * Opens a fresh stream on each call, and the caller closes it; returns null before init sets
	 * the path or when the file cannot be opened.
	 */
	private InputStream getInputStream() {
		if (imageDataFilePathName != null) {
			try {
				return new FileInputStream(imageDataFilePathName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Reads the head size, then a file-size field that is skipped, then the entry count, then that
	 * many records. Returns false when the file cannot be opened or a read throws.
	 */
	public boolean init(String imgPathName, int with, int height) {
		widthXheightSuffix = "_" + with + "x" + height;
		imageDataFilePathName = imgPathName;
		boolean success = false;
		try {
			InputStream inputSM = getInputStream();
			// A missing or unreadable file gives no stream: init fails.
			if (inputSM == null) {
				return false;
			}
			// 读取头信息尺寸
			byte ibs[] = new byte[FieldSize];
			inputSM.read(ibs, 0, FieldSize);
			headSize = MathUtil.bytes2int(ibs);
			// 读取图片文件大小
			inputSM.read(ibs, 0, FieldSize);
			// 读取图片张数
			inputSM.read(ibs, 0, FieldSize);
			int length = MathUtil.bytes2int(ibs);
			// 读取每张图片信息
			imageInfoList = new ArrayList<ImageInfo>();
			ibs = new byte[ImageInfoSize];
			for (int i = 0; i < length; i++) {
				inputSM.read(ibs, 0, ImageInfoSize);
				ImageInfo info = new ImageInfo();
				info.parse(ibs);
				imageInfoList.add(info);
			}
			inputSM.close();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Lowercases the name, then tries two candidates. With suffix "_480x800", "Btn_xx_.png" tries
	 * "btn_480x800.png" and falls back to "btn.png", while "btn.png" tries "btn.png" and falls
	 * back to "btn_480x800.png". The result, even null, is cached under the suffix-free name, so
	 * repeat calls skip the file.
	 */
	public Drawable getImage(String resourceName) {
		if (resourceName == null || imageInfoList == null || imageInfoList.isEmpty()) {
			return null;
		}
		
		resourceName = resourceName.toLowerCase();
		boolean needBackAndControlMix = resourceName.endsWith(SUFFIX + EXT_PNG);
		String backName = resourceName;
		if (needBackAndControlMix) {
			backName = resourceName.replace(SUFFIX, "");
			resourceName = resourceName.replace(SUFFIX, widthXheightSuffix);
		}
		if(imageMap.containsKey(backName)){
			return imageMap.get(backName);
		}
		
		BitmapDrawable resource = getBitmapDrawable(resourceName);
		if(resource == null){
			if (needBackAndControlMix) {
				resource = getBitmapDrawable(backName);
			}else{
				// replace swaps every ".png" in the name, not only the final one.
				resource = getBitmapDrawable(resourceName.replace(EXT_PNG, widthXheightSuffix+EXT_PNG));
			}
		}
		imageMap.put(backName, resource);
		return resource;
	}
	
	/**获得图片*/
	private BitmapDrawable getBitmapDrawable(String resourceName) {
		// Takes the first entry whose hash equals the native hash of the name; returns null when
		// none matches or reading throws, and in the latter case drops that entry from the list.
		BitmapDrawable resource = null;
		long hashnr = CommonJni.hashnr(resourceName);
		for (ImageInfo imageInfo : imageInfoList) {
			if (imageInfo.getHash() == hashnr) {
				int width = imageInfo.getWidth();
				int height = imageInfo.getHeight();
				int pos = imageInfo.getPos();
				int size = imageInfo.getSize();
				// Stored offsets count from the end of the header.
				pos = headSize + pos;
				// 读取图片信息
				byte[] mbs = new byte[size];
				int seg_size = 1024;
				byte[] tbs = new byte[seg_size];
				try {
					InputStream inputSM = getInputStream();
					inputSM.skip(pos);
					// Copies in 1024-byte chunks: size 2500 reads 1024, 1024 and 452 bytes.
					for (int i = 0; i < size; i += seg_size) {
						int tmpsize = i + seg_size > size ? size - i: seg_size;
						inputSM.read(tbs, 0, tmpsize);
						System.arraycopy(tbs, 0, mbs, i, tmpsize);
					}
					inputSM.close();
					int[] rgba = new int[width * height];
					// Fills width*height packed pixel ints, which setPixels reads row by row with
					// stride width.
					CommonJni.transFormRgba(mbs, rgba, width, height);
					Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					bitmap.setPixels(rgba, 0, width, 0, 0, width, height);
					resource = new BitmapDrawable(bitmap);
					resource.setTargetDensity(bitmap.getDensity());
				} catch (IOException e) {
					e.printStackTrace();
					imageInfoList.remove(imageInfo);
				}
				break;
			}
		}
		return resource;
	}

	public void addImage(String name, Drawable drawable) {
		imageMap.put(name, drawable);
	}
	
	public void removeImage(String name) {
		// Entries must be BitmapDrawable for this cast; the bitmap is recycled, so the removed
		// drawable cannot be drawn again.
		BitmapDrawable drawable = (BitmapDrawable)imageMap.remove(name);
		if (drawable != null) {
			drawable.getBitmap().recycle();
		}
	}
	
	/**
	 * Returns {unselected, selected} backgrounds. Width 1000 with 3 items gives 333 per tab and
	 * 334 for the selected tab, which takes the remainder; itemCount 0 throws ArithmeticException.
	 */
	public static Drawable[] createTabBackgroundDrawableArray(int windowWidth, int itemCount,
			Context context, int edgeSr, int selectSr, int selectLeft, int selectRight,
			int peripherySr, int peripheryLeft, int peripheryRight) {
		int tabWidth = windowWidth / itemCount;
		int selectedWidth = tabWidth + windowWidth % itemCount;
		// 初始化图片资源
		Drawable sourceEdge = context.getResources().getDrawable(edgeSr);
		Drawable sourceSelectedCenter = context.getResources().getDrawable(selectSr);
		Drawable sourceSelectedLeft = context.getResources().getDrawable(selectLeft);
		Drawable sourceSelectedRight = context.getResources().getDrawable(selectRight);

		Drawable sourcePeripheryCenter = context.getResources().getDrawable(peripherySr);
		Drawable sourcePeripheryLeft = context.getResources().getDrawable(peripheryLeft);
		Drawable sourcePeripheryRight = context.getResources().getDrawable(peripheryRight);
		
		Drawable peripheryBitmap = getDrawable(sourcePeripheryLeft, sourcePeripheryCenter, 
				sourcePeripheryRight, sourceEdge, tabWidth);
		
		Drawable selectedBitmap = getDrawable(sourceSelectedLeft, sourceSelectedCenter,
				sourceSelectedRight, sourceEdge, selectedWidth);
		
		return new Drawable[]{peripheryBitmap, selectedBitmap};
	}
	
	/**
	 * Draws edge, left, center, right and edge side by side on a bitmap tabWidth wide and as tall
	 * as the center image; the sources must be BitmapDrawable, and any null source gives null.
	 */
	private static Drawable getDrawable(Drawable sourceLeft, Drawable sourcePeripheryCenter,
			Drawable sourceRight, Drawable sourceEdge, int tabWidth) {
		if (sourceLeft == null || sourcePeripheryCenter == null || sourceRight == null
				|| sourceEdge == null) {
			return null;
		}
		int removedWidth = 0;
		int height = sourcePeripheryCenter.getIntrinsicHeight();
		Bitmap peripheryBitmap = Bitmap.createBitmap(tabWidth, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(peripheryBitmap);
		
		int edgeWidth = ((BitmapDrawable) sourceEdge).getBitmap().getWidth();
		int peripheryLeftWidth = ((BitmapDrawable) sourceLeft).getBitmap().getWidth();
		int peripheryRightWidth = ((BitmapDrawable) sourceRight).getBitmap().getWidth();
		
		// The center fills what is left: tabWidth 333, edge 2, left 10 and right 10 give 309,
		// drawn at x 12, with the right cap at 321 and the second edge at 331.
		int centerWidth = tabWidth - peripheryLeftWidth - peripheryRightWidth - 2 * edgeWidth;
		
		Bitmap peripheryEdgeLeft = ((BitmapDrawable) sourceEdge).getBitmap();
		canvas.drawBitmap(peripheryEdgeLeft, removedWidth, 0, new Paint());
		
		removedWidth += edgeWidth;
		Bitmap peripheryLeft = ((BitmapDrawable) sourceLeft).getBitmap();
		canvas.drawBitmap(peripheryLeft, removedWidth, 0, new Paint());
		
		removedWidth += peripheryLeftWidth;
		Bitmap peripheryCenter = ((BitmapDrawable) sourcePeripheryCenter).getBitmap();
		// Source and destination are the same size, so the center is cut from the left of its
		// image rather than stretched.
		Rect orginal = new Rect(0, 0, centerWidth, height);
		Rect census = new Rect(removedWidth, 0, removedWidth + centerWidth, height);
		canvas.drawBitmap(peripheryCenter, orginal, census, new Paint());
		
		removedWidth += centerWidth;
		Bitmap peripheryRight = ((BitmapDrawable) sourceRight).getBitmap();
		canvas.drawBitmap(peripheryRight, removedWidth, 0, new Paint());
		
		removedWidth += peripheryRightWidth;
		Bitmap peripheryEdgeRight = ((BitmapDrawable) sourceEdge).getBitmap();
		canvas.drawBitmap(peripheryEdgeRight, removedWidth, 0, new Paint());
		
		BitmapDrawable peripheryResult = new BitmapDrawable(peripheryBitmap);
		peripheryResult.setTargetDensity(peripheryBitmap.getDensity());
		return peripheryResult;
	}
	
	public static StateListDrawable getStateListDrawable(Drawable defalut, Drawable normal, Drawable pressed){
		StateListDrawable stateDrawable = new StateListDrawable();
		// The first matching state wins, and a pressed view is enabled too, so pressed comes first.
		stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
		stateDrawable.addState(new int[]{android.R.attr.state_enabled}, normal);
		stateDrawable.addState(new int[]{}, defalut);
		return stateDrawable;
	}
	
	public static Drawable getClipedDrawable(Drawable cutedDrawable, Rect cutRect) {
		// Copies the cutRect area into a new bitmap of that size at the origin; the source must be
		// a BitmapDrawable.
		Bitmap tabBitmap = Bitmap.createBitmap(cutRect.width(), cutRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tabBitmap);
		// 绘制页签背景图片
		Rect census = new Rect(0, 0, cutRect.width(), cutRect.height());
		Bitmap b = ((BitmapDrawable) cutedDrawable).getBitmap();
		canvas.drawBitmap(b, cutRect, census, new Paint());
		
		BitmapDrawable tabDrawable= new BitmapDrawable(tabBitmap);
		tabDrawable.setTargetDensity(tabBitmap.getDensity());
		return tabDrawable;
	}
	
	public static byte[] readResDrawable(Context context, int imageId) {
		// Returns null when the resource does not decode; PNG is lossless, so the quality value
		// has no effect.
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), imageId);
		if (bmp == null) return null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		return outputStream.toByteArray();
	}
	
	/**
	 * Encodes as JPEG, lowering quality by 10 each pass until the output is at most maxSize KB or
	 * quality reaches zero. Starting at 100, the passes use 100, 90 … 10, and the last result is
	 * returned even if still too large. maxSize 0 or less means one pass, and quality 0 or less
	 * starts at 100.
	 */
	public static byte[] readBmpBytes(String file, int quality, int maxSize) {
		Bitmap bmp = BitmapFactory.decodeFile(file);
		if (bmp == null) return null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int q = quality > 0 ? quality : 100;
		do {
			outputStream.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, q, outputStream);
			q -= 10;
		} while(maxSize > 0 && q > 0 && outputStream.toByteArray().length > maxSize*1024);
		byte[] buf = outputStream.toByteArray();
		bmp.recycle();
		return buf;
		
	}
}
