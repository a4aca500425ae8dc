// Stand-in for the AMap location SDK (com.amap.api.location): provider names.
package com.amap.api.location;

public final class LocationProviderProxy {

	/** The network provider; the app also passes it as the literal "lbs". */
	public static final String AMapNetwork = "lbs";

	private LocationProviderProxy() {
	}
}
