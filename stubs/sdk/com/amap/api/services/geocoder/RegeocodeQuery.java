// Stand-in for the AMap search SDK (com.amap.api.services): a point to turn into an address; the stand-in answers every point with the set address.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
	}
}
