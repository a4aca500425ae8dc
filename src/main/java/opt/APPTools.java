/*
 * Converts JSON response strings into the app's entity objects, and turns numeric codes held in
 * those entities into display text. Most list parsers read the top-level "list" array and build
 * one entity per element. On any JSONException they print the stack trace and return an empty
 * list, so a malformed response and an empty one look the same to callers. Single-object parsers
 * return null on failure, while getUserInfo, getUserInfofromSource and getCarCertification fill an
 * object passed in by the caller and report success as a boolean. The index-to-text helpers look
 * up string arrays through UtilsTools.getArrContent using 1-based indexes, and checkTime and
 * checkTimeWithoutCurrent validate a rental window given in seconds.
 */
package opt;

import android.content.Context;

import cn.dalrinex.R;

import com.amap.api.maps.model.LatLng;

import entity.CARD;
import entity.CARINFO;
import entity.COUPON;
import entity.CarIconList;
import entity.DebugInfo;
import entity.EVALUATE;
import entity.FINANCE;
import entity.INDEX;
import entity.MESSAGE;
import entity.MonthData;
import entity.ORDER;
import entity.OWNERRECEIVED;
import entity.OwnerRequestNew;
import entity.REQUSET;
import entity.SCROE;
import entity.TracePoint;
import entity.Transaction;
import entity.USER;
import entity.Withdraw;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tools.GpsCorrect;
import tools.UtilsTools;

/**
 * Holds only static methods and declares no fields, so calls share no state and may be made in any
 * order.
 */
public class APPTools {

	public APPTools() {

	}

	/**
	 * Returns the empty string for every index, whatever value is passed.
	 */
	public static String getBrandByIndex(int index) {
		return "";
	}

	/**
	 * Maps gearbox code 1 to the manual label and 2 to the automatic label. Any other code, 0
	 * included, falls through both checks and yields the empty string.
	 */
	public static String getGearboxByIndex(int index) {
		String gearboxString = "";
		if (index == 1) {
			gearboxString = "手动挡";
		}
		if (index == 2) {
			gearboxString = "自动挡";
		}
		return gearboxString;
	}

	/**
	 * Returns the empty string for every index, whatever value is passed.
	 */
	public static String getModeByIndex(int index) {
		return "";
	}

	/**
	 * The index is 1-based against the car_miles array: index 3 reads element 2. Index 0 or any
	 * negative index gives the "not available" text. An index past the array's length is not
	 * checked, so it throws ArrayIndexOutOfBoundsException to the caller.
	 */
	public static String getMilesByIndex(Context mContext, int index) {
		String reString = "";
		String[] Str_Miles = UtilsTools.getArrContent(mContext,
				R.array.car_miles);
		int i = index - 1;
		if (i > -1) {
			reString = Str_Miles[i];
		} else {
			reString = "暂无";
		}
		return reString;
	}

	/**
	 * Same 1-based lookup as getMilesByIndex, but against the car_displacement array. Index 1
	 * reads element 0, and index 0 or below gives the "not available" text.
	 */
	public static String getDischargeByIndex(Context mContext, int index) {
		String reString = "";
		String[] Str_Discharge = UtilsTools.getArrContent(mContext,
				R.array.car_displacement);
		int i = index - 1;
		if (i > -1) {
			reString = Str_Discharge[i];
		} else {
			reString = "暂无";
		}
		return reString;
	}

	/**
	 * Turns a "|"-separated list of 1-based config indexes into the matching car_config labels
	 * joined by "、". Example: "2|5" builds label[1] + "、" + label[4] + "、", and the trailing mark
	 * is then removed. The empty string returns "" before any resource is read.
	 */
	public static String getConfigByString(Context mContext, String config) {
		String reString = "";
		if (config.length() < 1) {
			return reString;
		}
		String[] configIndexArray = config.split("\\|");
		String[] configArray = UtilsTools.getArrContent(mContext,
				R.array.car_config);
		// split yields one empty element only for "", which has returned above; "|" yields no
		// element, so the loop below adds nothing.
		if ((configIndexArray.length == 1 && configIndexArray[0].length() < 1)) {
			reString = "";
			return reString;
		}
		// Each token goes through Integer.valueOf, so a non-numeric token throws
		// NumberFormatException out of the method. A token of 0, or one larger than the array,
		// throws ArrayIndexOutOfBoundsException, because neither is caught.
		for (int i = 0; i < configIndexArray.length; i++) {
			reString += configArray[Integer.valueOf(configIndexArray[i]) - 1]
					+ "、";
		}
		// Drops the final character, which is always the "、" appended after the last label. The
		// length guard keeps a one-character result intact.
		if (reString.length() > 1) {
			reString = reString.substring(0, reString.length() - 1);
		}
		return reString;
	}

	/**
	 * Counts "|"-separated entries without checking them, so "3|7|9" gives 3. An empty string
	 * gives 0. Because split drops trailing empty strings, "|" also gives 0.
	 */
	public static int getConfigCount(Context mContext, String config) {
		int reCount = 0;
		if (config.length() < 1) {
			return reCount;
		}
		String[] configArray = config.split("\\|");
		return configArray.length;
	}

	/**
	 * Status 1 is the only case that reads rented: 1 means rented out, and any other value means
	 * available. Statuses 2 and 3 yield the same rejected text, status 0 gives the pending-review
	 * text, and any other status gives "".
	 */
	public static String getStatusByIndex(CARINFO info) {
		String res = "";
		switch (info.status) {
		case 0:
			res = "待审核";
			break;
		case 1:
			if (info.rented == 1) {
				res = "在租";
			} else {
				res = "可用";
			}
			break;
		case 2:
			res = "审核未通过";
			break;
		case 3:
			res = "审核未通过";
			break;
		default:
			res = "";
			break;
		}
		return res;
	}

	/**
	 * Maps order steps 0 through 5 to fixed progress messages, from paid through both parties
	 * having evaluated. Any other step returns "".
	 */
	public static String getOrderStatusByIndex(int index) {
		String res = "";
		switch (index) {
		case 0:
			res = "订单已支付";
			break;
		case 1:
			res = "约客已取车";
			break;
		case 2:
			res = "约客已申请还车";
			break;
		case 3:
			res = "还车完成，待评价";
			break;
		case 4:
			res = "您已评价";
			break;
		case 5:
			res = "订单已完成，双方已评价";
			break;
		default:
			res = "";
			break;
		}
		return res;
	}

