package entity;

/**
 * A car as the server describes it. The parsers write the image slots and the rentable calendar
 * by index, so those arrays are allocated here.
 */
public class CARINFO {

	public String cid = "";
	public String uid = "";
	public String name = "";
	public String last_name = "";
	public String first_name = "";
	public String from_owner = "";
	public int gender;
	public int online;
	public int user_status;
	public int flag_owner;
	public String phone = "";
	public String license = "";
	public int gearbox;
	public int displacement;
	public String license_date = "";
	public int miles;
	public int capacity;
	public String configuration = "";
	public String usable = "";
	public String price = "";
	public String description = "";
	public String car_engine = "";
	public String guide_price = "";
	public double lon;
	public double lat;
	public String position = "";
	public int status;
	public long add_time;
	public int brand_id;
	public int category_id;
	public String brand = "";
	public String category = "";
	public String tags = "";
	public int cityid;
	public String limit_of_num = "";
	public String avator_big = "";
	public int authentication;
	public String img_cover = "";
	public String favorite = "";
	public int evaluation;
	public EVALUATE eva_1;
	public EVALUATE eva_2;
	// Server date of rentable_list[0], in seconds.
	public long timeStamp;
	// One entry a day from timeStamp on: 0 free, 1 limited, 2 taken.
	public int[] rentable_list = new int[90];
	public String[] img_big = new String[8];
	public String[] image_original = new String[8];
	public int request_num;
	public long distance;
	public int rented;
	// Reservation id, set by getRenterReserve.
	public String id = "";
	public String img_car_ownerid = "";
	public String img_car_insurance = "";
	public String img_car_vehicle = "";

}
