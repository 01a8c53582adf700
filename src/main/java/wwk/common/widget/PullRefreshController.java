/*
 * A touch listener that turns a downward drag at the top of a ListView into a pull-to-refresh by
 * moving a header view's top margin. The constructor hides the header with a negative margin equal
 * to its height, and onTouch only acts while the list sits at its top. Dragging shifts the margin
 * by the finger distance; releasing once the header is fully shown pins it, switches to
 * STATUS_REFRESHING and calls pullRefreshInterface. The header stays until resetPullState is
 * called.
 */
package wwk.common.widget;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class PullRefreshController implements View.OnTouchListener
{
	private ListView listView;
	private View headerView;
	private int headerViewHeight = 0;
	private float yDown;
	private PullState pullState = PullState.STATUS_NORMAL;
	private ViewGroup.MarginLayoutParams headerViewMarginLayoutParams;
	
	public PullRefreshController(ListView listView, View headerView)
	{
		this.listView = listView;
		this.headerView = headerView;
		listView.setOnTouchListener(this);
		headerViewMarginLayoutParams = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
		// Height is read from the layout params, so the header needs an exact pixel height there;
		// WRAP_CONTENT or MATCH_PARENT are negative constants, not sizes.
		headerViewHeight = headerViewMarginLayoutParams.height;
		headerViewMarginLayoutParams.setMargins(0, -headerViewHeight, 0, 0);
	}
	public PullState pullState()
	{
		return pullState;
	}
	/**
	 * Optional; called once each time a release starts a refresh.
	 */
	public PullRefreshInterface pullRefreshInterface;
	private boolean ableToPull()
	{
		// A list with no child views counts as being at the top.
		View firstView = listView.getChildAt(0);
		if (firstView == null) 
		{
			return true;
		}
		else if (listView.getFirstVisiblePosition() == 0 && firstView.getTop() == 0) 
		{
			return true;
		}
		return false;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (!ableToPull())
		{
			return false;
		}
		int edge = event.getEdgeFlags();
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			if (edge != 0) 
			{
				return false;
			}
		
		Log.d("action", "" + event.getAction());
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			yDown = event.getRawY();
			// Not consumed: the list takes the touch as well, so a tap on a row still clicks it;
			// the moves of the gesture still come here first.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (pullState == PullState.STATUS_REFRESHING)
			{
				return false;
			}
			// Raw screen Y, so list scrolling doesn't skew the distance. Example with height 100:
			// a 60-pixel drag gives margin -40 in PULL_TO_REFRESH; at 120 the margin becomes 20,
			// and the next move sees it at or above 0 and switches to RELEASE_TO_REFRESH. The
			// state is judged from the margin set by the previous move.
			int yMove = (int) (event.getRawY() - yDown);
			if (yMove <= 0 && headerViewMarginLayoutParams.topMargin <= -headerViewHeight)
			{
				resetPullState();
				return false;
			}
			else if (headerViewMarginLayoutParams.topMargin >= 0)
			{	
				pullState = PullState.STATUS_RELEASE_TO_REFRESH;
			}
			else if (headerViewMarginLayoutParams.topMargin < -headerViewHeight + 0)
			{
				pullState = PullState.STATUS_NORMAL;
				return false;
			}
			else
			{
				pullState = PullState.STATUS_PULL_TO_REFRESH;
			}

			headerViewMarginLayoutParams.topMargin = -headerViewHeight + yMove;
			headerView.setLayoutParams(headerViewMarginLayoutParams);

			// Consumed, so the list doesn't scroll while the header is being dragged.
			return true;
		case MotionEvent.ACTION_UP:
			switch (pullState)
			{
			case STATUS_RELEASE_TO_REFRESH:
				// Margin 0 shows the whole header for the length of the refresh.
				headerViewMarginLayoutParams.topMargin = 0;
				headerView.setLayoutParams(headerViewMarginLayoutParams);
				
				pullState = PullState.STATUS_REFRESHING;
				if (pullRefreshInterface != null)
				{
					pullRefreshInterface.onPullRefreshing();
				}
				return true;
			case STATUS_PULL_TO_REFRESH:
				resetPullState();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			Log.d("MotionEvent", "ACTION_CANCEL");
			// A pull cut short hides its header again; a refresh under way keeps it.
			if (pullState != PullState.STATUS_REFRESHING)
			{
				resetPullState();
			}
			break;
		}
		return false;
	}

	public final boolean onInterceptTouchEvent(MotionEvent event)
	{
		return true;
	}
	public void resetPullState()
	{
		pullState = PullState.STATUS_NORMAL;
		headerViewMarginLayoutParams.topMargin = -headerViewHeight;
		headerView.setLayoutParams(headerViewMarginLayoutParams);
	}
}
