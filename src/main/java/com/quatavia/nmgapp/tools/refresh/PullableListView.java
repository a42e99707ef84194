/*
 * A ListView that reports whether it is scrolled fully to its top or bottom, which
 * PullToRefreshLayout checks before letting a pull start. An empty list allows both.
 */
package com.quatavia.nmgapp.tools.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PullableListView extends ListView {

	public PullableListView(Context context) {
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// 已在顶部，可下拉刷新
	public boolean canPullDown() {
		if (getCount() == 0 || getChildCount() == 0) {
			return true;
		}
		// At the top means the first item is visible and not scrolled above the top padding.
		return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
	}

	// 已到底部，可上拉加载
	public boolean canPullUp() {
		if (getCount() == 0 || getChildCount() == 0) {
			return true;
		}
		View last = getChildAt(getChildCount() - 1);
		// At the bottom means the last item is visible and its bottom fits inside the bottom
		// padding.
		return getLastVisiblePosition() == getCount() - 1
				&& last.getBottom() <= getHeight() - getPaddingBottom();
	}
}
