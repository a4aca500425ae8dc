/*
 * Holds mutable device, OS, app and network descriptors that callers fill through setters. Some
 * fields, such as model, manufacturer and sdk version, have only private accessors. `getUserAgent`
 * joins platform and OS version into a short string. Fields that were never set stay null, or 0
 * for the screen sizes.
 */
package com.albetor.sdk.device;

import java.util.HashMap;
import java.util.Map;

public final class DeviceInfo {
	private String    model           ;
	private String    platform        ;
	private String    osVersion       ;
	private String    appVersion      ;
	private String    sdkVersion      ;
	/**
	 * Screen height and width are plain ints with no unit or range checks; they read 0 until set.
	 */
	private int       screenHeight    ;
	private int       screenWidth     ;
	private String    manufacturer    ;
	private String    brand           ;
	private String    imei            ;
	private String    carrier         ;
	private String    channel         ;
	private String    region          ;
	/**
	 * Created once and reachable only through the private `getExtras`, which returns this live map
	 * rather than a copy.
	 */
	private final Map<String, String> extras = new HashMap<String, String>();

    public final String getImei() {
		return imei;
	}

	public final void setImei(String imei) {
		this.imei = imei;
	}

	private void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public final void setBrand(String brand) {
		this.brand = brand;
	}

	public final void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public final void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	private void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public final void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public final void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	private Map<String, String> getExtras() {
		return extras;
	}

	private void setModel(String model) {
		this.model = model;
	}

	public final void setPlatform(String platform) {
		this.platform = platform;
	}

	private String getModel() {
		return model;
	}

	private String getManufacturer() {
		return manufacturer;
	}

	public final String getBrand() {
		return brand;
	}

	private String getOsVersion() {
		return osVersion;
	}

	private String getSdkVersion() {
		return sdkVersion;
	}

	public final int getScreenHeight() {
		return screenHeight;
	}

	public final int getScreenWidth() {
		return screenWidth;
	}

	private String getPlatform() {
		return platform;
	}

	public final String getChannel() {
		return channel;
	}

	public final void setChannel(String channel) {
		this.channel = channel;
	}

	public final String getAppVersion() {
		return appVersion;
	}

	public final String getCarrier() {
		return carrier;
	}

	public final void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public final String getUserAgent() {
		// Builds "platform/osVersion", for example "Android" and "9" give "Android/9". A null
		// field is appended as the text "null", so an unfilled object yields "null/null".
		StringBuffer uaBuf = new StringBuffer();
		uaBuf.append(platform).append("/");
		uaBuf.append(osVersion);
		return uaBuf.toString();
	}

	public final void setRegion(String region) {
		this.region = region;
	}

	private String getRegion() {
		return region;
	}
}
