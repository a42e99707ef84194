/*
 * Shows one ImageView that cycles through a list of drawable resource ids, switching every 4
 * seconds on the main thread. setImageUris copies the list, shows the first id and starts the
 * cycle. Each step reschedules itself, and attaching to or detaching from the window restarts or
 * stops the cycle.
 */
package com.quatavia.nmgapp.tools.moveView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图：依次显示给定的图片，每隔几秒换一张
 */
public class SlideShowView extends FrameLayout {

	private static final long INTERVAL = 4000;

	private ImageView imageView;
	private List<Integer> imageUris = new ArrayList<Integer>();
	private int current = 0;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable next = new Runnable() {
		@Override
		public void run() {
			// Wraps to the start: with three ids, index 2 moves to 0.
			current = (current + 1) % imageUris.size();
			imageView.setImageResource(imageUris.get(current));
			schedule();
		}
	};

	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setImageUris(List<Integer> imageUris) {
		// The list is copied so later changes to the caller's list do not alter the cycle.
		this.imageUris = new ArrayList<Integer>(imageUris);
		current = 0;
		if (!this.imageUris.isEmpty()) {
			imageView.setImageResource(this.imageUris.get(0));
		}
		schedule();
	}

	private void schedule() {
		// Removing first keeps at most one pending step, so repeated calls do not speed the cycle
		// up; with fewer than two ids nothing is scheduled.
		handler.removeCallbacks(next);
		if (imageUris.size() > 1) {
			handler.postDelayed(next, INTERVAL);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		schedule();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the posts while off screen; onAttachedToWindow schedules them again.
		handler.removeCallbacks(next);
		super.onDetachedFromWindow();
	}
}
