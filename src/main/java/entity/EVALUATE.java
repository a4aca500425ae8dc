package entity;

/**
 * One evaluation of a car or of a user.
 */
public class EVALUATE {

	public String id = "";
	public String oid = "";
	public String from_uid = "";
	public String to_uid = "";
	public String cid = "";
	public int type;
	public int grade;
	public String evaluation = "";
	public long add_time;
	public String uid = "";
	public String avator = "";
	public String name = "";
	public int gender;
	public int online;
	public long order_end;
	public String brand = "";
	public String category = "";
	public String license = "";

}
