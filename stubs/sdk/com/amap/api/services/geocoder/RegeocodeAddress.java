// Stand-in for the AMap search SDK (com.amap.api.services): the address found for a point.
package com.amap.api.services.geocoder;

/**
 * Holds the address strings one reverse-geocoding answer returns.
 */
public class RegeocodeAddress {

	private final String formatAddress;
	private final String province;
	private final String city;
	private final String cityCode;

	public RegeocodeAddress(String formatAddress, String province, String city,
			String cityCode) {
		this.formatAddress = formatAddress;
		this.province = province;
		this.city = city;
		this.cityCode = cityCode;
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}
}
