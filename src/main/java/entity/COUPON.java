package entity;

/**
 * A coupon, either on sale in the shop or held by the user.
 */
public class COUPON {

	public String id = "";
	public String coupon_id = "";
	public String title = "";
	public String description = "";
	public String image = "";
	public String usable_str = "";
	public int number;
	public int face_value;
	public int amount;
	public int convertible_times;
	public int status;
	public int usable_time;
	public int get_type;
	public int type;
	public long add_time;
	public long convertible_start;
	public long convertible_end;
	public long usable_start;
	public long usable_end;

}
