// Stand-in for Baidu ads' AdView (no registry serves it): a placeholder banner showing 广告 that,
// once attached to a window, reports itself ready and shown to its listener, and shows the next ad
// of its rotation every 30 s.
package com.baidu.mobads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import org.json.JSONObject;

public class AdView extends TextView {
	private AdViewListener listener;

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
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdReady(AdView.this);
					listener.onAdShow(new JSONObject());
				}
				postDelayed(this, 30000);
			}
		});
	}
}
