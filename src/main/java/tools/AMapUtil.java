package tools;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * Converts between the search and the map coordinate types.
 */
public class AMapUtil {

	public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
		// Only copies the two values; no change of frame is made.
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}
}
