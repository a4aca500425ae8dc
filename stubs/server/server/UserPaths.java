// Stand-in for the backend's start-up and account paths: login, register, password reset, logout, user info, feedback, reviews, update check and download, home banners, discover page, badge counts.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer.Request;

class UserPaths {

	static void register(final StubServer s) {
		s.route("/user/login", r -> login(s, r));
		s.route("/user/info", r -> info(s, r));
		s.route("/user/upgrade", r -> upgrade(s, r));
		s.route("/app/index", r -> index(s, r));
		s.route("/user/hint", r -> hint(s, r));
		s.route("/user/getverify", r -> getverify(s, r));
		s.route("/user/register", r -> register(s, r));
		s.route("/user/resetpassverify", r -> resetpassverify(s, r));
		s.route("/user/resetpass", r -> resetpass(s, r));
		s.route("/user/logout", r -> logout(s, r));
		s.route("/user/feedback", r -> feedback(s, r));
		s.route("/order/evaluationlist", r -> evaluationlist(s, r));
		s.route("/app/download", r -> download(s, r));
		s.route("/app/discover", r -> discover(s, r));
	}

	static final Random RANDOM = new Random();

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
		StubServer.put(u, "online", 1);
		avatar(s, u);
		return s.userJson(u).toString();
	}

	// GET uid [from=order]: the user with the renter keys as well
	static String info(StubServer s, Request r) {
		JSONObject u = s.userById(r.param("uid"));
		if (u == null) {
			return StubServer.err("用户不存在");
		}
		avatar(s, u);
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

	// the newest avatar the user uploaded (Imghost/upload/image?type=1&uid=) becomes the user's avator_big
	static void avatar(StubServer s, JSONObject u) {
		String name = null;
		synchronized (s.uploadQueries) {
			for (Map.Entry<String, Map<String, String>> e : s.uploadQueries.entrySet()) {
				if ("1".equals(e.getValue().get("type")) && u.optString("uid").equals(e.getValue().get("uid"))) {
					name = e.getKey();
				}
			}
		}
		if (name != null) {
			StubServer.put(u, "avator_big", s.imageUrl(name));
		}
	}

	// GET phone, type (1 register, 2 reset password): issues a new 4-digit code for the phone (sent by SMS)
	static String getverify(StubServer s, Request r) {
		String phone = r.param("phone");
		if (!phone.matches("1\\d{10}")) {
			return StubServer.err("手机号格式错误");
		}
		String type = r.param("type").equals("2") ? "2" : "1";
		if (type.equals("1") && s.user(phone) != null) {
			return StubServer.err("该手机号已注册");
		}
		if (type.equals("2") && s.user(phone) == null) {
			return StubServer.err("该手机号未注册");
		}
		JSONObject v = verify(s, phone, type);
		if (v == null) {
			v = s.add("verifies", StubServer.obj("phone", phone));
			StubServer.put(v, "type", type);
		}
		StubServer.put(v, "code", String.format("%04d", RANDOM.nextInt(10000)));
		StubServer.put(v, "add_time", s.now());
		return StubServer.ok();
	}

	// the code issued to the phone for the type, or null
	static JSONObject verify(StubServer s, String phone, String type) {
		for (JSONObject v : s.findAll("verifies", "phone", phone)) {
			if (v.optString("type").equals(type)) {
				return v;
			}
		}
		return null;
	}

	static boolean codeMatches(StubServer s, Request r, String type) {
		JSONObject v = verify(s, r.param("phone"), type);
		return v != null && v.optString("code").equals(r.param("verify"));
	}

	// POST phone, verify, password, inv_code: a new user; the code is used up
	static String register(StubServer s, Request r) {
		String phone = r.param("phone");
		if (!codeMatches(s, r, "1")) {
			return StubServer.err("验证码错误");
		}
		if (s.user(phone) != null) {
			return StubServer.err("该手机号已注册");
		}
		if (r.param("password").length() < 6) {
			return StubServer.err("密码至少6位");
		}
		JSONObject inviter = r.has("inv_code") ? s.find("users", "code", r.param("inv_code")) : null;
		if (r.has("inv_code") && inviter == null) {
			return StubServer.err("邀请码无效");
		}
		String uid = s.nextId("users", "uid");
		JSONObject u = StubServer.obj("uid", uid);
		StubServer.put(u, "phone", phone);
		StubServer.put(u, "password", r.param("password"));
		for (String key : new String[] { "name", "fullname", "company", "age", "idcard", "driving_age" }) {
			StubServer.put(u, key, "");
		}
		StubServer.put(u, "code", "DX" + String.format("%04d", Integer.parseInt(uid)));
		StubServer.put(u, "inv_code", inviter == null ? "" : inviter.optString("code"));
		for (String key : new String[] { "flag_owner", "flag_renter", "status", "gender", "online", "score", "last_login_time" }) {
			StubServer.put(u, key, 0);
		}
		StubServer.put(u, "avator_big", s.imageUrl("avatar" + uid));
		StubServer.put(u, "add_time", s.now());
		StubServer.put(u, "balance", "0.00");
		StubServer.put(u, "frozen", "0.00");
		s.add("users", u);
		s.remove("verifies", verify(s, phone, "1"));
		return StubServer.ok();
	}

	// POST phone, verify: whether the reset code is right
	static String resetpassverify(StubServer s, Request r) {
		return codeMatches(s, r, "2") ? StubServer.ok() : StubServer.err("验证码错误");
	}

	// POST phone, verify, password: the new password; the code is used up
	static String resetpass(StubServer s, Request r) {
		if (!codeMatches(s, r, "2")) {
			return StubServer.err("验证码错误");
		}
		if (r.param("password").length() < 6) {
			return StubServer.err("密码至少6位");
		}
		StubServer.put(s.user(r.param("phone")), "password", r.param("password"));
		s.remove("verifies", verify(s, r.param("phone"), "2"));
		return StubServer.ok();
	}

	// POST uid: the user goes offline
	static String logout(StubServer s, Request r) {
		JSONObject u = s.userById(r.param("uid"));
		if (u == null) {
			return StubServer.err("用户不存在");
		}
		StubServer.put(u, "online", 0);
		return StubServer.ok();
	}

	// POST uid, content: the feedback is kept
	static String feedback(StubServer s, Request r) {
		if (!r.has("content")) {
			return StubServer.err("请输入您的意见或建议");
		}
		JSONObject f = StubServer.obj("id", s.nextId("feedbacks", "id"));
		StubServer.put(f, "uid", r.param("uid"));
		StubServer.put(f, "content", r.param("content"));
		StubServer.put(f, "add_time", s.now());
		s.add("feedbacks", f);
		return StubServer.ok();
	}

	// GET uid, type (1 from renters, 2 from owners, 3 written by the user) [oid] [page]: the reviews, each with the other
	// user (the writer, or for 3 the one reviewed), the order's end and the car
	static String evaluationlist(StubServer s, Request r) {
		String uid = r.param("uid");
		int type = r.intParam("type", 0);
		List<JSONObject> out = new ArrayList<JSONObject>();
		List<JSONObject> all = s.items("evaluations");
		for (int i = all.size() - 1; i >= 0; i--) {
			JSONObject e = all.get(i);
			boolean mine = type == 3 ? e.optString("from_uid").equals(uid)
					: e.optInt("type") == type && e.optString("to_uid").equals(uid);
			if (!mine || (r.has("oid") && !e.optString("oid").equals(r.param("oid")))) {
				continue;
			}
			JSONObject other = s.userById(e.optString(type == 3 ? "to_uid" : "from_uid"));
			other = other == null ? new JSONObject() : other;
			JSONObject order = s.order(e.optString("oid"));
			JSONObject car = s.car(e.optString("cid"));
			car = car == null ? new JSONObject() : car;
			JSONObject o = StubServer.copy(e);
			StubServer.put(o, "uid", other.optString("uid"));
			StubServer.put(o, "name", other.optString("name"));
			StubServer.put(o, "gender", other.optInt("gender"));
			StubServer.put(o, "online", other.optInt("online"));
			StubServer.put(o, "avator_big", other.optString("avator_big"));
			StubServer.put(o, "order_end", order == null ? 0L : order.optLong("end_time"));
			StubServer.put(o, "brand", car.optString("brand"));
			StubServer.put(o, "category", car.optString("category"));
			StubServer.put(o, "license", car.optString("license"));
			out.add(o);
		}
		return StubServer.page(r, out).toString();
	}

	// GET platform, version: the package of that version (its size bytes, default 200 KB)
	static String download(StubServer s, Request r) {
		for (JSONObject v : s.findAll("versions", "platform", r.param("platform"))) {
			if (v.optString("version").equals(r.param("version"))) {
				String line = "dalrinex " + r.param("platform") + " " + r.param("version") + "\n";
				StringBuilder b = new StringBuilder();
				int size = v.optInt("size", 200 * 1024);
				while (b.length() < size) {
					b.append(line);
				}
				return b.substring(0, size);
			}
		}
		return StubServer.err("没有这个版本");
	}

	// GET uid: the discover page, the banners with a share link each (the page calls the app's "mutual" bridge)
	static String discover(StubServer s, Request r) {
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>发现</title></head><body>");
		JSONArray banners = s.list("banners");
		for (int i = 0; i < banners.length(); i++) {
			JSONObject o = banners.optJSONObject(i);
			String link = o.optString("link") + "&uid=" + r.param("uid");
			b.append("<p><a href=\"").append(link).append("\"><img src=\"").append(o.optString("img")).append("\"/>")
					.append(o.optString("title")).append("</a> <a href=\"javascript:mutual.callLocalShare('")
					.append(link).append("','").append(o.optString("title")).append("','").append(o.optString("title"))
					.append("','").append(o.optString("img")).append("')\">分享</a></p>");
		}
		return b.append("</body></html>").toString();
	}
}
