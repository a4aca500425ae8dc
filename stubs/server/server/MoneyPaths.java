// Stand-in for the backend's money and reward paths: wallet, bank cards, withdrawals and records; coupons, score, invitations; messages; favourites listing.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import server.StubServer.Request;

/**
 * Items of the sections used here (ids are strings, times epoch seconds):
 * <ul>
 * <li>banks: id (int), bank.</li>
 * <li>cards: id, uid, bankid, card, name, default (1 the default card), add_time.</li>
 * <li>withdrawals: id, uid, cardid, channel (1 bank card), withdrawal, balance (after it), title
 * (the bank), type, status, add_time.</li>
 * <li>transactions: id, uid, type, money (signed), balance (after it), description, add_time.</li>
 * <li>coupons (on offer when status is 1): id, title, description, number (left), face_value,
 * amount (score it costs), convertible_times (a user's limit), status, type, add_time,
 * convertible_start, convertible_end, usable_time (days), usable_start, usable_end, image,
 * image_small, image_big, where, how, notice, codes ([{code, uid ("" while unused), use_time}]).</li>
 * <li>user_coupons: id, uid, coupon_id, get_type (1 score, 2 code, 3 gift), add_time, usable_start,
 * usable_end, status (1 current, 0 used or past).</li>
 * <li>scores: uid, score (signed), description, type (1 earned, 2 spent), channel (1 order, 2
 * coupon, 3 invitation, 4 sign-up), add_time.</li>
 * </ul>
 * Invited friends are the users whose inv_code is the user's code.
 */
class MoneyPaths {

	static void register(final StubServer s) {
		s.route("/user/finance", r -> finance(s, r));
		s.route("/user/banklist", r -> banklist(s, r));
		s.route("/user/bindbank", r -> bindbank(s, r));
		s.route("/user/userbanklist", r -> userbanklist(s, r));
		s.route("/user/defaultbank", r -> defaultbank(s, r));
		s.route("/user/unbindtbank", r -> unbindbank(s, r));
		s.route("/user/dowithdrawal", r -> dowithdrawal(s, r));
		s.route("/user/withdrawal", r -> withdrawal(s, r));
		s.route("/user/transaction", r -> transaction(s, r));
		s.route("/user/balance", r -> balance(s, r));
		s.route("/user/usercoupon", r -> usercoupon(s, r));
		s.route("/user/usecouponcode", r -> usecouponcode(s, r));
		s.route("/user/couponinfo", r -> couponinfo(s, r));
		s.route("/user/exchangecoupon", r -> exchangecoupon(s, r));
		s.route("/user/coupon", r -> coupon(s, r));
		s.route("/user/score", r -> score(s, r));
		s.route("/user/invite", r -> invite(s, r));
		s.route("/user/message", r -> message(s, r));
		s.route("/user/messagereaded", r -> messagereaded(s, r));
		s.route("/user/messagedel", r -> messagedel(s, r));
		s.route("/user/favorite", r -> favorite(s, r));
	}

	/* ---------- wallet ---------- */

	// GET uid: balance, frozen, their sum, and the default card
	static String finance(StubServer s, Request r) {
		JSONObject u = s.userById(r.param("uid"));
		if (u == null) {
			return StubServer.err("用户不存在");
		}
		JSONObject card = defaultCard(s, u.optString("uid"));
		JSONObject o = new JSONObject();
		StubServer.put(o, "balance", u.optString("balance"));
		StubServer.put(o, "frozen", u.optString("frozen"));
		StubServer.put(o, "allbalance", StubServer.allbalance(u));
		StubServer.put(o, "account_name", u.optString("fullname"));
		StubServer.put(o, "bankname", card == null ? "" : bankName(s, card));
		StubServer.put(o, "card", card == null ? "" : card.optString("card"));
		return o.toString();
	}

