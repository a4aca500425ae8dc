// Stand-in for the AMap location SDK (com.amap.api.location): reports the location the settings below give, from the main looper.
package com.amap.api.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {

	// The device's location, a setting a test may change; the geocoder stand-in answers from it too.
	public static double lat = 39.9087, lon = 116.3975;
	public static String province = "北京市", city = "北京市", district = "东城区",
			street = "东长安街", cityCode = "010";

	// A fix takes a moment, as on a device, so the screen's own first requests are answered before it comes.
	private static final long FIX_DELAY_MS = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Runnable> pending = new HashMap<AMapLocationListener, Runnable>();

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	/** Reports one fix, at the set location, to the listener from the main looper, after FIX_DELAY_MS. */
	public void requestLocationUpdates(final String provider, long minTime,
			float minDistance, final AMapLocationListener listener) {
		// Sends one fix and ignores minTime and minDistance, while the SDK keeps sending fixes
		// until removeUpdates.
		removeUpdates(listener);
		Runnable report = new Runnable() {
			@Override
			public void run() {
				pending.remove(listener);
				AMapLocation location = new AMapLocation(provider);
				location.setLatitude(lat);
				location.setLongitude(lon);
				location.setTime(System.currentTimeMillis());
				location.province = province;
				location.city = city;
				location.district = district;
				location.street = street;
				listener.onLocationChanged(location);
			}
		};
		pending.put(listener, report);
		handler.postDelayed(report, FIX_DELAY_MS);
	}

	public void removeUpdates(AMapLocationListener listener) {
		Runnable report = pending.remove(listener);
		if (report != null) {
			handler.removeCallbacks(report);
		}
	}

	public void destory() {
		handler.removeCallbacksAndMessages(null);
		pending.clear();
	}
}
