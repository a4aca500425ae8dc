package entity;

/**
 * One day of a car's rent calendar. state is the rentable_list value, or -1 for no data.
 */
public class CalenderItem {

	private int state;
	private String week;
	private String day;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

}