	// GET: the banks a card can be bound to
	static String banklist(StubServer s, Request r) {
		return StubServer.obj("list", s.list("banks")).toString();
	}

	// POST uid, bankid, name, card: binds the card; the user's first card becomes the default
	static String bindbank(StubServer s, Request r) {
		String uid = r.param("uid");
		JSONObject u = s.userById(uid);
		if (u == null) {
			return StubServer.err("用户不存在");
		}
		JSONObject bank = s.find("banks", "id", r.param("bankid"));
		if (bank == null) {
			return StubServer.err("请选择所属银行");
		}
		String number = r.param("card");
		if (!number.matches("\\d{16,19}")) {
			return StubServer.err("请输入正确的银行卡号");
		}
		if (!r.has("name")) {
			return StubServer.err("请先完成实名认证");
		}
		for (JSONObject c : s.findAll("cards", "uid", uid)) {
			if (c.optString("card").equals(number)) {
				return StubServer.err("该银行卡已绑定");
			}
		}
		JSONObject c = new JSONObject();
		StubServer.put(c, "id", s.nextId("cards", "id"));
		StubServer.put(c, "uid", uid);
		StubServer.put(c, "bankid", bank.optInt("id"));
		StubServer.put(c, "card", number);
		StubServer.put(c, "name", r.param("name"));
		StubServer.put(c, "default", s.findAll("cards", "uid", uid).isEmpty() ? 1 : 0);
		StubServer.put(c, "add_time", s.now());
		s.add("cards", c);
		return StubServer.ok();
	}

