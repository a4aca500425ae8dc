package entity;

/**
 * A car's driving figures for the month.
 */
public class MonthData {

	private String oil_total;
	private String oil_average;
	private String drive_time;
	private String speed;

	public String getOil_total() {
		return oil_total;
	}

	public void setOil_total(String oil_total) {
		this.oil_total = oil_total;
	}

	public void setOil_average(String oil_average) {
		this.oil_average = oil_average;
	}

	public String getDrive_time() {
		return drive_time;
	}

	public void setDrive_time(String drive_time) {
		this.drive_time = drive_time;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

}