	// 把以|分隔的星期序号转换为以、连接的星期文字
	public static String getUseableTimeByString(Context mContext,
			String timeString) {
		String reString = "";
		// Unlike getConfigByString there is no early length check. An empty timeString splits into
		// a single empty token, and the guard below returns "" for that case instead.
		String[] timeArray = timeString.split("\\|");
		String[] textViewStrings = UtilsTools.getArrContent(mContext,
				R.array.week);
		if ((timeArray.length == 1 && timeArray[0].length() < 1)) {
			reString = "";
			return reString;
		}
		// Week indexes are 1-based, so "1|3" yields week[0] + "、" + week[2] once the trailing mark
		// is trimmed. Non-numeric or out-of-range tokens throw out of the method uncaught.
		for (int j = 0; j < timeArray.length; j++) {
			reString += textViewStrings[Integer.valueOf(timeArray[j]) - 1]
					+ "、";
		}
		if (reString.length() > 1) {
			reString = reString.substring(0, reString.length() - 1);
		}
		return reString;
	}

	/**
	 * Fills the caller's USER object field by field in the order shown. If a key is missing or has
	 * the wrong type, the fields already written stay written, the rest keep their old values, and
	 * the method returns false. True means all eighteen keys were read.
	 */
	public static boolean getUserInfo(String response, USER mUser) {
		boolean brt = false;
		JSONTokener jsonParser = new JSONTokener(response);
		JSONObject jUser;
		try {
			// nextValue returns whichever top-level JSON value comes first, and the cast assumes
			// it is an object.
			jUser = (JSONObject) jsonParser.nextValue();
			mUser.uid = jUser.getString("uid");
			mUser.name = jUser.getString("name");
			mUser.phone = jUser.getString("phone");
			mUser.company = jUser.getString("company");
			mUser.flag_owner = jUser.getInt("flag_owner");
			mUser.flag_renter = jUser.getInt("flag_renter");
			mUser.avator_big = jUser.getString("avator_big");
			mUser.gender = jUser.getInt("gender");
			mUser.add_time = jUser.getLong("add_time");
			mUser.last_login_time = jUser.getLong("last_login_time");
			mUser.online = jUser.getInt("online");
			mUser.score = jUser.getInt("score");
			mUser.balance = jUser.getString("balance");
			mUser.frozen = jUser.getString("frozen");
			mUser.allbalance = jUser.getString("allbalance");
			mUser.coupon_num = jUser.getInt("coupon_num");
			mUser.fullname = jUser.getString("fullname");
			mUser.code = jUser.getString("code");
			brt = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return brt;
	}
	/**
	 * Reads the same keys as getUserInfo, with code read before fullname, and then also reads age,
	 * idcard, driving_age and order_amount. Any of these four missing makes the whole call return
	 * false, after the earlier fields have already been written into mUser.
	 */
	public static boolean getUserInfofromSource(String response, USER mUser, final String src) {
		boolean brt = false;
		JSONTokener jsonParser = new JSONTokener(response);
		JSONObject jUser;
		try {
			jUser = (JSONObject) jsonParser.nextValue();
			mUser.uid = jUser.getString("uid");
			mUser.name = jUser.getString("name");
			mUser.phone = jUser.getString("phone");
			mUser.company = jUser.getString("company");
			mUser.flag_owner = jUser.getInt("flag_owner");
			mUser.flag_renter = jUser.getInt("flag_renter");
			mUser.avator_big = jUser.getString("avator_big");
			mUser.gender = jUser.getInt("gender");
			mUser.add_time = jUser.getLong("add_time");
			mUser.last_login_time = jUser.getLong("last_login_time");
			mUser.online = jUser.getInt("online");
			mUser.score = jUser.getInt("score");
			mUser.balance = jUser.getString("balance");
			mUser.frozen = jUser.getString("frozen");
			mUser.allbalance = jUser.getString("allbalance");
			mUser.coupon_num = jUser.getInt("coupon_num"); 
			mUser.code = jUser.getString("code");
			mUser.fullname = jUser.getString("fullname");
			mUser.age = jUser.getString("age");
			mUser.idcard = jUser.getString("idcard");
			mUser.driving_age = jUser.getString("driving_age");
			mUser.order_amount = jUser.getString("order_amount");
			brt = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return brt;
	}

	/**
	 * Expects the evaluations under "list". A missing "list", or one bad element, empties the
	 * result, so the caller gets either every evaluation or none.
	 */
	public static ArrayList<EVALUATE> getCarEvaList(String jString) {
		ArrayList<EVALUATE> list = new ArrayList<EVALUATE>();
		try {
			JSONObject json = new JSONObject(jString);
			JSONArray jsonArr = json.getJSONArray("list");
			int L = jsonArr.length();
			EVALUATE eva;
			for (int i = 0; i < L; i++) {
				JSONObject json1 = jsonArr.getJSONObject(i);
				eva = new EVALUATE();
				eva.id = json1.getString("id");
				eva.oid = json1.getString("oid");
				eva.from_uid = json1.getString("from_uid");
				eva.to_uid = json1.getString("to_uid");
				eva.cid = json1.getString("cid");
				eva.type = json1.getInt("type");
				eva.grade = json1.getInt("grade");
				eva.evaluation = json1.getString("evaluation");
				eva.add_time = json1.getLong("add_time");
				eva.uid = json1.getString("uid");
				eva.avator = json1.getString("avator");
				eva.name = json1.getString("name");
				list.add(eva);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
	}

	/**
	 * Builds one full CARINFO from a car-detail response, including nested evaluation,
	 * rental-calendar and image objects. Any JSONException, including one inside those nested
	 * parts, discards the partly built car and returns null.
	 */
	public static CARINFO getCarInfo(String jString) {
		CARINFO mcar;
		try {
			JSONObject jsonObject = new JSONObject(jString);
			mcar = new CARINFO();
			mcar.cid = jsonObject.getString("cid");
			mcar.uid = jsonObject.getString("uid");
			mcar.name = jsonObject.getString("name");
			mcar.last_name = jsonObject.getString("last_name");
			mcar.first_name = jsonObject.getString("first_name");
			mcar.from_owner = jsonObject.getString("from_owner");
			mcar.gender = jsonObject.getInt("gender");
			mcar.online = jsonObject.getInt("online");
			mcar.user_status = jsonObject.getInt("user_status");
			mcar.flag_owner = jsonObject.getInt("flag_owner");
			mcar.phone = jsonObject.getString("phone");
			mcar.license = jsonObject.getString("license");
			mcar.gearbox = jsonObject.getInt("gearbox");
			mcar.displacement = jsonObject.getInt("displacement");
			mcar.license_date = jsonObject.getString("license_date");
			mcar.miles = jsonObject.getInt("miles");
			mcar.capacity = jsonObject.getInt("capacity");
			mcar.configuration = jsonObject.getString("configuration");
			mcar.usable = jsonObject.getString("usable");
			mcar.price = jsonObject.getString("price");
			mcar.description = jsonObject.getString("description");

			mcar.car_engine = jsonObject.getString("car_engine");
			mcar.guide_price = jsonObject.getString("guide_price");

			// Coordinates arrive under the keys "long" and "lati" and are stored in lon and lat.
			mcar.lon = jsonObject.getDouble("long");
			mcar.lat = jsonObject.getDouble("lati");
			mcar.position = jsonObject.getString("position");
			mcar.status = jsonObject.getInt("status");
			mcar.add_time = jsonObject.getLong("add_time");
			mcar.brand_id = jsonObject.getInt("brand_id");
			mcar.category_id = jsonObject.getInt("category_id");
			mcar.brand = jsonObject.getString("brand");
			mcar.category = jsonObject.getString("category");
			mcar.tags = jsonObject.getString("tags");
			mcar.cityid = jsonObject.getInt("cityid");
			mcar.limit_of_num = jsonObject.getString("limit_of_num");
			mcar.avator_big = jsonObject.getString("avator_big");
			mcar.authentication = jsonObject.getInt("authentication");
			mcar.img_cover = jsonObject.getString("cover_list");
			mcar.favorite = jsonObject.getString("favorite");
			// The nested value is read with getString and parsed again. With org.json this works
			// whether the server sends a nested object or a string holding JSON, because getString
			// turns a non-string value into its JSON text.
			String eva_str = jsonObject.getString("evaluation");
			JSONObject json_eva = new JSONObject(eva_str);
			// evaluation stores the server's total count, not the length of the list that follows.
			// Only the first two list entries are kept, as eva_1 and eva_2; later entries are
			// parsed, which still checks their keys, and then dropped.
			mcar.evaluation = json_eva.getInt("count");
			JSONArray jsonArr = json_eva.getJSONArray("list");
			int L = jsonArr.length();

			for (int i = 0; i < L; i++) {
				JSONObject json1 = jsonArr.getJSONObject(i);
				EVALUATE eva;
				eva = new EVALUATE();
				eva.id = json1.getString("id");
				eva.oid = json1.getString("oid");
				eva.from_uid = json1.getString("from_uid");
				eva.to_uid = json1.getString("to_uid");
				eva.cid = json1.getString("cid");
				eva.type = json1.getInt("type");
				eva.grade = json1.getInt("grade");
				eva.evaluation = json1.getString("evaluation");
				eva.add_time = json1.getLong("add_time");
				eva.uid = json1.getString("uid");
				eva.avator = json1.getString("avator");
				eva.name = json1.getString("name");

				if (i == 0) {
					mcar.eva_1 = eva;
				}
				if (i == 1) {
					mcar.eva_2 = eva;
				}
			}
			// timeStamp comes from the calendar's "datetime". The calendar's "list" holds one
			// integer per slot.
			String Str_rentable = jsonObject.getString("rentable_list");
			JSONObject json_rentcalender = new JSONObject(Str_rentable);
			mcar.timeStamp = json_rentcalender.getLong("datetime");
			JSONArray jsonArr_rentcalender = json_rentcalender
					.getJSONArray("list");

			// Writes into the existing rentable_list array by position. If the JSON list is longer
			// than that array, ArrayIndexOutOfBoundsException escapes, since only JSONException is
			// caught.
			for (int i = 0; i < jsonArr_rentcalender.length(); i++) {
				mcar.rentable_list[i] = jsonArr_rentcalender.getInt(i);
			}

			String Str_img = jsonObject.getString("image");

			JSONObject json_img = new JSONObject(Str_img);

			// The image object must contain all eight keys "1s" to "8s". A missing key throws, and
			// the whole car is lost as null.
			mcar.img_big[0] = json_img.getString("1s");
			mcar.img_big[1] = json_img.getString("2s");
			mcar.img_big[2] = json_img.getString("3s");
			mcar.img_big[3] = json_img.getString("4s");
			mcar.img_big[4] = json_img.getString("5s");
			mcar.img_big[5] = json_img.getString("6s");
			mcar.img_big[6] = json_img.getString("7s");
			mcar.img_big[7] = json_img.getString("8s");

			String Str_imgOriginal = jsonObject.getString("image_original");

			JSONObject json_imgOriginal = new JSONObject(Str_imgOriginal);

			// Same eight-key layout as the image object above, stored in image_original.
			mcar.image_original[0] = json_imgOriginal.getString("1s");
			mcar.image_original[1] = json_imgOriginal.getString("2s");
			mcar.image_original[2] = json_imgOriginal.getString("3s");
			mcar.image_original[3] = json_imgOriginal.getString("4s");
			mcar.image_original[4] = json_imgOriginal.getString("5s");
			mcar.image_original[5] = json_imgOriginal.getString("6s");
			mcar.image_original[6] = json_imgOriginal.getString("7s");
			mcar.image_original[7] = json_imgOriginal.getString("8s");

			return mcar;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Parses the owner's own cars. Compared with getMyCarInfoList's sibling parsers it also reads
	 * request_num, rented and the eight image slots. A missing "list" and an empty "list" both
	 * return an empty list.
	 */
	public static ArrayList<CARINFO> getMyCarInfoList(String jString) {
		ArrayList<CARINFO> list = new ArrayList<CARINFO>();
		CARINFO mcar;
		JSONObject json;
		try {
			json = new JSONObject(jString);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				int L = jsonArr.length();
				// An empty array returns at once; the loop below would give the same result.
				if (L < 1) {
					return list;
				} else {
					for (int i = 0; i < L; i++) {
						JSONObject jsonObject = jsonArr.getJSONObject(i);
						mcar = new CARINFO();
						mcar.cid = jsonObject.getString("cid");
						mcar.brand = jsonObject.getString("brand");
						mcar.category = jsonObject.getString("category");
						mcar.brand_id = jsonObject.getInt("brand_id");
						mcar.category_id = jsonObject.getInt("category_id");
						mcar.capacity = jsonObject.getInt("capacity");
						mcar.license = jsonObject.getString("license");
						mcar.gearbox = jsonObject.getInt("gearbox");
						mcar.displacement = jsonObject.getInt("displacement");
						mcar.miles = jsonObject.getInt("miles");

						mcar.price = jsonObject.getString("price");

						mcar.status = jsonObject.getInt("status");
						mcar.description = jsonObject.getString("description");
						mcar.configuration = jsonObject
								.getString("configuration");
						mcar.lon = jsonObject.getDouble("long");
						mcar.lat = jsonObject.getDouble("lati");
						mcar.position = jsonObject.getString("position");
						mcar.request_num = jsonObject.getInt("request_num");
						mcar.limit_of_num = jsonObject
								.getString("limit_of_num");
						mcar.usable = jsonObject.getString("usable");
						mcar.license_date = jsonObject.getString("license_date");
						mcar.img_cover = jsonObject.getString("cover_list");

						mcar.rented = jsonObject.getInt("rented");
						
						// A missing image key or image slot throws, and the catch below empties
						// the whole list, not just this car.
						String Str_img = jsonObject.getString("image");

						JSONObject json_img = new JSONObject(Str_img);

						mcar.img_big[0] = json_img.getString("1s");
						mcar.img_big[1] = json_img.getString("2s");
						mcar.img_big[2] = json_img.getString("3s");
						mcar.img_big[3] = json_img.getString("4s");
						mcar.img_big[4] = json_img.getString("5s");
						mcar.img_big[5] = json_img.getString("6s");
						mcar.img_big[6] = json_img.getString("7s");
						mcar.img_big[7] = json_img.getString("8s");
						list.add(mcar);
					}
				}
			} else {
				list.clear();
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
	}
	
	/**
	 * Unlike the list parsers, this tells the failure cases apart: 0 for an empty "list", -1 when
	 * "list" is absent or the response does not parse. For example, {"list":[]} gives 0 and {}
	 * gives -1.
	 */
	public static int getMyCarInfoListCount(String jString) {
		int L = -1;
		try {
			JSONObject json = new JSONObject(jString);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				L = jsonArr.length();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			L = -1;
		}
		return L;
	}

	/**
	 * Reads a smaller set of fields than getMyCarInfoList, plus distance, which is read as a long.
	 * One bad entry empties the whole result.
	 */
	public static ArrayList<CARINFO> getMyCarFavList(String jString) {
		ArrayList<CARINFO> list = new ArrayList<CARINFO>();
		JSONObject json;
		try {
			json = new JSONObject(jString);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObject = jsonArr.getJSONObject(i);
					CARINFO mcar = new CARINFO();
					mcar.cid = jsonObject.getString("cid");
					mcar.brand = jsonObject.getString("brand");
					mcar.category = jsonObject.getString("category");
					mcar.license = jsonObject.getString("license");
					mcar.gearbox = jsonObject.getInt("gearbox");
					mcar.price = jsonObject.getString("price");
					mcar.position = jsonObject.getString("position");
					mcar.limit_of_num = jsonObject.getString("limit_of_num");
					mcar.distance = jsonObject.getLong("distance");
					mcar.img_cover = jsonObject.getString("cover_list");
					list.add(mcar);
				}
			} else {
				list.clear();
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
	}

	/**
	 * Builds the lightweight per-car entries (id, owner, position, distance) through CarIconList
	 * setters. The coordinates come from "long" and "lati".
	 */
	public static ArrayList<CarIconList> getCarIconList(String jString) {
		ArrayList<CarIconList> mcarList = new ArrayList<CarIconList>();
		JSONObject json;
		try {
			json = new JSONObject(jString);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObject = jsonArr.getJSONObject(i);
					CarIconList cariconlist = new CarIconList();
					cariconlist.setCid(jsonObject.getString("cid"));
					cariconlist.setUid(jsonObject.getString("uid"));
					cariconlist.setCar_long(jsonObject.getDouble("long"));
					cariconlist.setCar_lati(jsonObject.getDouble("lati"));
					cariconlist.setDistance(jsonObject.getLong("distance"));
					mcarList.add(cariconlist);
				}
			} else {
				mcarList.clear();
				return mcarList;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			mcarList.clear();
		}
		return mcarList;
	}

	// 得到附近车辆信息
	public static ArrayList<CARINFO> getUsableCarInfoListComplex(String jString) {
		// Reads the same core fields as getMyCarFavList plus uid, displacement, miles, capacity,
		// configuration, description and coordinates. It returns all cars or, on any
		// JSONException, none.
		ArrayList<CARINFO> mcarList = new ArrayList<CARINFO>();
		JSONObject json;
		try {
			json = new JSONObject(jString);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");

				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObject = jsonArr.getJSONObject(i);
					CARINFO mcar = new CARINFO();
					mcar.cid = jsonObject.getString("cid");
					mcar.uid = jsonObject.getString("uid");
					mcar.brand = jsonObject.getString("brand");
					mcar.category = jsonObject.getString("category");
					mcar.license = jsonObject.getString("license");
					mcar.gearbox = jsonObject.getInt("gearbox");
					mcar.displacement = jsonObject.getInt("displacement");
					mcar.miles = jsonObject.getInt("miles");
					mcar.capacity = jsonObject.getInt("capacity");
					mcar.configuration = jsonObject.getString("configuration");
					mcar.price = jsonObject.getString("price");
					mcar.description = jsonObject.getString("description");
					mcar.position = jsonObject.getString("position");
					mcar.lon = jsonObject.getDouble("long");
					mcar.lat = jsonObject.getDouble("lati");
					mcar.limit_of_num = jsonObject.getString("limit_of_num");
					mcar.distance = jsonObject.getLong("distance");
					mcar.img_cover = jsonObject.getString("cover_list");
					mcarList.add(mcar);
				}
			} else {
				mcarList.clear();
				return mcarList;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			mcarList.clear();
		}
		return mcarList;
	}

	/**
	 * Unlike the car parsers, latitude is read from "lat" here, while longitude still comes from
	 * "long".
	 */
	public static ArrayList<OWNERRECEIVED> getOwnerReceivedList(String response) {
		ArrayList<OWNERRECEIVED> list = new ArrayList<OWNERRECEIVED>();
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				int L = jsonArr.length();
				JSONObject jsonObject;
				OWNERRECEIVED mRequest;
				for (int i = 0; i < L; i++) {
					jsonObject = jsonArr.getJSONObject(i);
					mRequest = new OWNERRECEIVED();
					mRequest.id = jsonObject.getString("id");
					mRequest.request_id = jsonObject.getString("request_id");
					mRequest.cid = jsonObject.getString("cid");
					mRequest.start_time = jsonObject.getString("start_time");
					mRequest.end_time = jsonObject.getString("end_time");
					mRequest.lon = jsonObject.getDouble("long");
					mRequest.lat = jsonObject.getDouble("lat");					
					mRequest.uid = jsonObject.getString("uid");
					mRequest.name = jsonObject.getString("name");
					mRequest.avator_big = jsonObject.getString("avator_big");
					list.add(mRequest);
				}
			} else {
				list.clear();
				return list;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
	}

	/**
	 * Builds a two-level result: one OwnerRequestNew per car, each with its own request_list of
	 * REQUSET entries read from the nested "request_list" array. A fault in any nested request
	 * empties the whole outer list.
	 */
	public static ArrayList<OwnerRequestNew> getOwnerRequestNewList(
			String response) {
		ArrayList<OwnerRequestNew> list = new ArrayList<OwnerRequestNew>();
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("list")) {
				JSONArray jsonArray = json.getJSONArray("list");
				int L = jsonArray.length();
				OwnerRequestNew mOwnerRequestNew;
				JSONObject jsonObject;
				for (int i = 0; i < L; i++) {
					jsonObject = jsonArray.getJSONObject(i);
					mOwnerRequestNew = new OwnerRequestNew();
					mOwnerRequestNew.cid = jsonObject.getString("cid");
					mOwnerRequestNew.brand = jsonObject.getString("brand");
					mOwnerRequestNew.category = jsonObject
							.getString("category");
					mOwnerRequestNew.license = jsonObject.getString("license");
					// A fresh list is created for each car, so requests never carry over from one
					// car to the next.
					mOwnerRequestNew.request_list = new ArrayList<REQUSET>();
					JSONArray jsArray = jsonObject.getJSONArray("request_list");
					int l= jsArray.length();
					JSONObject jsObject;
					REQUSET mRequest;
					for ( int j =0 ; j < l ;j ++) {
						jsObject = jsArray.getJSONObject(j);
						mRequest = new REQUSET();
						mRequest.request_id = jsObject.getString("request_id");
						mRequest.id = jsObject.getString("id");
						mRequest.uid = jsObject.getString("uid");
						// Request coordinates are kept as strings here, whereas the other parsers
						// read them as doubles.
						mRequest.lng = jsObject.getString("long");
						mRequest.lat = jsObject.getString("lat");
						mRequest.avator_big = jsObject.getString("avator_big");
						mRequest.name = jsObject.getString("name");
						mRequest.phone = jsObject.getString("phone");
						mRequest.start_time = jsObject.getString("start_time");
						mRequest.end_time = jsObject.getString("end_time");
						mRequest.all_fee = jsObject.getString("all_fee");
						mOwnerRequestNew.request_list.add(mRequest);
					}
					list.add(mOwnerRequestNew);
				}
			} else {
				list.clear();
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
	}

	/**
	 * Each message's fields go through MESSAGE setters. add_time is read as a long, and readed and
	 * type are read as strings.
	 */
	public static ArrayList<MESSAGE> getMsgList(String response) {
		ArrayList<MESSAGE> list = new ArrayList<MESSAGE>();
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				int L = jsonArr.length();
				JSONObject jo;
				MESSAGE mMessage;
				for (int i = 0; i < L; i++) {
					jo = jsonArr.getJSONObject(i);
					mMessage = new MESSAGE();
					mMessage.setId(jo.getString("id"));
					mMessage.setUid(jo.getString("uid"));
					mMessage.setMessage(jo.getString("message"));
					mMessage.setAddTime(jo.getLong("add_time"));
					mMessage.setReaded(jo.getString("readed"));
					mMessage.setType(jo.getString("type"));
					list.add(mMessage);
				}
			} else {
				list.clear();
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
	}

	/**
	 * Returns a new ORDER with the basic order, fee and time fields. Any missing key gives null
	 * instead of a partial order.
	 */
	public static ORDER getOrderInfo(String jString) {
		ORDER mOrder;
		try {
			JSONObject jsonObject = new JSONObject(jString);
			mOrder = new ORDER();
			mOrder.oid = jsonObject.getString("oid");
			mOrder.cid = jsonObject.getString("cid");
			mOrder.renter_id = jsonObject.getString("renter_id");
			mOrder.owner_id = jsonObject.getString("owner_id");

			mOrder.insurance = jsonObject.getString("insurance");
			mOrder.brand = jsonObject.getString("brand");
			mOrder.category = jsonObject.getString("category");
			mOrder.license = jsonObject.getString("license");
			mOrder.insurance_fee = jsonObject.getDouble("insurance_fee");
			mOrder.margin = jsonObject.getDouble("margin");
			mOrder.rent_fee = jsonObject.getDouble("rent_fee");
			mOrder.all_fee = jsonObject.getDouble("all_fee");
			mOrder.pay_fee = jsonObject.getDouble("pay_fee");
			mOrder.start_time = jsonObject.getLong("start_time");
			mOrder.end_time = jsonObject.getLong("end_time");
			mOrder.alltime = jsonObject.getLong("alltime");
			return mOrder;
		} catch (JSONException e) {
			e.printStackTrace();
			mOrder = null;
		}
		return null;
	}

	/**
	 * Reads the same fields as getOrderInfo and adds step, the cover list, phone, price_day and
	 * the owner-first-evaluated flag. The server key "owner_first_evaluted" is stored in
	 * first_evaluted.
	 */
	public static ORDER getOrderInfoWithImg(String jString) {
		ORDER mOrder;
		try {
			JSONObject jsonObject = new JSONObject(jString);
			mOrder = new ORDER();
			mOrder.oid = jsonObject.getString("oid");
			mOrder.cid = jsonObject.getString("cid");
			mOrder.renter_id = jsonObject.getString("renter_id");
			mOrder.owner_id = jsonObject.getString("owner_id");

			mOrder.insurance = jsonObject.getString("insurance");
			mOrder.brand = jsonObject.getString("brand");
			mOrder.category = jsonObject.getString("category");
			mOrder.license = jsonObject.getString("license");
			mOrder.insurance_fee = jsonObject.getDouble("insurance_fee");
			mOrder.margin = jsonObject.getDouble("margin");
			mOrder.rent_fee = jsonObject.getDouble("rent_fee");
			mOrder.all_fee = jsonObject.getDouble("all_fee");
			mOrder.pay_fee = jsonObject.getDouble("pay_fee");
			mOrder.start_time = jsonObject.getLong("start_time");
			mOrder.end_time = jsonObject.getLong("end_time");
			mOrder.alltime = jsonObject.getLong("alltime");
			mOrder.step = jsonObject.getInt("step");
			mOrder.img_cover_list = jsonObject.getString("cover_list");
			mOrder.first_evaluted = jsonObject.getInt("owner_first_evaluted");
			mOrder.phone = jsonObject.getString("phone");
			mOrder.price_day = jsonObject.getString("price_day");

			return mOrder;
		} catch (JSONException e) {
			mOrder = null;
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike getOrderInfo, list entries carry broadcast_id and both parties' coordinates, but no
	 * pay_fee. An entry lacking any key read here empties the whole list.
	 */
	public static ArrayList<ORDER> getOrderList(String response) {
		ArrayList<ORDER> list = new ArrayList<ORDER>();
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				int L = jsonArr.length();
				JSONObject jsonObject;
				ORDER mOrder;
				for (int i = 0; i < L; i++) {
					jsonObject = jsonArr.getJSONObject(i);
					mOrder = new ORDER();
					mOrder.oid = jsonObject.getString("oid");
					mOrder.cid = jsonObject.getString("cid");
					mOrder.renter_id = jsonObject.getString("renter_id");
					mOrder.owner_id = jsonObject.getString("owner_id");

					mOrder.broadcast_id = jsonObject.getString("broadcast_id");

					mOrder.insurance = jsonObject.getString("insurance");
					mOrder.brand = jsonObject.getString("brand");
					mOrder.category = jsonObject.getString("category");
					mOrder.license = jsonObject.getString("license");
					mOrder.owner_lati = jsonObject.getDouble("owner_lati");
					mOrder.owner_lng = jsonObject.getDouble("owner_lng");
					mOrder.renter_lati = jsonObject.getDouble("renter_lati");
					mOrder.renter_lng = jsonObject.getDouble("renter_lng");
					mOrder.insurance_fee = jsonObject.getDouble("insurance_fee");
					mOrder.margin = jsonObject.getDouble("margin");
					mOrder.rent_fee = jsonObject.getDouble("rent_fee");
					mOrder.all_fee = jsonObject.getDouble("all_fee");
					mOrder.first_evaluted = jsonObject.getInt("owner_first_evaluted");
					mOrder.start_time = jsonObject.getLong("start_time");
					mOrder.end_time = jsonObject.getLong("end_time");
					mOrder.alltime = jsonObject.getLong("alltime");
					mOrder.step = jsonObject.getInt("step");
					mOrder.img_cover_list = jsonObject.getString("cover_list");
					mOrder.phone = jsonObject.getString("phone");
					list.add(mOrder);
				}
			} else {
				list.clear();
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
	}

	/**
	 * Writes the three certification image fields into the caller's car object. If a later key is
	 * missing, the fields already written remain set, and the method returns false.
	 */
	public static boolean getCarCertification(String response, CARINFO mcar) {
		boolean brt = false;
		try {
			JSONObject jsonObject = new JSONObject(response);
			mcar.img_car_ownerid = jsonObject.getString("id_card_big");
			mcar.img_car_insurance = jsonObject.getString("insurance_big");
			mcar.img_car_vehicle = jsonObject.getString("vehicle_license_big");
			brt = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return brt;
	}

	/**
	 * Stores the server's "avator_big" in avator. Each entry also carries the car's brand,
	 * category and license along with the grade and text.
	 */
	public static ArrayList<EVALUATE> getEvaluateList(String response) {
		ArrayList<EVALUATE> list = new ArrayList<EVALUATE>();
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				int L = jsonArr.length();
				JSONObject jsonObject;
				EVALUATE mEva;
				for (int i = 0; i < L; i++) {
					jsonObject = jsonArr.getJSONObject(i);
					mEva = new EVALUATE();
					mEva.uid = jsonObject.getString("uid");
					mEva.name = jsonObject.getString("name");
					mEva.gender = jsonObject.getInt("gender");
					mEva.online = jsonObject.getInt("online");
					mEva.oid = jsonObject.getString("oid");
					mEva.grade = jsonObject.getInt("grade");
					mEva.evaluation = jsonObject.getString("evaluation");
					mEva.type = jsonObject.getInt("type");
					mEva.order_end = jsonObject.getLong("order_end");
					mEva.brand = jsonObject.getString("brand");
					mEva.category = jsonObject.getString("category");
					mEva.license = jsonObject.getString("license");
					mEva.avator = jsonObject.getString("avator_big");
					list.add(mEva);
				}
			} else {
				list.clear();
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
	}

	/**
	 * Reads score entries; score, type and channel are integers and add_time is a long.
	 */
	public static ArrayList<SCROE> getScoreList(String response) {
		ArrayList<SCROE> list = new ArrayList<SCROE>();
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				int L = jsonArr.length();
				JSONObject jsonObject;
				SCROE mScore;
				for (int i = 0; i < L; i++) {
					jsonObject = jsonArr.getJSONObject(i);
					mScore = new SCROE();
					mScore.score = jsonObject.getInt("score");
					mScore.description = jsonObject.getString("description");
					mScore.type = jsonObject.getInt("type");
					mScore.channel = jsonObject.getInt("channel");
					mScore.add_time = jsonObject.getLong("add_time");
					list.add(mScore);
				}
			} else {
				list.clear();
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
	}

	/**
	 * Unlike getUserCouponList there is no has("list") check, but a missing "list" throws
	 * JSONException and still ends in an empty list. face_value, amount and number must be
	 * integers, or the whole list is dropped.
	 */
	public static ArrayList<COUPON> getShopCouponList(String jString) {
		ArrayList<COUPON> list = new ArrayList<COUPON>();
		COUPON mcp;
		try {
			JSONObject json = new JSONObject(jString);
			JSONArray jsonArr = json.getJSONArray("list");
			int L = jsonArr.length();
			JSONObject jsonObject;
			for (int i = 0; i < L; i++) {
				jsonObject = jsonArr.getJSONObject(i);
				mcp = new COUPON();
				mcp.image = jsonObject.getString("image_big");
				mcp.id = jsonObject.getString("id");// 优惠券ID
				mcp.title = jsonObject.getString("title");
				mcp.description = jsonObject.getString("description");
				mcp.number = jsonObject.getInt("number");
				mcp.face_value = jsonObject.getInt("face_value");// 面额
				mcp.amount = jsonObject.getInt("amount");// 金额
				mcp.convertible_times = jsonObject.getInt("convertible_times");
				mcp.status = jsonObject.getInt("status");

				mcp.add_time = jsonObject.getLong("add_time");
				mcp.convertible_start = jsonObject.getLong("convertible_start");
				mcp.convertible_end = jsonObject.getLong("convertible_end");
				mcp.convertible_times = jsonObject.getInt("convertible_times");
				mcp.usable_start = jsonObject.getLong("usable_start");
				mcp.usable_end = jsonObject.getLong("usable_end");
				mcp.usable_time = jsonObject.getInt("usable_time");
				list.add(mcp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
	}

	/**
	 * Parses the user's own coupons. id is the user's coupon record, coupon_id the coupon it came
	 * from, and usable_str is taken as given by the server.
	 */
	public static ArrayList<COUPON> getUserCouponList(String response) {
		ArrayList<COUPON> list = new ArrayList<COUPON>();
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				int L = jsonArr.length();
				JSONObject jsonObject;
				COUPON mcp;
				for (int i = 0; i < L; i++) {
					jsonObject = jsonArr.getJSONObject(i);
					mcp = new COUPON();
					mcp.id = jsonObject.getString("id");
					mcp.coupon_id = jsonObject.getString("coupon_id");
					mcp.usable_start = jsonObject.getLong("usable_start");
					mcp.usable_end = jsonObject.getLong("usable_end");
					mcp.get_type = jsonObject.getInt("get_type");// 获取方式
					mcp.add_time = jsonObject.getLong("add_time");// 取得时间
					mcp.status = jsonObject.getInt("status");// 使用状态
					mcp.title = jsonObject.getString("title");// 优惠券标题
					mcp.face_value = jsonObject.getInt("face_value");// 面额
					mcp.description = jsonObject.getString("description");// 优惠券描述
					mcp.type = jsonObject.getInt("type");// 优惠券类型
					mcp.usable_str = jsonObject.getString("usable_str");
					mcp.image = jsonObject.getString("image_big");
					list.add(mcp);
				}
			} else {
				list.clear();
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}

		return list;
	}

	/*
	 * 0正常
	 * 
	 * 1租期起始时间已过
	 * 
	 * 2租期截止时间早于起始时间
	 * 
	 * 3时长小于4小时
	 * 
	 * 4租期太长
	 * 
	 * 5时间跨度过大
	 */
	public static int checkTime(String start, String end) {
		// Long.valueOf throws NumberFormatException for null or non-numeric text, and nothing here
		// catches it. Since the limits below are multiples of 3600, start and end are handled as
		// seconds.
		long starttime = Long.valueOf(start);
		long endtime = Long.valueOf(end);
		// Divided by 1000 to put the current time on the same scale as start and end.
		long current = UtilsTools.GetCurrentTime() / 1000;
		// Checked first, so a window that has already begun returns 1 even if it is also reversed
		// or too short.
		if (starttime < current || endtime < current) {
			return 1;
		}
		// 3600 * 24 * 30 = 2592000 seconds, so a start more than 30 days ahead returns 5 before
		// the duration is examined.
		if (starttime - current > 3600 * 24 * 30) {
			return 5;
		}
		// Example: start = now + 3600 and end = start + 7200 give sub = 7200. That is below 14400
		// (4 hours), so the result is 3. A sub above 604800 (7 days) gives 4.
		long sub = endtime - starttime;
		if (sub < 0) {
			return 2;
		}
		if (sub < 3600 * 4) {
			return 3;
		}
		if (sub > 3600 * 24 * 7) {
			return 4;
		}
		return 0;
	}

	/**
	 * Applies only the duration checks of checkTime and returns the same codes 2, 3, 4 or 0. With
	 * no clock comparison, a window in the past never yields 1 or 5. Example: start 0, end 604801
	 * gives 4.
	 */
	public static int checkTimeWithoutCurrent(String start, String end) {
		long starttime = Long.valueOf(start);
		long endtime = Long.valueOf(end);
		long sub = endtime - starttime;
		if (sub < 0) {
			return 2;
		}
		if (sub < 3600 * 4) {
			return 3;
		}
		if (sub > 3600 * 24 * 7) {
			return 4;
		}
		return 0;
	}

	/**
	 * Returns a new FINANCE holding the balance figures as strings, plus the bank account details.
	 * Any missing key gives null.
	 */
	public static FINANCE getFinanceInfo(String response) {
		FINANCE mFinInfo;
		try {
			JSONObject jsonObject = new JSONObject(response);
			mFinInfo = new FINANCE();
			mFinInfo.balance = jsonObject.getString("balance");
			mFinInfo.frozen = jsonObject.getString("frozen");
			mFinInfo.account_name = jsonObject.getString("account_name");
			mFinInfo.allbalance = jsonObject.getString("allbalance");
			mFinInfo.bankname = jsonObject.getString("bankname");
			mFinInfo.card = jsonObject.getString("card");
			return mFinInfo;
		} catch (JSONException e) {
			e.printStackTrace();
			mFinInfo = null;
		}
		return null;
	}

	/**
	 * Like getShopCouponList it has no has("list") check, so a missing "list" empties the result
	 * through the catch. The server key "default" is stored in isdefault.
	 */
	public static ArrayList<CARD> getCardList(String response) {
		ArrayList<CARD> list = new ArrayList<CARD>();
		JSONObject json;
		try {
			json = new JSONObject(response);
			JSONArray jsonArr = json.getJSONArray("list");
			int L = jsonArr.length();
			JSONObject jsonObject;
			CARD mCard;
			for (int i = 0; i < L; i++) {
				jsonObject = jsonArr.getJSONObject(i);
				mCard = new CARD();
				mCard.id = jsonObject.getString("id");
				mCard.isdefault = jsonObject.getInt("default");
				mCard.add_time = jsonObject.getLong("add_time");
				mCard.bankname = jsonObject.getString("bankname");
				mCard.card = jsonObject.getString("card");
				list.add(mCard);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
	}

	/**
	 * Builds a partial ORDER for the return-car step. current_lat and current_long are stored in
	 * renter_lati and renter_lng, and the penalty and fetch/current times stay strings. Any
	 * missing key gives null.
	 */
	public static ORDER getReturncarInfo(String response) {
		ORDER mOrder;
		try {
			JSONObject jsonObject = new JSONObject(response);
			mOrder = new ORDER();
			mOrder.oid = jsonObject.getString("oid");
			mOrder.start_time = jsonObject.getLong("start_time");
			mOrder.end_time = jsonObject.getLong("end_time");
			mOrder.rent_fee = jsonObject.getDouble("rent_fee");
			mOrder.over_penalty = jsonObject.getString("over_penalty");
			mOrder.over_insurance_fee = jsonObject
					.getString("over_insurance_fee");
			mOrder.fetch_time = jsonObject.getString("fetch_time");
			mOrder.current_time = jsonObject.getString("current_time");
			mOrder.renter_lati = jsonObject.getDouble("current_lat");
			mOrder.renter_lng = jsonObject.getDouble("current_long");
			mOrder.phone = jsonObject.getString("phone");
			mOrder.renter_back = jsonObject.getString("renter_back");
			mOrder.owner_get = jsonObject.getString("owner_get");
			return mOrder;
		} catch (JSONException e) {
			e.printStackTrace();
			mOrder = null;
		}
		return null;
	}
	/**
	 * Fills each Withdraw through setters. Every field except add_time is kept as a string.
	 */
	public static ArrayList<Withdraw> getWithdrawList(String response){
		ArrayList<Withdraw> list = new ArrayList<Withdraw>();
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				int L = jsonArr.length();
				JSONObject jo;
				Withdraw withdraw;
				for (int i = 0; i < L; i++) {
					jo = jsonArr.getJSONObject(i);
					withdraw = new Withdraw();
					withdraw.setuId(jo.getString("uid"));
					withdraw.setWithdrawal(jo.getString("withdrawal"));
					withdraw.setBalance(jo.getString("balance"));
					withdraw.setTitle(jo.getString("title"));
					withdraw.setType(jo.getString("type"));
					withdraw.setStatus(jo.getString("status"));
					withdraw.setAddTime(jo.getLong("add_time"));
					list.add(withdraw);
				}
			} else {
				list.clear();
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
		
	}
	/**
	 * Fills each Transaction through setters. Money and balance stay strings and add_time is a
	 * long.
	 */
	public static ArrayList<Transaction> getTransactionList(String response){
		ArrayList<Transaction> list = new ArrayList<Transaction>();
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				int L = jsonArr.length();
				JSONObject jo;
				Transaction transaction;
				for (int i = 0; i < L; i++) {
					jo = jsonArr.getJSONObject(i);
					transaction = new Transaction();
					transaction.setuId(jo.getString("uid"));
					transaction.setType(jo.getString("type"));
					transaction.setMoney(jo.getString("money"));
					transaction.setBalance(jo.getString("balance"));
					transaction.setDescription(jo.getString("description"));
					transaction.setAddTime(jo.getLong("add_time"));
					list.add(transaction);
				}
			} else {
				list.clear();
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
		
	}
	/**
	 * Reads title, img and link for each entry; a missing key in any entry empties the result.
	 */
	public static ArrayList<INDEX> getIndexList(String response){
		ArrayList<INDEX> list = new ArrayList<INDEX>();
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				int L = jsonArr.length();
				JSONObject jo;
				INDEX mindex;
				for (int i = 0; i < L; i++) {
					jo = jsonArr.getJSONObject(i);
					mindex = new INDEX();
					mindex.title = jo.getString("title");
					mindex.img = jo.getString("img");
					mindex.link = jo.getString("link");
					list.add(mindex);
				}
			} else {
				list.clear();
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
		
	}
	/**
	 * Each point needs "lon", "lat" and "time". Points are kept in server order and no coordinate
	 * filtering is applied, unlike getLatLonPointsList.
	 */
	public static ArrayList<TracePoint> getTracePointList(String response){
		ArrayList<TracePoint> list = new ArrayList<TracePoint>();
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				int L = jsonArr.length();
				JSONObject jo;
				TracePoint point;
				for (int i = 0; i < L; i++) {
					jo = jsonArr.getJSONObject(i);
					point = new TracePoint();
					point.setLon(jo.getDouble("lon"));
					point.setLat(jo.getDouble("lat"));
					point.setTime(jo.getLong("time"));
					list.add(point);
				}
			} else {
				list.clear();
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
		
	}
	/**
	 * Returns only points that pass the coordinate check below, each converted by
	 * GpsCorrect.transform. The list can therefore be shorter than the server array, or empty even
	 * when the array is not.
	 */
	public static ArrayList<LatLng> getLatLonPointsList(String response){
		ArrayList<LatLng> list = new ArrayList<LatLng>();
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("list")) {
				JSONArray jsonArr = json.getJSONArray("list");
				int L = jsonArr.length();
				JSONObject jo;
				LatLng mLatLng  = null;
				for (int i = 0; i < L; i++) {
					jo = jsonArr.getJSONObject(i);
					// Drops a point when either coordinate is 0.1 or less, which covers (0, 0) and
					// every negative value. A point missing "lat" or "lon" throws instead, and the
					// whole list is emptied.
					if (jo.getDouble("lat") > 0.1 && jo.getDouble("lon")>0.1) {
						mLatLng = new LatLng(jo.getDouble("lat"),jo.getDouble("lon"));
						list.add(GpsCorrect.transform(mLatLng.latitude, mLatLng.longitude));
					}
				}
			} else {
				list.clear();
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
		
	}
	
	
	/**
	 * Reserved-car entries use "car_long" and "car_lati" for coordinates, unlike the "long" and
	 * "lati" of the other car parsers. They also carry an extra "id".
	 */
	public static ArrayList<CARINFO> getRenterReserve(String response) {
		ArrayList<CARINFO> dataList = new ArrayList<CARINFO>();
		try {
			JSONObject j = new JSONObject(response);
			if (j.has("list")) {
				JSONArray info = j.getJSONArray("list");
				int L = info.length();
				for(int i = 0; i < L;i ++) {
					JSONObject jsonObject = info.getJSONObject(i);
					CARINFO mcar = new CARINFO();
					mcar.distance = jsonObject.getLong("distance");
					mcar.cid = jsonObject.getString("cid");
					mcar.brand = jsonObject.getString("brand");
					mcar.category = jsonObject.getString("category");
					mcar.capacity = jsonObject.getInt("capacity");
					mcar.license = jsonObject.getString("license");
					mcar.gearbox = jsonObject.getInt("gearbox");
					mcar.price = jsonObject.getString("price");
					mcar.lon = jsonObject.getDouble("car_long");
					mcar.lat = jsonObject.getDouble("car_lati");
					mcar.position = jsonObject.getString("position");
					mcar.limit_of_num = jsonObject.getString("limit_of_num");
					mcar.img_cover = jsonObject.getString("cover_list");
					mcar.id = jsonObject.getString("id");
					dataList.add(mcar);
				}
			} else {
				dataList.clear();
				return dataList;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			dataList.clear();
		}
		return dataList;		
	}
	
	/**
	 * The object is created before parsing, but any missing key replaces it with null, so callers
	 * get either all seven readings or nothing.
	 */
	public static DebugInfo getDebugInfo(String response) {
		DebugInfo mDebugInfo;
		mDebugInfo = new DebugInfo();
		try {
			JSONObject jsonObject = new JSONObject(response);
			mDebugInfo.setOil(jsonObject.getString("oil"));
			mDebugInfo.setIgnition(jsonObject.getString("ignition"));
			mDebugInfo.setExhaust(jsonObject.getString("exhaust"));
			mDebugInfo.setIdle(jsonObject.getString("idle"));
			mDebugInfo.setCompute(jsonObject.getString("compute"));
			mDebugInfo.setGearbox(jsonObject.getString("gearbox"));
			mDebugInfo.setBattery(jsonObject.getString("battery"));
		} catch (JSONException e) {
			e.printStackTrace();
			mDebugInfo = null;
		}
		return mDebugInfo;
		
	}

	/**
	 * Same all-or-nothing pattern as getDebugInfo: the four monthly figures are read as strings,
	 * and a failure returns null rather than a partly filled MonthData.
	 */
	public static MonthData getMonthData(String response) {
		MonthData monthData = new MonthData();
		try {
			JSONObject jsonObject = new JSONObject(response);
			monthData.setOil_total(jsonObject.getString("oil_total"));
			monthData.setOil_average(jsonObject.getString("oil_average"));
			monthData.setDrive_time(jsonObject.getString("drive_time"));
			monthData.setSpeed(jsonObject.getString("speed"));
		} catch (JSONException e) {
			e.printStackTrace();
			monthData = null;
		}
		return monthData;

	}
}
