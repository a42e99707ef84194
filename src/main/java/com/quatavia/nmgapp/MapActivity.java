/*
 * Lets the user pick a map location. The map opens centered on a fixed point with a marker, and
 * each time a pan or zoom settles, the marker moves to the new map center and lat and lon are
 * updated. One button closes without setting a result; the other returns lat and lon as extras
 * with RESULT_OK. The MapView's lifecycle is driven from the activity's onResume, onPause and
 * onDestroy, which also make the analytics session calls.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.umeng.analytics.MobclickAgent;

public class MapActivity extends Activity {

	View bt1 = null;
	Button bt2 = null;
	TextView tv1 = null;
	MapView mMapView = null;  
	BaiduMap mBaiduMap = null;
	
	/**
	 * The last picked coordinates. They start at 0, are set in mapinit and again after each
	 * finished map move, and are what ButtonClick2 returns.
	 */
	double lat = 0;
	double lon = 0;
	int r = 0;
	
	public void buttonInit(){
		bt1 = findViewById(R.id.button1);
		bt2 = (Button)findViewById(R.id.button2);
		tv1 = (TextView)findViewById(R.id.textview1);
		mMapView = (MapView)findViewById(R.id.map1);
		mBaiduMap = mMapView.getMap();
		
		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK is initialized before setContentView because the layout inflates a MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_map);
		
		buttonInit();
		
		mapinit();
	}
	
	public void mapinit(){
		
		// The initial camera centers on this point at zoom level 15; the marker below uses the
		// same point, so the first result matches what is shown.
		LatLng cenpt = new LatLng(25.049611,102.722722); 
		MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(15).build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		
		LatLng point = new LatLng(25.049611, 102.722722);
		lat = point.latitude;
		lon = point.longitude;
		
		//构建MarkerOption，用于在地图上添加Marker
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.loc);
		OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
		//在地图上添加Marker，并显示
		mBaiduMap.addOverlay(option);
		
		// From here on, the listener keeps lat, lon and the marker in step with the map center.
		mBaiduMap.setOnMapStatusChangeListener(new move());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mMapView.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
		mMapView.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
		mMapView.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}
	
	public void showMsg(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	 class ButtonClick1 implements OnClickListener{

			@Override
			public void onClick(View arg0) {
				finish();
			}
		}
	 
	 class ButtonClick2 implements OnClickListener{

			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				// The caller reads "lat" and "lon" as doubles from this Intent in its
				// onActivityResult.
				intent.putExtra("lat", lat);
				intent.putExtra("lon", lon);
				setResult(Activity.RESULT_OK, intent);

				finish();
			}
		}
	 
	 class move implements BaiduMap.OnMapStatusChangeListener{

			@Override
			public void onMapStatusChange(MapStatus arg0) {
				
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus arg0) {
				
				// Only the settled state is used; the start and change callbacks are empty, so the
				// marker does not move during a drag.
				LatLng point = arg0.target;
				lat = point.latitude;
				lon = point.longitude;
				
				//构建MarkerOption，用于在地图上添加Marker
				BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.loc);
				OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
				//在地图上添加Marker，并显示
				mBaiduMap.clear();
				mBaiduMap.addOverlay(option);
				
			}

			@Override
			public void onMapStatusChangeStart(MapStatus arg0) {
				
			}
	 }
}
