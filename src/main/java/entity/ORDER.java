package entity;

import java.io.Serializable;

/**
 * An order between a renter and an owner. Times are epoch seconds.
 */
public class ORDER implements Serializable {

	private static final long serialVersionUID = 1L;

	public String oid = "";
	public String cid = "";
	public String renter_id = "";
	public String owner_id = "";
	public String broadcast_id = "";
	public String insurance = "";
	public String brand = "";
	public String category = "";
	public String license = "";
	public double owner_lati;
	public double owner_lng;
	public double renter_lati;
	public double renter_lng;
	public double insurance_fee;
	public double margin;
	public double rent_fee;
	public double all_fee;
	public double pay_fee;
	public long start_time;
	public long end_time;
	public long alltime;
	public int step;
	public int first_evaluted;
	public String img_cover_list = "";
	public String phone = "";
	public String price_day = "";
	public String over_penalty = "";
	public String over_insurance_fee = "";
	public String fetch_time = "";
	public String current_time = "";
	public String renter_back = "";
	public String owner_get = "";

}
