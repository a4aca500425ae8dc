// Stand-in for the AMap search SDK (com.amap.api.services): geocoding answered from the location setting of LocationManagerProxy, on the main looper.
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;

public class GeocodeSearch {

	/** Map (not GPS) coordinates. */
	public static final String AMAP = "amap";

	public interface OnGeocodeSearchListener {
		/** rCode 0 is success. */
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/** Answers with the set address for the query's point. */
	public void getFromLocationAsyn(final RegeocodeQuery query) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				// The query's point is ignored, so every point gets the set address, unlike AMap,
				// which looks it up.
				String province = LocationManagerProxy.province;
				String city = LocationManagerProxy.city;
				String format = province + (city.equals(province) ? "" : city)
						+ LocationManagerProxy.district + LocationManagerProxy.street;
				listener.onRegeocodeSearched(new RegeocodeResult(
						new RegeocodeAddress(format, province, city,
								LocationManagerProxy.cityCode)), 0);
			}
		});
	}

	/** Answers with one address at the set point; an empty name finds nothing. */
	public void getFromLocationNameAsyn(final GeocodeQuery query) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				List<GeocodeAddress> addresses = new ArrayList<GeocodeAddress>();
				String name = query.getLocationName();
				// The query's city is ignored and the name comes back as the address, while AMap
				// searches for it.
				if (name != null && name.length() > 0) {
					addresses.add(new GeocodeAddress(name, new LatLonPoint(
							LocationManagerProxy.lat, LocationManagerProxy.lon)));
				}
				listener.onGeocodeSearched(new GeocodeResult(addresses), 0);
			}
		});
	}
}
