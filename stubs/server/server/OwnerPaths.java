// Stand-in for the backend's owner car paths: the owner's car list, adding, editing and deleting a car, its set-up steps (place, price, papers, description, weekdays, photos), and the car's device data (position, track, faults, month figures).
package server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer.Request;

/**
 * Photos and papers arrive through /upload/image (type 9 a photo in slot orderby, 3 the owner's
 * ID, 4 the insurance policy, 5 the vehicle licence, each with cid); the car takes them the next
 * time a path here reads it. A car waiting for review (status 0) is verified (status 1) once every
 * step is filled in: place, price, description, weekdays, the three papers and a photo.
 * <p>
 * Sections used: tracks, one device report a row: cid, time, lat, lon (GPS, WGS-84), oil (litres
 * used since the device was fitted); faults: id, cid, system (oil, ignition, exhaust, idle,
 * compute, gearbox, battery), code, time, cleared (0/1).
 */
class OwnerPaths {

	static final String[] SYSTEMS = { "oil", "ignition", "exhaust", "idle", "compute", "gearbox", "battery" };
	// the longest gap between two reports of one drive
	static final long DRIVE_GAP = 600;

	static void register(final StubServer s) {
		s.route("/car/list", r -> list(s, r));
		s.route("/car/add", r -> add(s, r));
		s.route("/car/alter", r -> alter(s, r));
		s.route("/car/info", r -> info(s, r));
		s.route("/car/del", r -> del(s, r));
		s.route("/car/position", r -> position(s, r));
		s.route("/car/getmarketprice", r -> marketPrice(s, r));
		s.route("/car/price", r -> price(s, r));
		s.route("/car/certification", r -> certification(s, r));
		s.route("/car/description", r -> description(s, r));
		s.route("/car/usable", r -> usable(s, r));
		s.route("/car/state", r -> state(s, r));
		s.route("/car/track", r -> track(s, r));
		s.route("/car/fault", r -> fault(s, r));
		s.route("/car/monthdata", r -> monthData(s, r));
	}

	// GET uid [page]: the user's cars
	static String list(StubServer s, Request r) {
		sync(s);
		List<JSONObject> cars = new ArrayList<JSONObject>();
		for (JSONObject car : s.findAll("cars", "uid", r.param("uid"))) {
			cars.add(s.carJson(car, r));
		}
		return StubServer.page(r, cars).toString();
	}

	// POST uid and the basic data: a new car waiting for review, {"status":"succ","cid":...}
	static String add(StubServer s, Request r) {
		JSONObject u = s.userById(r.param("uid"));
		if (u == null) {
			return StubServer.err("用户不存在");
		}
		String bad = checkBasic(s, r, "");
		if (bad != null) {
			return StubServer.err(bad);
		}
		JSONObject car = new JSONObject();
		String cid = s.nextId("cars", "cid");
		StubServer.put(car, "cid", cid);
		StubServer.put(car, "uid", r.param("uid"));
		StubServer.put(car, "cityid", "");
		StubServer.put(car, "long", 0.0);
		StubServer.put(car, "lati", 0.0);
		for (String key : new String[] { "position", "car_engine", "guide_price", "usable", "limit_of_num",
				"description", "tags", "from_owner" }) {
			StubServer.put(car, key, "");
		}
		StubServer.put(car, "price", "0");
		StubServer.put(car, "status", 0);
		StubServer.put(car, "authentication", 0);
		StubServer.put(car, "add_time", s.now());
		StubServer.put(car, "image", new JSONObject());
		setBasic(car, r);
		s.add("cars", car);
		StubServer.put(u, "flag_owner", 1);
		return StubServer.put(StubServer.succ(), "cid", cid).toString();
	}

	// POST cid, uid and the basic data: the owner's car takes them
	static String alter(StubServer s, Request r) {
		JSONObject car = s.car(r.param("cid"));
		if (car == null || !car.optString("uid").equals(r.param("uid"))) {
			return StubServer.err("车辆不存在");
		}
		String bad = checkBasic(s, r, car.optString("cid"));
		if (bad != null) {
			return StubServer.err(bad);
		}
		setBasic(car, r);
		return StubServer.ok();
	}

