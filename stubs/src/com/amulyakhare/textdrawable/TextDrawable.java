// Stand-in for amulyakhare's TextDrawable (no registry serves it): a rectangle of the given colour
// with the given text drawn centred on it.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class TextDrawable extends ShapeDrawable {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String text;

	private TextDrawable(Builder builder, String text, int color) {
		super(new RectShape());
		this.text = text;
		getPaint().setColor(color);
		textPaint.setColor(builder.textColor);
		textPaint.setTextSize(builder.fontSize);
		textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect r = getBounds();
		float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, r.exactCenterX(), y, textPaint);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private int textColor = 0xFFFFFFFF;
		/**
		 * Text size defaults to a fixed 24 px here, whereas the library's builder defaults to -1,
		 * which sizes the text to half the shorter side of the bounds.
		 */
		private int fontSize = 24;
		private boolean bold;

		public Builder beginConfig() {
			return this;
		}

		public Builder textColor(int color) {
			textColor = color;
			return this;
		}

		public Builder fontSize(int size) {
			fontSize = size;
			return this;
		}

		public Builder bold() {
			bold = true;
			return this;
		}

		public Builder endConfig() {
			return this;
		}

		public TextDrawable buildRect(String text, int color) {
			return new TextDrawable(this, text, color);
		}
	}
}
