// Stand-in for the AMap map SDK (com.amap.api.maps): a marker image, kept as the resource or hue it was made from.
package com.amap.api.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;
	private final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}

	/** The drawable resource, or 0 for a default marker. */
	public int getResourceId() {
		return resourceId;
	}

	/** The hue of a default marker, or NaN for a resource image. */
	public float getHue() {
		return hue;
	}
}
