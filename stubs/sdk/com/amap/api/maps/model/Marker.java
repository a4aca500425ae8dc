// Stand-in for the AMap map SDK (com.amap.api.maps): a marker on the map; its info window is shown by the map.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {

	private final AMap map;
	private final String id;
	private final MarkerOptions options;
	private LatLng position;

	public Marker(AMap map, String id, MarkerOptions options) {
		this.map = map;
		this.id = id;
		this.options = options;
		this.position = options.getPosition();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return options.getTitle();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	/**
	 * Ignored here, while AMap redraws the marker with the icon.
	 */
	public void setIcon(BitmapDescriptor icon) {
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}
}