	// what is wrong with the basic data, or null
	static String checkBasic(StubServer s, Request r, String cid) {
		if (!r.has("license") || r.intParam("brand_id", 0) < 1 || r.intParam("category_id", 0) < 1
				|| r.intParam("gearbox", 0) < 1 || r.intParam("displacement", 0) < 1
				|| !r.has("license_date") || r.intParam("capacity", 0) < 1 || r.intParam("miles", 0) < 1) {
			return "请将资料补充完整";
		}
		for (JSONObject other : s.findAll("cars", "license", r.param("license"))) {
			if (!other.optString("cid").equals(cid)) {
				return "该车牌号已添加";
			}
		}
		return null;
	}

	static void setBasic(JSONObject car, Request r) {
		for (String key : new String[] { "license", "brand", "category", "license_date", "configuration" }) {
			StubServer.put(car, key, r.param(key));
		}
		for (String key : new String[] { "brand_id", "category_id", "gearbox", "displacement", "capacity", "miles" }) {
			StubServer.put(car, key, r.intParam(key, 0));
		}
	}

	// GET cid [uid, long, lat]: the car with every key of APPTools.getCarInfo
	static String info(StubServer s, Request r) {
		sync(s);
		JSONObject car = s.car(r.param("cid"));
		if (car == null) {
			return StubServer.err("车辆不存在");
		}
		return s.carJson(car, r).toString();
	}

	// POST cid, uid: the owner's car leaves, unless it is out with a renter
	static String del(StubServer s, Request r) {
		JSONObject car = s.car(r.param("cid"));
		if (car == null || !car.optString("uid").equals(r.param("uid"))) {
			return StubServer.err("车辆不存在");
		}
		for (JSONObject order : s.findAll("orders", "cid", car.optString("cid"))) {
			if (order.optInt("step") >= 0 && order.optInt("step") <= 2) {
				return StubServer.err("车辆正在出租中，不能删除");
			}
		}
		s.remove("cars", car);
		for (JSONObject f : s.findAll("favourites", "cid", car.optString("cid"))) {
			s.remove("favourites", f);
		}
		return StubServer.ok();
	}

	// POST cid, long, lat, position, province, city, cityid: where the car is handed over
	static String position(StubServer s, Request r) {
		JSONObject car = s.car(r.param("cid"));
		if (car == null) {
			return StubServer.err("车辆不存在");
		}
		if (!r.has("position") || r.doubleParam("long", 0) < 0.01 || r.doubleParam("lat", 0) < 0.01) {
			return StubServer.err("请选择交车地点");
		}
		StubServer.put(car, "long", r.doubleParam("long", 0));
		StubServer.put(car, "lati", r.doubleParam("lat", 0));
		StubServer.put(car, "position", r.param("position"));
		StubServer.put(car, "province", r.param("province"));
		StubServer.put(car, "city", r.param("city"));
		StubServer.put(car, "cityid", r.param("cityid"));
		review(s, car);
		return StubServer.ok();
	}

	/*
	 * GET cid: {"guide_price": a day's rent}, the mean price of the verified cars of the same
	 * model, else of the same brand, else of all verified cars
	 */
	static String marketPrice(StubServer s, Request r) {
		JSONObject car = s.car(r.param("cid"));
		if (car == null) {
			return StubServer.err("车辆不存在");
		}
		for (String key : new String[] { "category_id", "brand_id", null }) {
			double sum = 0;
			int n = 0;
			for (JSONObject other : s.items("cars")) {
				if (other != car && other.optInt("status") == 1 && StubServer.num(other.optString("price")) > 0
						&& (key == null || other.optString(key).equals(car.optString(key)))) {
					sum += StubServer.num(other.optString("price"));
					n++;
				}
			}
			if (n > 0) {
				return StubServer.obj("guide_price", Math.round(sum / n)).toString();
			}
		}
		return StubServer.err("暂无指导价");
	}

	// POST cid, price: a day's rent in whole yuan
	static String price(StubServer s, Request r) {
		JSONObject car = s.car(r.param("cid"));
		if (car == null) {
			return StubServer.err("车辆不存在");
		}
		if (!r.param("price").matches("\\d+") || r.intParam("price", 0) < 1) {
			return StubServer.err("请输入正确的价格");
		}
		StubServer.put(car, "price", String.valueOf(r.intParam("price", 0)));
		review(s, car);
		return StubServer.ok();
	}

