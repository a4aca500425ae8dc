// Stand-in for the AMap map SDK (com.amap.api.maps): what a new marker looks like.
package com.amap.api.maps.model;

public final class MarkerOptions {

	private LatLng position;
	private String title;

	/**
	 * Ignored here, unlike AMap.
	 */
	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
