// Stand-in for the Baidu map SDK's BitmapDescriptor (com.baidu.mapapi.map): the marker image's resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
