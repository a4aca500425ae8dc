// Stand-in for the AMap map SDK (com.amap.api.maps): the map's controls and gestures switches; a plain view has none to switch.
package com.amap.api.maps;

/**
 * Every switch here does nothing, unlike AMap's.
 */
public final class UiSettings {

	UiSettings() {
	}

	public void setScaleControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setTiltGesturesEnabled(boolean enabled) {
	}

	public void setZoomGesturesEnabled(boolean enabled) {
	}

	public void setScrollGesturesEnabled(boolean enabled) {
	}
}
