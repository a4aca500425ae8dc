package entity;

/**
 * A car shown as an icon on the home map.
 */
public class CarIconList {

	private String cid;
	private String uid;
	private double car_long;
	private double car_lati;
	private long distance;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public double getCar_long() {
		return car_long;
	}

	public void setCar_long(double car_long) {
		this.car_long = car_long;
	}

	public double getCar_lati() {
		return car_lati;
	}

	public void setCar_lati(double car_lati) {
		this.car_lati = car_lati;
	}

	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}

}