	// GET cid: the papers' pictures ("" when not uploaded)
	static String certification(StubServer s, Request r) {
		sync(s);
		JSONObject car = s.car(r.param("cid"));
		if (car == null) {
			return StubServer.err("车辆不存在");
		}
		JSONObject o = new JSONObject();
		for (String key : new String[] { "id_card_big", "insurance_big", "vehicle_license_big" }) {
			StubServer.put(o, key, car.optString(key));
		}
		return o.toString();
	}

	// POST cid, description
	static String description(StubServer s, Request r) {
		JSONObject car = s.car(r.param("cid"));
		if (car == null) {
			return StubServer.err("车辆不存在");
		}
		if (!r.has("description")) {
			return StubServer.err("请描述您的爱车");
		}
		StubServer.put(car, "description", r.param("description"));
		review(s, car);
		return StubServer.ok();
	}

	// POST cid, usable: the weekdays the car may be rented, "1|3|7" (1 Monday .. 7 Sunday)
	static String usable(StubServer s, Request r) {
		JSONObject car = s.car(r.param("cid"));
		if (car == null) {
			return StubServer.err("车辆不存在");
		}
		if (!r.param("usable").matches("[1-7](\\|[1-7])*")) {
			return StubServer.err("请选择可用时间");
		}
		StubServer.put(car, "usable", r.param("usable"));
		review(s, car);
		return StubServer.ok();
	}

	// GET uid, cid: the car's last reported position (GPS)
	static String state(StubServer s, Request r) {
		JSONObject car = s.car(r.param("cid"));
		if (car == null || !car.optString("uid").equals(r.param("uid"))) {
			return StubServer.err("车辆不存在");
		}
		JSONObject last = null;
		for (JSONObject p : reports(s, car.optString("cid"), 0, s.now())) {
			last = p;
		}
		if (last == null) {
			return StubServer.err("暂无车辆位置信息");
		}
		JSONObject o = new JSONObject();
		StubServer.put(o, "cid", car.optString("cid"));
		StubServer.put(o, "lat", last.optDouble("lat"));
		StubServer.put(o, "lon", last.optDouble("lon"));
		StubServer.put(o, "time", last.optLong("time"));
		return o.toString();
	}

	// GET cid, start_time, end_time: the positions reported in the span, in time order
	static String track(StubServer s, Request r) {
		long start = r.longParam("start_time", 0);
		long end = r.longParam("end_time", 0);
		if (end < start) {
			return StubServer.err("结束时间不得早于开始时间");
		}
		JSONArray list = new JSONArray();
		for (JSONObject p : reports(s, r.param("cid"), start, end)) {
			JSONObject o = new JSONObject();
			StubServer.put(o, "lat", p.optDouble("lat"));
			StubServer.put(o, "lon", p.optDouble("lon"));
			StubServer.put(o, "time", p.optLong("time"));
			list.put(o);
		}
		if (list.length() == 0) {
			return StubServer.err("该时间段内没有行车轨迹");
		}
		return StubServer.obj("list", list).toString();
	}

	// GET cid: each system's open fault code, "0" when it has none
	static String fault(StubServer s, Request r) {
		if (s.car(r.param("cid")) == null) {
			return StubServer.err("车辆不存在");
		}
		JSONObject o = new JSONObject();
		for (String system : SYSTEMS) {
			StubServer.put(o, system, "0");
		}
		for (JSONObject f : s.findAll("faults", "cid", r.param("cid"))) {
			if (f.optInt("cleared") == 0 && o.has(f.optString("system"))) {
				StubServer.put(o, f.optString("system"), f.optString("code"));
			}
		}
		return o.toString();
	}

