// Stand-in for the zxing demo's CaptureActivityHandler (no registry serves it): holds a zxing
// reader set up for the given formats and character set, and decodes the frames handed to it.
package com.mining.app.zxing.decoding;

import android.graphics.Bitmap;

import com.example.qr_codescan.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivityHandler {
	private final MultiFormatReader reader = new MultiFormatReader();

	public CaptureActivityHandler(MipcaActivityCapture activity, Collection<BarcodeFormat> decodeFormats, String characterSet) {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats != null)
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null)
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		reader.setHints(hints);
	}

	/** The text of the code in the frame, or null if none can be read. */
	public String decode(Bitmap frame) {
		int w = frame.getWidth(), h = frame.getHeight();
		int[] pixels = new int[w * h];
		frame.getPixels(pixels, 0, w, 0, 0, w, h);
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}
}
