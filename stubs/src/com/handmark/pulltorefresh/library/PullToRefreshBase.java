// Stand-in for handmark's Android-PullToRefresh PullToRefreshBase (no registry serves it): a frame
// holding the refreshable view. Dragging down at its top (pull-down: refresh) or up at its bottom
// (pull-up: load more) farther than 48dp and letting go starts a refresh, shown by a spinner at
// that edge until onRefreshComplete. setRefreshing(true) starts a pull-down refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {
	public enum Mode { DISABLED, BOTH }

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	protected final T refreshableView;
	private final ProgressBar progress;
	private final int touchSlop;
	private final int pullDistance;
	/**
	 * Defaults to BOTH here, whereas the library's default mode lets you pull only from the start
	 * (down at the top).
	 */
	private Mode mode = Mode.BOTH;
	private OnRefreshListener2<T> listener;
	private boolean refreshing;
	private float downY;
	private int pull; // 1 pulling down, -1 pulling up, 0 none

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshableView = createRefreshableView(context);
		addView(refreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		progress = new ProgressBar(context);
		progress.setVisibility(GONE);
		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = (int) (48 * getResources().getDisplayMetrics().density);
	}

	protected abstract T createRefreshableView(Context context);

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public Mode getMode() {
		return mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void setRefreshing(boolean refreshing) {
		if (refreshing)
			refresh(true);
		else
			onRefreshComplete();
	}

	public void onRefreshComplete() {
		refreshing = false;
		progress.setVisibility(GONE);
	}

	private void refresh(boolean down) {
		if (mode == Mode.DISABLED || refreshing)
			return;
		refreshing = true;
		((LayoutParams) progress.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | (down ? Gravity.TOP : Gravity.BOTTOM);
		progress.setVisibility(VISIBLE);
		progress.requestLayout();
		if (listener != null) {
			if (down)
				listener.onPullDownToRefresh(this);
			else
				listener.onPullUpToRefresh(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		return true;
	}

	private boolean track(MotionEvent ev) {
		float dy = ev.getY() - downY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (pull == 0 && mode != Mode.DISABLED && !refreshing) {
				if (dy > touchSlop && !refreshableView.canScrollVertically(-1))
					pull = 1;
				else if (dy < -touchSlop && !refreshableView.canScrollVertically(1))
					pull = -1;
			}
			if (pull != 0)
				refreshableView.setTranslationY(dy / 2);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			refreshableView.setTranslationY(0);
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && dy * pull > pullDistance)
				refresh(pull > 0);
			pull = 0;
		}
		return pull != 0;
	}
}
