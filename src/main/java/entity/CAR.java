package entity;

/**
 * A row of the car_brand or car_category table.
 */
public class CAR {

	private int id;
	private String name;
	private String letters;
	private String lon;
	private String lat;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLetters() {
		return letters;
	}

	public void setLetters(String letters) {
		this.letters = letters;
	}

	public String getLon() {
		return lon;
	}

	public String getLat() {
		return lat;
	}

}