	// GET uid: the user's cards
	static String userbanklist(StubServer s, Request r) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : s.findAll("cards", "uid", r.param("uid"))) {
			JSONObject o = new JSONObject();
			StubServer.put(o, "id", c.optString("id"));
			StubServer.put(o, "default", c.optInt("default"));
			StubServer.put(o, "add_time", c.optLong("add_time"));
			StubServer.put(o, "bankname", bankName(s, c));
			StubServer.put(o, "card", c.optString("card"));
			out.add(o);
		}
		return StubServer.page(r, out).toString();
	}

	// POST uid, userbankid: that card becomes the user's only default
	static String defaultbank(StubServer s, Request r) {
		JSONObject card = userCard(s, r);
		if (card == null) {
			return StubServer.err("银行卡不存在");
		}
		for (JSONObject c : s.findAll("cards", "uid", r.param("uid"))) {
			StubServer.put(c, "default", c == card ? 1 : 0);
		}
		return StubServer.ok();
	}

	// POST uid, userbankid, password: removes the card
	static String unbindbank(StubServer s, Request r) {
		JSONObject u = s.userById(r.param("uid"));
		JSONObject card = userCard(s, r);
		if (u == null || card == null) {
			return StubServer.err("银行卡不存在");
		}
		if (!u.optString("password").equals(r.param("password"))) {
			return StubServer.err("密码错误");
		}
		s.remove("cards", card);
		return StubServer.ok();
	}

	// POST uid, money, userbankid, password: takes money off the balance to the card
	static String dowithdrawal(StubServer s, Request r) {
		JSONObject u = s.userById(r.param("uid"));
		JSONObject card = userCard(s, r);
		if (u == null || card == null) {
			return StubServer.err("请先选择提现银行卡");
		}
		if (!u.optString("password").equals(r.param("password"))) {
			return StubServer.err("提现密码错误");
		}
		double money = r.doubleParam("money", 0);
		double balance = StubServer.num(u.optString("balance"));
		if (money <= 0) {
			return StubServer.err("请输入提现金额");
		}
		if (money > balance) {
			return StubServer.err("提现金额超出可提现余额");
		}
		String left = StubServer.money(balance - money);
		StubServer.put(u, "balance", left);
		String uid = u.optString("uid");
		JSONObject w = new JSONObject();
		StubServer.put(w, "id", s.nextId("withdrawals", "id"));
		StubServer.put(w, "uid", uid);
		StubServer.put(w, "cardid", card.optString("id"));
		StubServer.put(w, "channel", "1");
		StubServer.put(w, "withdrawal", StubServer.money(money));
		StubServer.put(w, "balance", left);
		StubServer.put(w, "title", bankName(s, card) + " " + tail(card.optString("card")));
		StubServer.put(w, "type", "银行卡");
		StubServer.put(w, "status", "处理中");
		StubServer.put(w, "add_time", s.now());
		s.add("withdrawals", w);
		JSONObject t = new JSONObject();
		StubServer.put(t, "id", s.nextId("transactions", "id"));
		StubServer.put(t, "uid", uid);
		StubServer.put(t, "type", "提现");
		StubServer.put(t, "money", "-" + StubServer.money(money));
		StubServer.put(t, "balance", left);
		StubServer.put(t, "description", "提现到" + bankName(s, card) + " " + tail(card.optString("card")));
		StubServer.put(t, "add_time", s.now());
		s.add("transactions", t);
		return StubServer.ok();
	}

	// GET uid [page]: the user's withdrawals, newest first
	static String withdrawal(StubServer s, Request r) {
		return StubServer.page(r, newest(s.findAll("withdrawals", "uid", r.param("uid")))).toString();
	}

	// GET uid [page]: the user's transactions, newest first
	static String transaction(StubServer s, Request r) {
		return StubServer.page(r, newest(s.findAll("transactions", "uid", r.param("uid")))).toString();
	}

	// GET uid, channel 1..3: for each channel what was withdrawn through it and what can be
	static String balance(StubServer s, Request r) {
		JSONObject u = s.userById(r.param("uid"));
		if (u == null) {
			return StubServer.err("用户不存在");
		}
		JSONArray list = new JSONArray();
		for (int channel = 1; channel <= 3; channel++) {
			double payed = 0;
			for (JSONObject w : s.findAll("withdrawals", "uid", u.optString("uid"))) {
				if (w.optInt("channel") == channel) {
					payed += StubServer.num(w.optString("withdrawal"));
				}
			}
			JSONObject o = new JSONObject();
			StubServer.put(o, "channel", channel);
			StubServer.put(o, "payed", StubServer.money(payed));
			StubServer.put(o, "useable", u.optString("balance"));
			list.put(o);
		}
		return StubServer.obj("list", list).toString();
	}

	/* ---------- coupons and score ---------- */

	// GET uid, forpay=1 (the coupons usable now) or status (1 current, 0 past) [page]: the user's
	// coupons with the coupon's keys
	static String usercoupon(StubServer s, Request r) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject uc : newest(s.findAll("user_coupons", "uid", r.param("uid")))) {
			JSONObject c = heldCoupon(s, uc);
			if (c != null && (r.has("forpay") ? usable(s, c) : c.optString("status").equals(r.param("status")))) {
				out.add(c);
			}
		}
		return StubServer.page(r, out).toString();
	}

	// a held coupon, with its own dates and the coupon's keys, or null when the coupon is unknown
	static JSONObject heldCoupon(StubServer s, JSONObject uc) {
		JSONObject c = s.find("coupons", "id", uc.optString("coupon_id"));
		if (c == null) {
			return null;
		}
		JSONObject o = StubServer.copy(uc);
		for (String key : new String[] { "title", "description", "image_big" }) {
			StubServer.put(o, key, c.optString(key));
		}
		StubServer.put(o, "face_value", c.optInt("face_value"));
		StubServer.put(o, "type", c.optInt("type"));
		StubServer.put(o, "usable_str", "有效期至" + day(uc.optLong("usable_end")));
		return o;
	}

	// a current held coupon within its dates
	static boolean usable(StubServer s, JSONObject c) {
		return c.optInt("status") == 1 && c.optLong("usable_start") <= s.now() && s.now() <= c.optLong("usable_end");
	}

	// POST uid, coupon_code: a good unused code gives the user its coupon
	static String usecouponcode(StubServer s, Request r) {
		String uid = r.param("uid");
		if (s.userById(uid) == null) {
			return StubServer.err("用户不存在");
		}
		for (JSONObject c : s.items("coupons")) {
			JSONArray codes = c.optJSONArray("codes");
			for (int i = 0; codes != null && i < codes.length(); i++) {
				JSONObject code = codes.optJSONObject(i);
				if (code.optString("code").equalsIgnoreCase(r.param("coupon_code"))) {
					if (code.optString("uid").length() > 0) {
						return StubServer.err("兑换码已被使用");
					}
					StubServer.put(code, "uid", uid);
					StubServer.put(code, "use_time", s.now());
					give(s, uid, c, 2);
					return StubServer.put(StubServer.succ(), "msg", "兑换成功，您获得了" + c.optString("title")).toString();
				}
			}
		}
		return StubServer.err("兑换码无效");
	}

	// GET id: one coupon with every key the detail screen reads
	static String couponinfo(StubServer s, Request r) {
		JSONObject c = s.find("coupons", "id", r.param("id"));
		if (c == null) {
			return StubServer.err("优惠券不存在");
		}
		return couponJson(c).toString();
	}

	// POST uid, coupon: spends the coupon's score on it
	static String exchangecoupon(StubServer s, Request r) {
		String uid = r.param("uid");
		JSONObject u = s.userById(uid);
		JSONObject c = s.find("coupons", "id", r.param("coupon"));
		if (u == null || c == null || c.optInt("status") != 1) {
			return StubServer.err("优惠券不存在");
		}
		long now = s.now();
		if (now < c.optLong("convertible_start") || now > c.optLong("convertible_end")) {
			return StubServer.err("不在兑换时间内");
		}
		if (c.optInt("number") <= 0) {
			return StubServer.err("优惠券已兑完");
		}
		int taken = 0;
		for (JSONObject uc : s.findAll("user_coupons", "uid", uid)) {
			if (uc.optString("coupon_id").equals(c.optString("id")) && uc.optInt("get_type") == 1) {
				taken++;
			}
		}
		if (taken >= c.optInt("convertible_times")) {
			return StubServer.err("已达到兑换次数上限");
		}
		int amount = c.optInt("amount");
		if (u.optInt("score") < amount) {
			return StubServer.err("您的积分不足");
		}
		StubServer.put(u, "score", u.optInt("score") - amount);
		StubServer.put(c, "number", c.optInt("number") - 1);
		give(s, uid, c, 1);
		JSONObject sc = new JSONObject();
		StubServer.put(sc, "uid", uid);
		StubServer.put(sc, "score", -amount);
		StubServer.put(sc, "description", "兑换" + c.optString("title"));
		StubServer.put(sc, "type", 2);
		StubServer.put(sc, "channel", 2);
		StubServer.put(sc, "add_time", now);
		s.add("scores", sc);
		return StubServer.ok();
	}

	// GET uid [page]: the coupons on offer in the shop
	static String coupon(StubServer s, Request r) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : s.findAll("coupons", "status", "1")) {
			out.add(couponJson(c));
		}
		return StubServer.page(r, out).toString();
	}

	// GET uid [page]: the user's score history, newest first
	static String score(StubServer s, Request r) {
		return StubServer.page(r, newest(s.findAll("scores", "uid", r.param("uid")))).toString();
	}

	// GET uid: invite code, friends invited with it, score earned by inviting
	static String invite(StubServer s, Request r) {
		JSONObject u = s.userById(r.param("uid"));
		if (u == null) {
			return StubServer.err("用户不存在");
		}
		int rebate = 0;
		for (JSONObject sc : s.findAll("scores", "uid", u.optString("uid"))) {
			if (sc.optInt("channel") == 3) {
				rebate += sc.optInt("score");
			}
		}
		JSONObject o = new JSONObject();
		StubServer.put(o, "code", u.optString("code"));
		StubServer.put(o, "count", s.findAll("users", "inv_code", u.optString("code")).size());
		StubServer.put(o, "rebate", rebate);
		return o.toString();
	}

	/* ---------- messages ---------- */

	// GET uid [page]: the user's messages, newest first
	static String message(StubServer s, Request r) {
		return StubServer.page(r, newest(s.findAll("messages", "uid", r.param("uid")))).toString();
	}

	// POST uid, id: marks the message read
	static String messagereaded(StubServer s, Request r) {
		JSONObject m = userMessage(s, r);
		if (m == null) {
			return StubServer.err("消息不存在");
		}
		StubServer.put(m, "readed", "1");
		return StubServer.ok();
	}

	// POST uid, id: deletes the message
	static String messagedel(StubServer s, Request r) {
		JSONObject m = userMessage(s, r);
		if (m == null) {
			return StubServer.err("消息不存在");
		}
		s.remove("messages", m);
		return StubServer.ok();
	}

	/* ---------- favourites ---------- */

	// GET uid, long, lat [page]: the cars the user marked, newest first
	static String favorite(StubServer s, Request r) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject f : newest(s.findAll("favourites", "uid", r.param("uid")))) {
			JSONObject car = s.car(f.optString("cid"));
			if (car != null) {
				out.add(s.carJson(car, r));
			}
		}
		return StubServer.page(r, out).toString();
	}

	/* ---------- helpers ---------- */

	static JSONObject defaultCard(StubServer s, String uid) {
		for (JSONObject c : s.findAll("cards", "uid", uid)) {
			if (c.optInt("default") == 1) {
				return c;
			}
		}
		return null;
	}

	// the request's userbankid, if it is a card of the request's uid
	static JSONObject userCard(StubServer s, Request r) {
		JSONObject c = s.find("cards", "id", r.param("userbankid"));
		return c != null && c.optString("uid").equals(r.param("uid")) ? c : null;
	}

	static JSONObject userMessage(StubServer s, Request r) {
		JSONObject m = s.find("messages", "id", r.param("id"));
		return m != null && m.optString("uid").equals(r.param("uid")) ? m : null;
	}

	static String bankName(StubServer s, JSONObject card) {
		JSONObject bank = s.find("banks", "id", card.optString("bankid"));
		return bank == null ? "" : bank.optString("bank");
	}

	// "尾号3445"
	static String tail(String card) {
		return "尾号" + card.substring(Math.max(0, card.length() - 4));
	}

	static String day(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time * 1000));
	}

	// the items, newest (add_time) first
	static List<JSONObject> newest(List<JSONObject> items) {
		List<JSONObject> out = new ArrayList<JSONObject>(items);
		Collections.sort(out, (a, b) -> Long.compare(b.optLong("add_time"), a.optLong("add_time")));
		return out;
	}

	// the coupon with every key of the shop list and the detail screen, codes left out
	static JSONObject couponJson(JSONObject c) {
		JSONObject o = StubServer.copy(c);
		o.remove("codes");
		return o;
	}

	// a user_coupons row for the coupon, usable for its usable_time days from now
	static void give(StubServer s, String uid, JSONObject c, int getType) {
		long now = s.now();
		JSONObject uc = new JSONObject();
		StubServer.put(uc, "id", s.nextId("user_coupons", "id"));
		StubServer.put(uc, "uid", uid);
		StubServer.put(uc, "coupon_id", c.optString("id"));
		StubServer.put(uc, "get_type", getType);
		StubServer.put(uc, "add_time", now);
		StubServer.put(uc, "usable_start", now);
		StubServer.put(uc, "usable_end", Math.min(c.optLong("usable_end"), now + c.optInt("usable_time") * 86400L));
		StubServer.put(uc, "status", 1);
		s.add("user_coupons", uc);
	}
}