	/*
	 * GET cid, month (a time in the month, epoch seconds): litres used, litres a 100 km, driving
	 * seconds and mean speed (km/h) of the drives reported that month
	 */
	static String monthData(StubServer s, Request r) {
		if (s.car(r.param("cid")) == null) {
			return StubServer.err("车辆不存在");
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(r.longParam("month", s.now()) * 1000);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long from = c.getTimeInMillis() / 1000;
		c.add(Calendar.MONTH, 1);
		long to = c.getTimeInMillis() / 1000 - 1;

		double oil = 0;
		double metres = 0;
		long seconds = 0;
		JSONObject prev = null;
		for (JSONObject p : reports(s, r.param("cid"), from, to)) {
			if (prev != null && p.optLong("time") - prev.optLong("time") <= DRIVE_GAP) {
				seconds += p.optLong("time") - prev.optLong("time");
				metres += StubServer.distance(prev.optDouble("lon"), prev.optDouble("lat"), p.optDouble("lon"), p.optDouble("lat"));
				oil += Math.max(0, p.optDouble("oil") - prev.optDouble("oil"));
			}
			prev = p;
		}
		JSONObject o = new JSONObject();
		StubServer.put(o, "oil_total", String.format(java.util.Locale.US, "%.1f", oil));
		StubServer.put(o, "oil_average", String.format(java.util.Locale.US, "%.1f", metres > 0 ? oil / metres * 100000 : 0));
		StubServer.put(o, "drive_time", String.valueOf(seconds));
		StubServer.put(o, "speed", String.valueOf(seconds > 0 ? Math.round(metres / seconds * 3.6) : 0));
		return o.toString();
	}

	// the car's device reports from..to (epoch seconds), in time order
	static List<JSONObject> reports(StubServer s, String cid, long from, long to) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject p : s.findAll("tracks", "cid", cid)) {
			if (p.optLong("time") >= from && p.optLong("time") <= to) {
				out.add(p);
			}
		}
		Collections.sort(out, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(a.optLong("time"), b.optLong("time"));
			}
		});
		return out;
	}

	/*
	 * Gives each car the pictures uploaded for it, in the order they came (a later one replaces
	 * an earlier one in the same place), then reviews the cars waiting.
	 */
	static void sync(StubServer s) {
		synchronized (s.uploadQueries) {
			for (Map.Entry<String, Map<String, String>> e : s.uploadQueries.entrySet()) {
				JSONObject car = s.car(String.valueOf(e.getValue().get("cid")));
				String url = s.imageUrl(e.getKey());
				String type = String.valueOf(e.getValue().get("type"));
				if (car == null) {
					continue;
				}
				if (type.equals("9")) {
					int slot = (int) StubServer.num(String.valueOf(e.getValue().get("orderby")));
					if (slot >= 1 && slot <= 8) {
						if (car.optJSONObject("image") == null) {
							StubServer.put(car, "image", new JSONObject());
						}
						StubServer.put(car.optJSONObject("image"), slot + "s", url);
					}
				} else if (type.equals("3")) {
					StubServer.put(car, "id_card_big", url);
				} else if (type.equals("4")) {
					StubServer.put(car, "insurance_big", url);
				} else if (type.equals("5")) {
					StubServer.put(car, "vehicle_license_big", url);
				}
			}
		}
		for (JSONObject car : s.items("cars")) {
			if (car.optString("id_card_big").length() > 0 && car.optString("insurance_big").length() > 0
					&& car.optString("vehicle_license_big").length() > 0) {
				StubServer.put(car, "authentication", 1);
			}
			review(s, car);
		}
	}

	// a car waiting whose every step is filled in is verified, and its owner told
	static void review(StubServer s, JSONObject car) {
		JSONObject image = car.optJSONObject("image");
		boolean photo = false;
		for (int i = 1; i <= 8 && image != null; i++) {
			photo |= image.optString(i + "s").length() > 0;
		}
		if (car.optInt("status") != 0 || !photo || car.optInt("authentication") != 1
				|| car.optString("position").length() == 0 || StubServer.num(car.optString("price")) <= 0
				|| car.optString("description").length() == 0 || car.optString("usable").length() == 0) {
			return;
		}
		StubServer.put(car, "status", 1);
		JSONObject m = new JSONObject();
		StubServer.put(m, "id", s.nextId("messages", "id"));
		StubServer.put(m, "uid", car.optString("uid"));
		StubServer.put(m, "message", "您的车辆 " + car.optString("license") + " 已通过审核。");
		StubServer.put(m, "add_time", s.now());
		StubServer.put(m, "readed", "0");
		StubServer.put(m, "type", "1");
		s.add("messages", m);
	}
}
