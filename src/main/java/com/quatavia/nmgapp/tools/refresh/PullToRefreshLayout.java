/*
 * Intercepts touches above its PullableListView child. A drag that starts with the list at its top
 * or bottom moves the list by translation instead of scrolling it. A release past 60 dp holds the
 * list at that distance in a refreshing or loading state and calls the listener; refreshFinish or
 * loadmoreFinish then returns it to rest. While the layout is not at rest, touches pass straight
 * to the children.
 */
package com.quatavia.nmgapp.tools.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 包住一个PullableListView：在顶部下拉超过距离即刷新，在底部上拉超过距离即加载更多。
 */
public class PullToRefreshLayout extends RelativeLayout {

	private static final int INIT = 0;
	private static final int REFRESHING = 1;
	private static final int LOADING = 2;
	// 拉动阻力：手指移动距离与内容移动距离之比
	private static final float RATIO = 2f;

	private int state = INIT;
	private OnRefreshListener mListener;
	private PullableListView pullableView;
	private float lastY;
	// >0 下拉距离，<0 上拉距离
	private float offset = 0;
	private float refreshDist;
	private boolean childCancelled;

	public PullToRefreshLayout(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// This is 60 dp in pixels, for example 180 at a density of 3.
		refreshDist = 60 * context.getResources().getDisplayMetrics().density;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	private PullableListView getPullable() {
		// The child is looked up once and kept; with several PullableListView children the last
		// one wins.
		if (pullableView == null) {
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof PullableListView) {
					pullableView = (PullableListView) getChildAt(i);
				}
			}
		}
		return pullableView;
	}

	private void moveTo(float y) {
		offset = y;
		getPullable().setTranslationY(offset);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		PullableListView pv = getPullable();
		if (pv == null || state != INIT) {
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			childCancelled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Dividing the movement gives the drag resistance: a 100 px finger move shifts the
			// list 50 px.
			float dy = (ev.getY() - lastY) / RATIO;
			lastY = ev.getY();
			// A pull starts only from offset 0, and only in a direction the list allows; once
			// started it continues. The clamp stops it at 0 instead of letting a down pull turn
			// into an up pull within the same move.
			if (offset > 0 || (offset == 0 && dy > 0 && pv.canPullDown())) {
				moveTo(Math.max(0, offset + dy));
			} else if (offset < 0 || (offset == 0 && dy < 0 && pv.canPullUp())) {
				moveTo(Math.min(0, offset + dy));
			} else {
				break;
			}
			// The child gets one cancel per gesture, so it drops its own press or scroll handling
			// while the layout moves it; the move itself is consumed.
			if (!childCancelled) {
				childCancelled = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (offset == 0) {
				break;
			}
			// Past the distance the list snaps to exactly the distance and stays there until the
			// matching finish call; a shorter pull springs back to 0.
			if (offset >= refreshDist) {
				state = REFRESHING;
				moveTo(refreshDist);
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			} else if (-offset >= refreshDist) {
				state = LOADING;
				moveTo(-refreshDist);
				if (mListener != null) {
					mListener.onLoadMore(this);
				}
			} else {
				moveTo(0);
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	// 刷新结束，refreshResult：0成功
	public void refreshFinish(int refreshResult) {
		// Only ends a refresh; a call in any other state does nothing.
		if (state == REFRESHING) {
			state = INIT;
			moveTo(0);
		}
	}

	// 加载结束，refreshResult：0成功
	public void loadmoreFinish(int refreshResult) {
		if (state == LOADING) {
			state = INIT;
			moveTo(0);
		}
	}

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}
}
