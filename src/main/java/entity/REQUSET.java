package entity;

/**
 * One rent request made for an owner's car.
 */
public class REQUSET {

	public String request_id = "";
	// Broadcast id.
	public String id = "";
	public String uid = "";
	public String lng = "";
	public String lat = "";
	public String avator_big = "";
	public String name = "";
	public String phone = "";
	public String start_time = "";
	public String end_time = "";
	public String all_fee = "";

}
