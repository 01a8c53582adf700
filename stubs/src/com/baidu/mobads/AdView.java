// Stand-in for Baidu ads' AdView (no registry serves it): a placeholder banner showing 广告 that,
// once attached to a window, reports itself ready and shown to its listener, then every 30 s
// switches to the next ad and reports it shown.
package com.baidu.mobads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import org.json.JSONObject;

public class AdView extends TextView {
	private AdViewListener listener;
	private int shown;

	/**
	 * This stub never calls onAdFailed, onAdClick or onAdClose, while the SDK reports load
	 * failures, clicks and closes through them.
	 */
	private final Runnable show = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				if (shown++ == 0)
					listener.onAdReady(AdView.this);
				else
					listener.onAdSwitch();
				listener.onAdShow(new JSONObject());
			}
			postDelayed(this, 30000);
		}
	};

	public AdView(Context context, String adPlaceId) {
		super(context);
		setText("广告");
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFE0E0E0);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	public void setListener(AdViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(show);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(show);
		super.onDetachedFromWindow();
	}
}
