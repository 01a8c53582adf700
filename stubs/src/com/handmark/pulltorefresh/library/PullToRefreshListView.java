// Stand-in for handmark's Android-PullToRefresh PullToRefreshListView (no registry serves it): its
// refreshable view is a ListView with id @android:id/list. Layouts give it no children and no
// custom attributes.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		listView.setId(android.R.id.list);
		return listView;
	}
}
