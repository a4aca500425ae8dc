// Stand-in for the backend's car detail paths: a car's reviews, favourites (add, remove) and the fee of a span.
package server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import server.StubServer.Request;

class DetailPaths {

	static void register(final StubServer s) {
		s.route("/car/evaluationlist", r -> evaluations(s, r));
		s.route("/user/favoriteadd", r -> favouriteAdd(s, r));
		s.route("/user/favoritedel", r -> favouriteDel(s, r));
		s.route("/order/generatefee", r -> fee(s, r));
	}

	// GET cid [page]: the renters' reviews of the car, a page of them
	static String evaluations(StubServer s, Request r) {
		if (s.car(r.param("cid")) == null) {
			return StubServer.err("车辆不存在");
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject e : s.findAll("evaluations", "cid", r.param("cid"))) {
			if (e.optInt("type") == 1) {
				list.add(s.evaluationJson(e));
			}
		}
		return StubServer.page(r, list).toString();
	}

	// POST uid, cid: the car joins the user's favourites
	static String favouriteAdd(StubServer s, Request r) {
		String uid = r.param("uid");
		String cid = r.param("cid");
		if (s.userById(uid) == null) {
			return StubServer.err("请先登录");
		}
		if (s.car(cid) == null) {
			return StubServer.err("车辆不存在");
		}
		if (s.favourite(uid, cid)) {
			return StubServer.err("已经收藏过该车辆");
		}
		JSONObject f = new JSONObject();
		StubServer.put(f, "uid", uid);
		StubServer.put(f, "cid", cid);
		StubServer.put(f, "add_time", s.now());
		s.add("favourites", f);
		return StubServer.ok();
	}

	// POST uid, cid: the car leaves the user's favourites
	static String favouriteDel(StubServer s, Request r) {
		for (JSONObject f : s.findAll("favourites", "uid", r.param("uid"))) {
			if (f.optString("cid").equals(r.param("cid"))) {
				s.remove("favourites", f);
				return StubServer.ok();
			}
		}
		return StubServer.err("没有收藏该车辆");
	}

	// GET cid, start_time, end_time: the rent of the span, the day price for each whole day and the
	// hour price (the day price over 8 hours, rounded up) for the hours left, at most one day price
	static String fee(StubServer s, Request r) {
		JSONObject car = s.car(r.param("cid"));
		if (car == null) {
			return StubServer.err("车辆不存在");
		}
		long span = r.longParam("end_time", 0) - r.longParam("start_time", 0);
		if (r.longParam("start_time", 0) <= 0 || span <= 0) {
			return StubServer.err("还车时间需晚于取车时间");
		}
		JSONObject o = StubServer.succ();
		StubServer.put(o, "rent_fee", StubServer.money(OrderPaths.rent(car, span)));
		StubServer.put(o, "days", span / 86400);
		StubServer.put(o, "hours", (span % 86400 + 3599) / 3600);
		return o.toString();
	}
}
