// Stand-in for the zxing demo's MipcaActivityCapture (no registry serves it). There is no camera:
// a frame handed to decodeFrame, as a camera preview would, is decoded with zxing and the text
// (null if unreadable) goes to onResultHandler. The view is a viewfinder built in code.
package com.example.qr_codescan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.mining.app.zxing.decoding.CaptureActivityHandler;

import java.util.Collection;

public abstract class MipcaActivityCapture extends Activity {
	protected ViewfinderView viewfinderView;
	protected CaptureActivityHandler handler;
	protected Collection<BarcodeFormat> decodeFormats;
	protected String characterSet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewfinderView = new ViewfinderView(this);
		setContentView(viewfinderView);
		handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
		viewfinderView.startAnimate();
	}

	/** Decodes one camera frame and hands the result to onResultHandler. */
	public void decodeFrame(Bitmap frame) {
		String text = handler.decode(frame);
		viewfinderView.stopAnimate();
		onResultHandler(text, frame);
	}

	protected abstract void onResultHandler(String resultString, Bitmap bitmap);

	/** A square frame with a scan line moving down it while animating. */
	public static class ViewfinderView extends View {
		private final Paint paint = new Paint();
		private boolean animating;
		private int line;

		public ViewfinderView(Context context) {
			super(context);
			setBackgroundColor(Color.BLACK);
			paint.setColor(Color.GREEN);
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.STROKE);
		}

		public void startAnimate() {
			animating = true;
			invalidate();
		}

		public void stopAnimate() {
			animating = false;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int side = Math.min(getWidth(), getHeight()) * 2 / 3;
			int left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
			canvas.drawRect(left, top, left + side, top + side, paint);
			if (animating && side > 0) {
				line = (line + 5) % side;
				canvas.drawLine(left, top + line, left + side, top + line, paint);
				postInvalidateDelayed(20);
			}
		}
	}
}
