// Stand-in for the AMap map SDK (com.amap.api.maps): how the own-location dot is drawn; the plain map draws none.
package com.amap.api.maps.model;

public final class MyLocationStyle {

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		return this;
	}

	public MyLocationStyle radiusFillColor(int color) {
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		return this;
	}
}
