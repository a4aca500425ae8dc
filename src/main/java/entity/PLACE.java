package entity;

/**
 * A place offered in the car position list: a title and its address.
 */
public class PLACE {

	private String title;
	private String mPalce;

	public PLACE(String title, String place) {
		this.title = title;
		this.mPalce = place;
	}

	public String getTitle() {
		return title;
	}

	public String getmPalce() {
		return mPalce;
	}

}
