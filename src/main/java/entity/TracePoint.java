package entity;

/**
 * One point of a car's driving trace.
 */
public class TracePoint {

	private double lon;
	private double lat;
	private long time;

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setTime(long time) {
		this.time = time;
	}

}
