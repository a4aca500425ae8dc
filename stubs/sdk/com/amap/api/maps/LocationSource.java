// Stand-in for the AMap map SDK (com.amap.api.maps): the app's source of own-location fixes for the map.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

	/** Called by the map when its location layer is turned on. */
	void activate(OnLocationChangedListener listener);

	/** Called by the map when its location layer is turned off or the map goes away. */
	void deactivate();

	public interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
