/*
 * A ListView that asks to be as tall as all its rows, so that inside a scrolling parent it shows
 * every row instead of a clipped window.
 */
package com.quatavia.nmgapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// 嵌在ScrollView中的ListView：测量全部行，完整显示
public class TCListView extends ListView {

	public TCListView(Context context) {
		super(context);
	}

	public TCListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TCListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size field of a MeasureSpec holds 30 bits, so shifting by two keeps the bound valid;
		// AT_MOST with that bound lets the list measure every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
