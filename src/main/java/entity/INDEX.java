package entity;

/**
 * One banner of the home page.
 */
public class INDEX {

	public String title = "";
	public String img = "";
	public String link = "";

}
