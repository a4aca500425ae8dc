// Stand-in for the AMap map SDK (com.amap.api.maps): a change of the camera, applied to the camera the map has.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {

	// null / NaN keep what the camera has
	private final LatLng target;
	private final float zoom;
	private final float tilt;
	private final float bearing;

	CameraUpdate(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	CameraPosition applyTo(CameraPosition current) {
		return new CameraPosition(target != null ? target : current.target,
				Float.isNaN(zoom) ? current.zoom : zoom,
				Float.isNaN(tilt) ? current.tilt : tilt,
				Float.isNaN(bearing) ? current.bearing : bearing);
	}
}
