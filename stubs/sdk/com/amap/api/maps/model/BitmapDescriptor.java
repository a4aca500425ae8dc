// Stand-in for the AMap map SDK (com.amap.api.maps): a marker image; the plain map draws none.
package com.amap.api.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
