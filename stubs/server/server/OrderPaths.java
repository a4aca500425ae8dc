// Stand-in for the backend's renting paths: requests answered by owners, orders, payment (transaction numbers), trip steps, evaluations, renter verification, the coupons usable for a payment.
package server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import server.StubServer.Request;

/**
 * Orders are made from an agreed broadcast (/order/add, step -1), paid (/order/start, step 0) and
 * then go one step at a time: fetched 1, return asked 2, return confirmed 3, one side evaluated 4,
 * both 5. Fees: the car's day price for each whole day, the hour price (day price over 8 hours,
 * rounded up) for the hours left, at most one day price; insurance INSURANCE_DAY for each day
 * begun. A coupon pays off the rent when it is held by the payer and usable (MoneyPaths).
 */
class OrderPaths {

	static final String INSURANCE = "平安保险";
	static final double INSURANCE_DAY = 20;

	static void register(final StubServer s) {
		s.route("/order/getrequestnew", r -> requestsOfOwner(s, r));
		s.route("/order/disposerequest", r -> dispose(s, r));
		s.route("/order/getrequest", r -> requests(s, r));
		s.route("/order/add", r -> add(s, r));
		s.route("/order/gettn", r -> tn(s, r));
		s.route("/sim/gettn", r -> simTn(s, r));
		s.route("/order/start", r -> start(s, r));
		s.route("/order/list", r -> list(s, r));
		s.route("/order/info", r -> info(s, r));
		s.route("/order/carimage", r -> carImage(s, r));
		s.route("/order/fetchcar", r -> fetch(s, r));
		s.route("/order/returncar", r -> returnCar(s, r));
		s.route("/order/returncarinfo", r -> returnInfo(s, r));
		s.route("/order/evaluate", r -> evaluate(s, r));
		s.route("/user/authentication", r -> authentication(s, r));
	}

	/* ---------- requests ---------- */

	// GET uid, type=1: the owner's cars that have requests waiting for him, each with those requests
	static String requestsOfOwner(StubServer s, Request r) {
		String uid = r.param("uid");
		if (s.userById(uid) == null) {
			return StubServer.err("用户不存在");
		}
		List<JSONObject> cars = new ArrayList<JSONObject>();
		for (JSONObject car : s.findAll("cars", "uid", uid)) {
			List<JSONObject> waiting = new ArrayList<JSONObject>();
			for (JSONObject b : waiting(s, car.optString("cid"))) {
				JSONObject req = s.find("requests", "request_id", b.optString("request_id"));
				JSONObject renter = s.userById(req.optString("uid"));
				JSONObject o = new JSONObject();
				StubServer.put(o, "request_id", b.optString("request_id"));
				StubServer.put(o, "id", b.optString("id"));
				StubServer.put(o, "uid", req.optString("uid"));
				StubServer.put(o, "long", String.valueOf(req.optDouble("long")));
				StubServer.put(o, "lat", String.valueOf(req.optDouble("lat")));
				StubServer.put(o, "avator_big", renter == null ? "" : renter.optString("avator_big"));
				StubServer.put(o, "name", renter == null ? "" : renter.optString("name"));
				StubServer.put(o, "phone", renter == null ? "" : renter.optString("phone"));
				StubServer.put(o, "start_time", String.valueOf(req.optLong("stime")));
				StubServer.put(o, "end_time", String.valueOf(req.optLong("etime")));
				long span = req.optLong("etime") - req.optLong("stime");
				StubServer.put(o, "all_fee", StubServer.money(rent(car, span) + insurance(span)));
				waiting.add(o);
			}
			if (waiting.size() > 0) {
				JSONObject o = new JSONObject();
				StubServer.put(o, "cid", car.optString("cid"));
				StubServer.put(o, "brand", car.optString("brand"));
				StubServer.put(o, "category", car.optString("category"));
				StubServer.put(o, "license", car.optString("license"));
				StubServer.put(o, "request_list", new org.json.JSONArray(waiting));
				cars.add(o);
			}
		}
		return StubServer.page(r, cars).toString();
	}

