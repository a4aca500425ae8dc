// Stand-in for the backend's rental request paths: a renter's ask (to one car or to the city), the count of owners who agreed, the cancel.
package server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import server.StubServer.Request;

class BroadcastPaths {

	static void register(final StubServer s) {
		s.route("/order/initiate", r -> initiate(s, r));
		s.route("/order/getresponsenum", r -> responseNum(s, r));
		s.route("/order/requestcancel", r -> cancel(s, r));
	}

	// POST uid, long, lat, stime, etime and cid with owner_id (an ask for one car) or cityid (a
	// broadcast to every usable car of the city free in the span, but the renter's own): a
	// request and one broadcast for each car asked, waiting for its owner
	static String initiate(StubServer s, Request r) {
		String uid = r.param("uid");
		JSONObject renter = s.userById(uid);
		if (renter == null) {
			return StubServer.err("请先登录");
		}
		if (renter.optInt("flag_renter") != 1) {
			return StubServer.err("请先完成约客认证");
		}
		long stime = r.longParam("stime", 0);
		long etime = r.longParam("etime", 0);
		if (stime <= 0 || etime <= stime) {
			return StubServer.err("请选择正确的租车时间");
		}
		List<JSONObject> cars = new ArrayList<JSONObject>();
		String cityid;
		if (r.has("cid")) {
			JSONObject car = s.car(r.param("cid"));
			if (car == null || car.optInt("status") != 1) {
				return StubServer.err("车辆不存在");
			}
			if (!car.optString("uid").equals(r.param("owner_id"))) {
				return StubServer.err("车主信息有误");
			}
			if (car.optString("uid").equals(uid)) {
				return StubServer.err("不能租用自己的车辆");
			}
			cars.add(car);
			cityid = car.optString("cityid");
		} else {
			cityid = r.param("cityid");
			for (JSONObject car : s.findAll("cars", "cityid", cityid)) {
				if (car.optInt("status") == 1 && !car.optString("uid").equals(uid)
						&& CarPaths.free(s, car, stime, etime)) {
					cars.add(car);
				}
			}
			if (cars.isEmpty()) {
				return StubServer.err("该时段暂无可租车辆");
			}
		}
		JSONObject req = new JSONObject();
		String requestId = s.nextId("requests", "request_id");
		StubServer.put(req, "request_id", requestId);
		StubServer.put(req, "uid", uid);
		StubServer.put(req, "cid", r.param("cid"));
		StubServer.put(req, "cityid", cityid);
		StubServer.put(req, "long", r.doubleParam("long", 0));
		StubServer.put(req, "lat", r.doubleParam("lat", 0));
		StubServer.put(req, "stime", stime);
		StubServer.put(req, "etime", etime);
		StubServer.put(req, "status", 0);
		StubServer.put(req, "add_time", s.now());
		s.add("requests", req);
		for (JSONObject car : cars) {
			JSONObject b = new JSONObject();
			StubServer.put(b, "id", s.nextId("broadcasts", "id"));
			StubServer.put(b, "request_id", requestId);
			StubServer.put(b, "cid", car.optString("cid"));
			StubServer.put(b, "owner_id", car.optString("uid"));
			StubServer.put(b, "response", 0);
			StubServer.put(b, "oid", "");
			StubServer.put(b, "add_time", s.now());
			s.add("broadcasts", b);
		}
		JSONObject o = StubServer.succ();
		StubServer.put(o, "request_id", requestId);
		return o.toString();
	}

	// GET uid, request_id: {"result": how many owners agreed to the renter's open request}
	static String responseNum(StubServer s, Request r) {
		JSONObject req = s.find("requests", "request_id", r.param("request_id"));
		if (req == null || !req.optString("uid").equals(r.param("uid"))) {
			return StubServer.err("约车请求不存在");
		}
		int agreed = 0;
		for (JSONObject b : s.findAll("broadcasts", "request_id", req.optString("request_id"))) {
			if (b.optInt("response") == 1) {
				agreed++;
			}
		}
		return StubServer.obj("result", req.optInt("status") == 0 ? agreed : 0).toString();
	}

	// POST requestid: the request is closed, its waiting broadcasts with it
	static String cancel(StubServer s, Request r) {
		JSONObject req = s.find("requests", "request_id", r.param("requestid"));
		if (req == null) {
			return StubServer.err("约车请求不存在");
		}
		if (req.optInt("status") != 0) {
			return StubServer.err("约车请求已取消");
		}
		StubServer.put(req, "status", 1);
		return StubServer.obj("status", "success").toString();
	}
}
