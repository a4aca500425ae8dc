package entity;

/**
 * A coupon of the shop with its terms, as the coupon detail screen shows it.
 */
public class CouponDetail {

	private String id;
	private String title;
	private String number;
	private String image;
	private String face_value;
	private String amount;
	private String description;
	private String type;
	private long add_time;
	private long convertible_start;
	private long convertible_end;
	private String convertible_times;
	private String usable_time;
	private long usable_start;
	private long usable_end;
	private String status;
	private String where;
	private String how;
	private String notice;
	private String image_small;
	private String image_big;

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setFace_value(String face_value) {
		this.face_value = face_value;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setAdd_time(long add_time) {
		this.add_time = add_time;
	}

	public void setConvertible_start(long convertible_start) {
		this.convertible_start = convertible_start;
	}

	public void setConvertible_end(long convertible_end) {
		this.convertible_end = convertible_end;
	}

	public void setConvertible_times(String convertible_times) {
		this.convertible_times = convertible_times;
	}

	public void setUsable_time(String usable_time) {
		this.usable_time = usable_time;
	}

	public void setUsable_start(long usable_start) {
		this.usable_start = usable_start;
	}

	public void setUsable_end(long usable_end) {
		this.usable_end = usable_end;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getHow() {
		return how;
	}

	public void setHow(String how) {
		this.how = how;
	}

	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	public void setImage_small(String image_small) {
		this.image_small = image_small;
	}

	public String getImage_big() {
		return image_big;
	}

	public void setImage_big(String image_big) {
		this.image_big = image_big;
	}

}