	// the broadcasts of a car whose open request waits for the owner's answer
	static List<JSONObject> waiting(StubServer s, String cid) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject b : s.findAll("broadcasts", "cid", cid)) {
			if (b.optInt("response") == 0 && b.optString("oid").length() == 0 && s.requestOpen(b)) {
				out.add(b);
			}
		}
		return out;
	}

	// POST broadcast_id, response (1 agree, 2 refuse): the owner's answer to one waiting request
	static String dispose(StubServer s, Request r) {
		JSONObject b = s.find("broadcasts", "id", r.param("broadcast_id"));
		if (b == null || !s.requestOpen(b)) {
			return StubServer.err("该请求已失效");
		}
		if (b.optInt("response") != 0) {
			return StubServer.err("该请求已处理");
		}
		int response = r.intParam("response", 0);
		if (response != 1 && response != 2) {
			return StubServer.err("参数错误");
		}
		StubServer.put(b, "response", response);
		StubServer.put(b, "response_time", s.now());
		return StubServer.ok();
	}

	// GET cid, type=1 [page]: the requests waiting for that car; GET uid, type=2 [page]: the cars
	// whose owners agreed to the renter's requests (closing a request keeps them) and are not paid
	// yet, with the span of the renter's newest request
	static String requests(StubServer s, Request r) {
		if (r.has("cid")) {
			JSONObject car = s.car(r.param("cid"));
			if (car == null) {
				return StubServer.err("车辆不存在");
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject b : waiting(s, car.optString("cid"))) {
				JSONObject req = s.find("requests", "request_id", b.optString("request_id"));
				JSONObject renter = s.userById(req.optString("uid"));
				JSONObject o = new JSONObject();
				StubServer.put(o, "id", b.optString("id"));
				StubServer.put(o, "request_id", b.optString("request_id"));
				StubServer.put(o, "cid", b.optString("cid"));
				StubServer.put(o, "start_time", String.valueOf(req.optLong("stime")));
				StubServer.put(o, "end_time", String.valueOf(req.optLong("etime")));
				StubServer.put(o, "uid", req.optString("uid"));
				StubServer.put(o, "name", renter == null ? "" : renter.optString("name"));
				StubServer.put(o, "avator_big", renter == null ? "" : renter.optString("avator_big"));
				StubServer.put(o, "long", req.optDouble("long"));
				StubServer.put(o, "lat", req.optDouble("lat"));
				list.add(o);
			}
			return StubServer.page(r, list).toString();
		}
		String uid = r.param("uid");
		if (s.userById(uid) == null) {
			return StubServer.err("用户不存在");
		}
		JSONObject newest = null;
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject req : s.findAll("requests", "uid", uid)) {
			if (newest == null || req.optLong("add_time") >= newest.optLong("add_time")) {
				newest = req;
			}
			if (paid(s, req)) {
				continue;
			}
			for (JSONObject b : s.findAll("broadcasts", "request_id", req.optString("request_id"))) {
				JSONObject car = s.car(b.optString("cid"));
				if (b.optInt("response") != 1 || car == null) {
					continue;
				}
				JSONObject c = s.carJson(car, uid, req.optDouble("long"), req.optDouble("lat"));
				JSONObject o = new JSONObject();
				for (String key : new String[] { "distance", "cid", "brand", "category", "capacity", "license",
						"gearbox", "price", "position", "limit_of_num", "cover_list", "cover_list_big" }) {
					StubServer.put(o, key, c.opt(key));
				}
				StubServer.put(o, "car_long", car.optDouble("long"));
				StubServer.put(o, "car_lati", car.optDouble("lati"));
				StubServer.put(o, "id", b.optString("id"));
				list.add(o);
			}
		}
		JSONObject o = StubServer.page(r, list);
		StubServer.put(o, "start_time", newest == null ? "0" : String.valueOf(newest.optLong("stime")));
		StubServer.put(o, "end_time", newest == null ? "0" : String.valueOf(newest.optLong("etime")));
		return o.toString();
	}

	// whether an order of the request has been paid
	static boolean paid(StubServer s, JSONObject req) {
		for (JSONObject b : s.findAll("broadcasts", "request_id", req.optString("request_id"))) {
			JSONObject order = s.order(b.optString("oid"));
			if (order != null && order.optInt("step") >= 0) {
				return true;
			}
		}
		return false;
	}

	/* ---------- orders and payment ---------- */

	// POST broadcast_id: the order of an agreed request (made once; unpaid it is given again)
	static String add(StubServer s, Request r) {
		JSONObject b = s.find("broadcasts", "id", r.param("broadcast_id"));
		if (b == null || !s.requestOpen(b)) {
			return StubServer.err("该请求已失效");
		}
		if (b.optInt("response") != 1) {
			return StubServer.err("车主尚未同意该请求");
		}
		JSONObject req = s.find("requests", "request_id", b.optString("request_id"));
		if (paid(s, req)) {
			return StubServer.err("该请求的订单已支付");
		}
		JSONObject order = s.order(b.optString("oid"));
		if (order != null) {
			return orderJson(s, order, true).toString();
		}
		JSONObject car = s.car(b.optString("cid"));
		long span = req.optLong("etime") - req.optLong("stime");
		double rent = rent(car, span);
		double insurance = insurance(span);
		order = new JSONObject();
		StubServer.put(order, "oid", s.nextId("orders", "oid"));
		StubServer.put(order, "cid", car.optString("cid"));
		StubServer.put(order, "renter_id", req.optString("uid"));
		StubServer.put(order, "owner_id", car.optString("uid"));
		StubServer.put(order, "broadcast_id", b.optString("id"));
		StubServer.put(order, "insurance", INSURANCE);
		StubServer.put(order, "insurance_fee", insurance);
		StubServer.put(order, "margin", 0);
		StubServer.put(order, "rent_fee", rent);
		StubServer.put(order, "all_fee", rent + insurance);
		StubServer.put(order, "pay_fee", rent + insurance);
		StubServer.put(order, "start_time", req.optLong("stime"));
		StubServer.put(order, "end_time", req.optLong("etime"));
		StubServer.put(order, "alltime", span);
		StubServer.put(order, "step", -1);
		StubServer.put(order, "owner_first_evaluted", 0);
		StubServer.put(order, "owner_lati", car.optDouble("lati"));
		StubServer.put(order, "owner_lng", car.optDouble("long"));
		StubServer.put(order, "renter_lati", req.optDouble("lat"));
		StubServer.put(order, "renter_lng", req.optDouble("long"));
		StubServer.put(order, "add_time", s.now());
		s.add("orders", order);
		StubServer.put(b, "oid", order.optString("oid"));
		return orderJson(s, order, true).toString();
	}

	// the rent of a span of seconds
	static double rent(JSONObject car, long span) {
		double day = StubServer.num(car.optString("price"));
		long days = span / 86400;
		long hours = (span % 86400 + 3599) / 3600;
		return days * day + Math.min(hours * hourPrice(car), day);
	}

	// the day price over 8 hours, rounded up
	static double hourPrice(JSONObject car) {
		return Math.ceil((int) StubServer.num(car.optString("price")) / 8.0);
	}

	static double insurance(long span) {
		return INSURANCE_DAY * ((span + 86399) / 86400);
	}

	// POST orderNumber, orderAmount, orderDescription: a transaction number for paying the unpaid
	// order that amount (the payment, less a coupon)
	static String tn(StubServer s, Request r) {
		JSONObject order = s.order(r.param("orderNumber"));
		if (order == null) {
			return StubServer.err("订单不存在");
		}
		if (order.optInt("step") != -1) {
			return StubServer.err("订单已支付");
		}
		double amount = r.doubleParam("orderAmount", -1);
		if (amount < 0 || amount > order.optDouble("pay_fee")) {
			return StubServer.err("支付金额有误");
		}
		String tn = newTn(s);
		StubServer.put(order, "tn", tn);
		StubServer.put(order, "tn_amount", amount);
		return StubServer.obj("tn", tn).toString();
	}

	// GET: a transaction number of the payment service's test merchant, as plain text
	static String simTn(StubServer s, Request r) {
		return newTn(s);
	}

	// unique in a run: the time and the number of the call asking for it
	static String newTn(StubServer s) {
		return String.format("%d%06d", s.now(), s.calls.size());
	}

	// POST oid, fee, uid [number, pay_type, coupon_id]: the renter has paid; the coupon (a
	// user_coupons id) is used up, and a transaction number from /order/gettn must be for the fee
	// less the coupon
	static String start(StubServer s, Request r) {
		JSONObject order = s.order(r.param("oid"));
		if (order == null || !order.optString("renter_id").equals(r.param("uid"))) {
			return StubServer.err("订单不存在");
		}
		if (order.optInt("step") != -1) {
			return StubServer.err("订单已支付");
		}
		if (Math.abs(r.doubleParam("fee", -1) - order.optDouble("pay_fee")) > 0.005) {
			return StubServer.err("支付金额有误");
		}
		double discount = 0;
		JSONObject held = null;
		if (r.has("coupon_id")) {
			held = s.find("user_coupons", "id", r.param("coupon_id"));
			JSONObject c = held == null ? null : MoneyPaths.heldCoupon(s, held);
			if (c == null || !held.optString("uid").equals(r.param("uid")) || !MoneyPaths.usable(s, c)) {
				return StubServer.err("代金券不可用");
			}
			discount = Math.min(c.optInt("face_value"), order.optDouble("rent_fee"));
		}
		if (r.has("number")) {
			if (!r.param("number").equals(order.optString("tn"))) {
				return StubServer.err("交易流水无效");
			}
			if (Math.abs(order.optDouble("tn_amount") - (order.optDouble("pay_fee") - discount)) > 0.005) {
				return StubServer.err("支付金额与交易流水不符");
			}
		}
		if (held != null) {
			StubServer.put(held, "status", 0);
			StubServer.put(held, "oid", order.optString("oid"));
			StubServer.put(order, "coupon_id", held.optString("id"));
		}
		StubServer.put(order, "coupon_value", discount);
		StubServer.put(order, "paid", order.optDouble("pay_fee") - discount);
		StubServer.put(order, "number", r.param("number"));
		StubServer.put(order, "pay_type", r.param("pay_type"));
		StubServer.put(order, "pay_time", s.now());
		StubServer.put(order, "step", 0);
		return StubServer.ok();
	}

	// GET uid, type (1 going on, 2 finished), isrenter (1 as renter, 2 as owner) [page]: the paid
	// orders, newest first
	static String list(StubServer s, Request r) {
		boolean renter = r.intParam("isrenter", 1) == 1;
		boolean finished = r.intParam("type", 1) == 2;
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject order : s.findAll("orders", renter ? "renter_id" : "owner_id", r.param("uid"))) {
			int step = order.optInt("step");
			if (step >= 0 && (step == 5) == finished) {
				list.add(orderJson(s, order, renter));
			}
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("add_time"), a.optLong("add_time"));
			}
		});
		return StubServer.page(r, list).toString();
	}

	// GET uid, oid, is_renter (1 renter, 0 owner): the order as that side sees it
	static String info(StubServer s, Request r) {
		boolean renter = r.intParam("is_renter", 1) == 1;
		JSONObject order = s.order(r.param("oid"));
		if (order == null || !order.optString(renter ? "renter_id" : "owner_id").equals(r.param("uid"))) {
			return StubServer.err("订单不存在");
		}
		return orderJson(s, order, renter).toString();
	}

	// the order with the car's keys and the phone of the other side
	static JSONObject orderJson(StubServer s, JSONObject order, boolean forRenter) {
		JSONObject o = StubServer.copy(order);
		JSONObject car = s.car(order.optString("cid"));
		JSONObject c = car == null ? new JSONObject() : s.carJson(car, "", 0, 0);
		for (String key : new String[] { "brand", "category", "license", "cover_list" }) {
			StubServer.put(o, key, c.optString(key));
		}
		StubServer.put(o, "price_day", c.optString("price"));
		JSONObject other = s.userById(order.optString(forRenter ? "owner_id" : "renter_id"));
		StubServer.put(o, "phone", other == null ? "" : other.optString("phone"));
		return o;
	}

	/* ---------- the trip ---------- */

	// GET oid: the hand-over photos of the order, slots "1s".."13s" ("" when none)
	static String carImage(StubServer s, Request r) {
		String oid = r.param("oid");
		if (s.order(oid) == null) {
			return StubServer.err("订单不存在");
		}
		JSONObject image = new JSONObject();
		for (int i = 1; i <= 13; i++) {
			StubServer.put(image, i + "s", "");
		}
		synchronized (s.uploadQueries) {
			for (Map.Entry<String, Map<String, String>> e : s.uploadQueries.entrySet()) {
				Map<String, String> q = e.getValue();
				int slot = (int) StubServer.num(q.get("orderby"));
				if ("10".equals(q.get("type")) && oid.equals(q.get("oid")) && slot >= 1 && slot <= 13) {
					StubServer.put(image, slot + "s", s.imageUrl(e.getKey()));
				}
			}
		}
		return StubServer.obj("image", image).toString();
	}

	// POST oid: the renter has the car (step 0 to 1)
	static String fetch(StubServer s, Request r) {
		JSONObject order = s.order(r.param("oid"));
		if (order == null || order.optInt("step") != 0) {
			return StubServer.err("订单当前不能取车");
		}
		StubServer.put(order, "fetch_time", s.now());
		StubServer.put(order, "step", 1);
		return StubServer.ok();
	}

	// POST oid, type: 1 the renter asks to return (step 1 to 2), 2 the owner has the car back (2 to 3)
	static String returnCar(StubServer s, Request r) {
		JSONObject order = s.order(r.param("oid"));
		int type = r.intParam("type", 0);
		if (order == null || (type != 1 && type != 2)) {
			return StubServer.err("订单不存在");
		}
		if (order.optInt("step") != type) {
			return StubServer.err(type == 1 ? "订单当前不能申请还车" : "约客尚未申请还车");
		}
		StubServer.put(order, type == 1 ? "renter_back" : "owner_get", s.now());
		StubServer.put(order, "step", type + 1);
		return StubServer.ok();
	}

	// GET oid, is_renter (1 renter, 0 owner): the planned and real times, the rent, the fees for
	// returning late (each hour at the hour price, insurance for each day begun) and the car's place
	static String returnInfo(StubServer s, Request r) {
		JSONObject order = s.order(r.param("oid"));
		if (order == null || order.optInt("step") < 1) {
			return StubServer.err("尚未取车");
		}
		JSONObject car = s.car(order.optString("cid"));
		long back = order.has("owner_get") ? order.optLong("owner_get") : s.now();
		long late = Math.max(0, back - order.optLong("end_time"));
		long hours = (late + 3599) / 3600;
		long penalty = hours * (long) hourPrice(car);
		JSONObject other = s.userById(order.optString(r.intParam("is_renter", 1) == 1 ? "owner_id" : "renter_id"));
		JSONObject o = new JSONObject();
		StubServer.put(o, "oid", order.optString("oid"));
		StubServer.put(o, "start_time", order.optLong("start_time"));
		StubServer.put(o, "end_time", order.optLong("end_time"));
		StubServer.put(o, "rent_fee", Math.round(order.optDouble("rent_fee")));
		StubServer.put(o, "over_penalty", String.valueOf(penalty));
		StubServer.put(o, "over_insurance_fee", String.valueOf((long) insurance(late)));
		StubServer.put(o, "fetch_time", order.optString("fetch_time"));
		StubServer.put(o, "current_time", String.valueOf(s.now()));
		StubServer.put(o, "current_lat", car.optDouble("lati"));
		StubServer.put(o, "current_long", car.optDouble("long"));
		StubServer.put(o, "phone", other == null ? "" : other.optString("phone"));
		StubServer.put(o, "renter_back", order.optString("renter_back"));
		StubServer.put(o, "owner_get", order.optString("owner_get"));
		return o.toString();
	}

	// POST oid, from, to, type (1 renter to owner, 2 owner to renter), evaluation, grade: once for
	// each side after the return; the first moves the order to step 4, the second to 5
	static String evaluate(StubServer s, Request r) {
		JSONObject order = s.order(r.param("oid"));
		int type = r.intParam("type", 0);
		if (order == null || (type != 1 && type != 2)) {
			return StubServer.err("订单不存在");
		}
		String from = order.optString(type == 1 ? "renter_id" : "owner_id");
		String to = order.optString(type == 1 ? "owner_id" : "renter_id");
		if (!from.equals(r.param("from")) || !to.equals(r.param("to"))) {
			return StubServer.err("评价对象有误");
		}
		int step = order.optInt("step");
		if (step != 3 && step != 4) {
			return StubServer.err("尚未还车，不能评价");
		}
		for (JSONObject e : s.findAll("evaluations", "oid", order.optString("oid"))) {
			if (e.optInt("type") == type) {
				return StubServer.err("已评价过此订单");
			}
		}
		int grade = r.intParam("grade", 0);
		if (!r.has("evaluation") || grade < 1 || grade > 5) {
			return StubServer.err("请填写评价和星级");
		}
		JSONObject e = new JSONObject();
		StubServer.put(e, "id", s.nextId("evaluations", "id"));
		StubServer.put(e, "oid", order.optString("oid"));
		StubServer.put(e, "from_uid", from);
		StubServer.put(e, "to_uid", to);
		StubServer.put(e, "cid", order.optString("cid"));
		StubServer.put(e, "type", type);
		StubServer.put(e, "grade", grade);
		StubServer.put(e, "evaluation", r.param("evaluation"));
		StubServer.put(e, "add_time", s.now());
		s.add("evaluations", e);
		if (step == 3) {
			StubServer.put(order, "owner_first_evaluted", type == 2 ? 1 : 0);
		}
		StubServer.put(order, "step", step + 1);
		return StubServer.ok();
	}

	/* ---------- renter verification, coupons ---------- */

	// POST uid, img_idcard, img_drivelicense, img_credit: pictures the user uploaded (types 6, 7,
	// 8); the user becomes a verified renter
	static String authentication(StubServer s, Request r) {
		JSONObject u = s.userById(r.param("uid"));
		if (u == null) {
			return StubServer.err("用户不存在");
		}
		String[] keys = { "img_idcard", "img_drivelicense", "img_credit" };
		for (int i = 0; i < keys.length; i++) {
			String url = r.param(keys[i]);
			String name = url.replaceAll(".*/img/([^./]+)\\.png$", "$1");
			Map<String, String> q = s.uploadQueries.get(name);
			if (!url.startsWith(s.url()) || q == null || !String.valueOf(6 + i).equals(q.get("type"))
					|| !u.optString("uid").equals(q.get("uid"))) {
				return StubServer.err("请上传证件照片");
			}
			StubServer.put(u, keys[i], url);
		}
		StubServer.put(u, "flag_renter", 1);
		return StubServer.ok();
	}
}
