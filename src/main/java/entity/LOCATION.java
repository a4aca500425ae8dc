package entity;

/**
 * A position on the map with the address and city it reverse-geocodes to.
 */
public class LOCATION {

	public double lat;
	public double lon;
	public String address = "";
	public String city = "";
	public String cityid = "";
	public String province = "";

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

}
