package entity;

/**
 * The signed-in user. One instance lives on APP and is filled in place by APPTools.getUserInfo.
 */
public class USER {

	public String uid = "";
	public String name = "";
	public String phone = "";
	public String company = "";
	public int flag_owner;
	public int flag_renter;
	public String avator_big = "";
	public int gender;
	public long add_time;
	public long last_login_time;
	public int online;
	public int score;
	public String balance = "";
	public String frozen = "";
	public String allbalance = "";
	public int coupon_num;
	public String fullname = "";
	public String code = "";
	public String age = "";
	public String idcard = "";
	public String driving_age = "";
	public String order_amount = "";

}
