// Stand-in for the backend's start-up and account paths: login, user info, update check, home banners, badge counts.
package server;

import org.json.JSONObject;

import server.StubServer.Request;

class UserPaths {

	static void register(final StubServer s) {
		s.route("/user/login", r -> login(s, r));
		s.route("/user/info", r -> info(s, r));
		s.route("/user/upgrade", r -> upgrade(s, r));
		s.route("/app/index", r -> index(s, r));
		s.route("/user/hint", r -> hint(s, r));
	}

	// POST phone, password: the user, or an errormsg
	static String login(StubServer s, Request r) {
		if (!r.has("phone") || !r.has("password")) {
			return StubServer.err("请输入手机号和密码");
		}
		JSONObject u = s.user(r.param("phone"));
		if (u == null) {
			return StubServer.err("该手机号未注册");
		}
		if (!u.optString("password").equals(r.param("password"))) {
			return StubServer.err("密码错误");
		}
		StubServer.put(u, "last_login_time", s.now());
		return s.userJson(u).toString();
	}

	// GET uid [from=order]: the user with the renter keys as well
	static String info(StubServer s, Request r) {
		JSONObject u = s.userById(r.param("uid"));
		if (u == null) {
			return StubServer.err("用户不存在");
		}
		return s.userJson(u).toString();
	}

	// GET platform: the newest version of that platform
	static String upgrade(StubServer s, Request r) {
		JSONObject newest = null;
		for (JSONObject v : s.findAll("versions", "platform", r.param("platform"))) {
			if (newest == null || compareVersions(v.optString("version"), newest.optString("version")) > 0) {
				newest = v;
			}
		}
		if (newest == null) {
			return StubServer.err("没有版本信息");
		}
		return newest.toString();
	}

	// GET: the home banners
	static String index(StubServer s, Request r) {
		return StubServer.obj("list", s.list("banners")).toString();
	}

	// GET uid: unread messages, agreed asks of the renter, waiting asks for the owner's cars, balance
	static String hint(StubServer s, Request r) {
		String uid = r.param("uid");
		JSONObject u = s.userById(uid);
		if (u == null) {
			return StubServer.err("用户不存在");
		}
		int message = 0;
		for (JSONObject m : s.findAll("messages", "uid", uid)) {
			if (!m.optString("readed").equals("1")) {
				message++;
			}
		}
		int agreed = 0;
		int requested = 0;
		for (JSONObject b : s.items("broadcasts")) {
			if (!s.requestOpen(b) || b.optString("oid").length() > 0) {
				continue;
			}
			JSONObject req = s.find("requests", "request_id", b.optString("request_id"));
			if (b.optInt("response") == 1 && req.optString("uid").equals(uid)) {
				agreed++;
			}
			if (b.optInt("response") == 0 && b.optString("owner_id").equals(uid)) {
				requested++;
			}
		}
		JSONObject o = new JSONObject();
		StubServer.put(o, "message", message);
		StubServer.put(o, "agreed_request_num", agreed);
		StubServer.put(o, "car_requested_num", requested);
		StubServer.put(o, "balance", (int) StubServer.num(u.optString("balance")));
		return o.toString();
	}

	// "1.10" is newer than "1.9"
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? (int) StubServer.num(x[i]) : 0;
			int q = i < y.length ? (int) StubServer.num(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}
}
