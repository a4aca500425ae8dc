package entity;

/**
 * A rent request an owner has received. Times are epoch seconds as text.
 */
public class OWNERRECEIVED {

	public String id = "";
	public String request_id = "";
	public String cid = "";
	public String start_time = "";
	public String end_time = "";
	public double lon;
	public double lat;
	public String uid = "";
	public String name = "";
	public String avator_big = "";

}
