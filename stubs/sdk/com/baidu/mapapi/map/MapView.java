// Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi.map): a plain View holding one BaiduMap; no map is drawn.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	private BaiduMap map = new BaiduMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onResume() {
		setVisibility(VISIBLE);
	}

	public void onPause() {
		setVisibility(INVISIBLE);
	}

	public void onDestroy() {
		map.clear();
		map.setOnMapStatusChangeListener(null);
	}
}
