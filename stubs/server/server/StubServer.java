// Stand-in for the app's backend (SysConfig.APIhost and Imghost): a small HTTP server on 127.0.0.1 that answers the app's paths from state kept in memory, seeded from stubs/server/seed.json.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Start it with {@link #start()}, point the app at it with {@link #pointApp()}.
 * <p>
 * Paths: each area of the app has its own class (UserPaths, CarPaths, OrderPaths, ...) with a
 * static register(StubServer) that calls {@link #route(String, Handler)} for its paths; start()
 * calls each register once. A handler gets the {@link Request} and returns the reply text.
 * <p>
 * State: every top-level section of seed.json is kept as it is, a JSONArray of JSONObjects (or
 * a JSONObject), and changed in place. "{host}" in seed.json becomes {@link #url()}.
 * Sections and their items (ids are strings, times are epoch seconds):
 * <ul>
 * <li>users: uid, phone, password, name, fullname, company, code, flag_owner, flag_renter,
 * avator_big, gender, add_time, last_login_time, online, score, balance, frozen (money as
 * text "0.00"), age, idcard, driving_age, status (shown as user_status on a car), inv_code
 * (the code of the user who invited them);
 * coupon_num, allbalance and order_amount are computed (see userJson).</li>
 * <li>cars: cid, uid (owner), cityid (city code, "010"), long, lati, position, price, gearbox
 * (1 manual, 2 auto), capacity, brand_id, category_id, brand, category (ids and names of the
 * app's local car database), license, license_date, displacement, miles, configuration,
 * usable, limit_of_num, description, car_engine, guide_price, tags, status (0 waiting for
 * review, 1 verified, 2/3 refused), authentication, from_owner, add_time, image and
 * image_original ({"1s".."8s"}); the rest is computed (see carJson).</li>
 * <li>requests: a renter's ask for a car: request_id, uid (renter), cid ("" for a broadcast
 * in a city), cityid, long, lat, stime, etime, status (0 open, 1 cancelled), add_time.</li>
 * <li>broadcasts: one a car asked by a request: id, request_id, cid, owner_id, response (0
 * waiting, 1 agreed, 2 refused), oid ("" until an order is made of it), add_time.</li>
 * <li>orders: oid, cid, renter_id, owner_id, broadcast_id, start_time, end_time, step (0..5 as
 * APPTools.getOrderStatusByIndex; -1 while not paid), fees, add_time.</li>
 * <li>evaluations: id, oid, from_uid, to_uid, cid, type (1 renter to owner, 2 owner to
 * renter), grade, evaluation, add_time.</li>
 * <li>messages: id, uid, message, add_time, readed ("0"/"1"), type.</li>
 * <li>favourites: uid, cid, add_time.</li>
 * <li>banners: title, img, link. versions: platform, version, force_update, download,
 * description.</li>
 * <li>coupons, user_coupons, scores, banks, cards, transactions, withdrawals, tracks, faults:
 * filled by the paths that use them.</li>
 * </ul>
 */
public class StubServer {

	public static final String SEED = "stubs/server/seed.json";
	public static final int PAGE_SIZE = 15;

	/** Answers one path: returns the reply text. */
	public interface Handler {
		String handle(Request r) throws Exception;
	}

	/** One request as the handlers see it. */
	public static class Request {
		public String method;
		public String path;
		public Map<String, String> query = new LinkedHashMap<String, String>();
		public Map<String, String> form = new LinkedHashMap<String, String>();
		// query and form together (form wins)
		public Map<String, String> params = new LinkedHashMap<String, String>();
		public byte[] body = new byte[0];
		// multipart part named "file" (or any part with a filename), else a raw non-form body
		public byte[] file;
		public String fileName;
		// set once the reply has been sent
		public volatile boolean answered;

		/** The parameter, trimmed, or "" when it is missing. */
		public String param(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}

		public boolean has(String name) {
			return param(name).length() > 0;
		}

		public int intParam(String name, int def) {
			try {
				return (int) Double.parseDouble(param(name));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public long longParam(String name, long def) {
			try {
				return (long) Double.parseDouble(param(name));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public double doubleParam(String name, double def) {
			try {
				return Double.parseDouble(param(name));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public String toString() {
			return method + " " + path + " " + params;
		}
	}

	// a 4x4 grey PNG, served for every image the server has no upload for
	static final byte[] PLACEHOLDER_PNG = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72,
			68, 82, 0, 0, 0, 4, 0, 0, 0, 4, 8, 2, 0, 0, 0, 38, -109, 9, 41, 0, 0, 0, 15, 73, 68, 65,
			84, 120, -38, 99, 56, -125, 4, 24, -120, -29, 0, 0, -30, -31, 38, 65, 116, 93, -37, 99, 0,
			0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	private HttpServer http;
	private LenientFront front;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();

	/** The whole state: the sections of seed.json, changed in place. */
	public JSONObject data;
	/** Uploaded images by name (served at /img/NAME.png) and the query each came with. */
	public final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	public final Map<String, Map<String, String>> uploadQueries = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
	/** Every request served, in order. */
	public final List<Request> calls = Collections.synchronizedList(new ArrayList<Request>());

	/** Binds 127.0.0.1 on a free port, loads the seed and serves. */
	public static StubServer start() {
		StubServer s = new StubServer();
		try {
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			s.front = new LenientFront(s.http.getAddress().getPort());
			String text = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
			s.data = new JSONObject(text.replace("{host}", s.url()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (JSONException e) {
			throw new RuntimeException(SEED + ": " + e.getMessage(), e);
		}
		s.route("/upload/image", s::upload);
		UserPaths.register(s);
		OwnerPaths.register(s);
		DetailPaths.register(s);
		OrderPaths.register(s);
		MoneyPaths.register(s);
		CarPaths.register(s);
		BroadcastPaths.register(s);
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + front.port();
	}

	public void stop() {
		http.stop(0);
		front.close();
	}

	/** Points the app's settings at this server. */
	public void pointApp() {
		constants.SysConfig.APIhost = url();
		constants.SysConfig.Imghost = url();
		constants.SysConfig.discover = url() + "/app/discover";
		constants.SysConfig.TNhost = url();
	}

	/** Answers the path with h from now on; gives back the handler it had. */
	public Handler route(String path, Handler h) {
		return routes.put(path, h);
	}

	/* ---------- replies ---------- */

	public static String ok() {
		return succ().toString();
	}

	/** {"status":"succ"}, to add keys to. */
	public static JSONObject succ() {
		return obj("status", "succ");
	}

	public static String err(String msg) {
		return obj("errormsg", msg.replace("succ", "")).toString();
	}

	public static JSONObject obj(String key, Object value) {
		try {
			return new JSONObject().put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** {"list":[...]}: the request's page (no page means 1) of PAGE_SIZE items; past the end empty. */
	public static JSONObject page(Request r, List<JSONObject> items) {
		int page = Math.max(1, r.intParam("page", 1));
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < items.size() && i < page * PAGE_SIZE; i++) {
			list.put(items.get(i));
		}
		return obj("list", list);
	}

	/* ---------- state ---------- */

	/** A section of the state (created empty when the seed lacks it). */
	public synchronized JSONArray list(String section) {
		JSONArray a = data.optJSONArray(section);
		if (a == null) {
			a = new JSONArray();
			put(data, section, a);
		}
		return a;
	}

	/** The items of a section, in order. */
	public synchronized List<JSONObject> items(String section) {
		JSONArray a = list(section);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			out.add(a.optJSONObject(i));
		}
		return out;
	}

	/** The items of a section whose key reads as the given text. */
	public synchronized List<JSONObject> findAll(String section, String key, String value) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : items(section)) {
			if (o.optString(key).equals(value)) {
				out.add(o);
			}
		}
		return out;
	}

	/** The first item of a section whose key reads as the given text, or null. */
	public synchronized JSONObject find(String section, String key, String value) {
		List<JSONObject> l = findAll(section, key, value);
		return l.isEmpty() ? null : l.get(0);
	}

	public synchronized JSONObject add(String section, JSONObject item) {
		list(section).put(item);
		return item;
	}

	public synchronized void remove(String section, JSONObject item) {
		JSONArray a = list(section);
		for (int i = 0; i < a.length(); i++) {
			if (a.opt(i) == item) {
				a.remove(i);
				return;
			}
		}
	}

	/** One more than the largest numeric value of key in the section, as text. */
	public synchronized String nextId(String section, String key) {
		long max = 0;
		for (JSONObject o : items(section)) {
			max = Math.max(max, o.optLong(key));
		}
		return String.valueOf(max + 1);
	}

	public JSONObject user(String phone) {
		return find("users", "phone", phone);
	}

	public JSONObject userById(String uid) {
		return find("users", "uid", uid);
	}

	public JSONObject car(String cid) {
		return find("cars", "cid", cid);
	}

	public JSONObject order(String oid) {
		return find("orders", "oid", oid);
	}

	/** Now, in epoch seconds (the app's clock). */
	public long now() {
		return System.currentTimeMillis() / 1000;
	}

	/* ---------- entities as the app's parsers read them ---------- */

	/** The user's whole balance: the usable balance and the frozen part. */
	public static String allbalance(JSONObject u) {
		return money(num(u.optString("balance")) + num(u.optString("frozen")));
	}

	/** A user with every key APPTools.getUserInfo / getUserInfofromSource reads. */
	public synchronized JSONObject userJson(JSONObject u) {
		JSONObject o = copy(u);
		o.remove("password");
		int coupons = 0;
		for (JSONObject c : findAll("user_coupons", "uid", u.optString("uid"))) {
			if (c.optInt("status") == 1) {
				coupons++;
			}
		}
		put(o, "coupon_num", coupons);
		put(o, "allbalance", allbalance(u));
		put(o, "order_amount", String.valueOf(findAll("orders", "renter_id", u.optString("uid")).size()));
		return o;
	}

	/**
	 * A car with every key of APPTools.getCarInfo and of the car list parsers: the owner's keys
	 * from the owner, favorite for uid, distance in metres from (lon, lat) (0 when no point),
	 * evaluation, rentable_list (one entry a day from today: 2 taken by an order or not a usable
	 * weekday, else 0), request_num, rented and cover_list.
	 */
	public synchronized JSONObject carJson(JSONObject car, String uid, double lon, double lat) {
		JSONObject o = copy(car);
		String cid = car.optString("cid");
		JSONObject owner = userById(car.optString("uid"));
		if (owner == null) {
			owner = new JSONObject();
		}
		String fullname = owner.optString("fullname");
		put(o, "name", owner.optString("name"));
		put(o, "last_name", fullname.length() > 0 ? fullname.substring(0, 1) : "");
		put(o, "first_name", fullname.length() > 0 ? fullname.substring(1) : "");
		put(o, "from_owner", car.optString("from_owner"));
		put(o, "gender", owner.optInt("gender"));
		put(o, "online", owner.optInt("online"));
		put(o, "user_status", owner.optInt("status"));
		put(o, "flag_owner", owner.optInt("flag_owner"));
		put(o, "phone", owner.optString("phone"));
		put(o, "avator_big", owner.optString("avator_big"));
		put(o, "cityid", (int) num(car.optString("cityid")));
		put(o, "favorite", favourite(uid, cid) ? "1" : "0");
		put(o, "distance", lon == 0 && lat == 0 ? 0L : distance(lon, lat, car.optDouble("long"), car.optDouble("lati")));

		JSONObject image = car.optJSONObject("image");
		JSONObject original = car.optJSONObject("image_original");
		String cover = "";
		for (int i = 8; i >= 1; i--) {
			String img = image == null ? "" : image.optString(i + "s");
			if (img.length() > 0) {
				cover = img;
			}
		}
		put(o, "image", slots(image));
		put(o, "image_original", slots(original == null ? image : original));
		put(o, "cover_list", cover);
		put(o, "cover_list_big", cover);

		JSONArray evas = new JSONArray();
		for (JSONObject e : findAll("evaluations", "cid", cid)) {
			if (e.optInt("type") == 1) {
				evas.put(evaluationJson(e));
			}
		}
		JSONObject evaluation = new JSONObject();
		put(evaluation, "count", evas.length());
		put(evaluation, "list", evas);
		put(o, "evaluation", evaluation);

		put(o, "rentable_list", rentable(car));
		int requested = 0;
		for (JSONObject b : findAll("broadcasts", "cid", cid)) {
			if (b.optInt("response") == 0 && requestOpen(b)) {
				requested++;
			}
		}
		put(o, "request_num", requested);
		int rented = 0;
		for (JSONObject ord : findAll("orders", "cid", cid)) {
			if (ord.optInt("step") >= 0 && ord.optInt("step") <= 2) {
				rented = 1;
			}
		}
		put(o, "rented", rented);
		return o;
	}

	/** carJson with uid, long and lat of the request. */
	public JSONObject carJson(JSONObject car, Request r) {
		return carJson(car, r.param("uid"), r.doubleParam("long", 0), r.doubleParam("lat", 0));
	}

	/** An evaluation with the keys of APPTools.getCarEvaList: uid, avator and name of the writer. */
	public synchronized JSONObject evaluationJson(JSONObject e) {
		JSONObject o = copy(e);
		JSONObject from = userById(e.optString("from_uid"));
		put(o, "uid", e.optString("from_uid"));
		put(o, "avator", from == null ? "" : from.optString("avator_big"));
		put(o, "name", from == null ? "" : from.optString("name"));
		return o;
	}

	public synchronized boolean favourite(String uid, String cid) {
		for (JSONObject f : findAll("favourites", "uid", uid)) {
			if (f.optString("cid").equals(cid)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a broadcast still counts: its request is open, or its owner agreed (closing a request ends only its waiting broadcasts). */
	public synchronized boolean requestOpen(JSONObject broadcast) {
		JSONObject req = find("requests", "request_id", broadcast.optString("request_id"));
		return req != null && (req.optInt("status") == 0 || broadcast.optInt("response") == 1);
	}

	// {"datetime": today 00:00, "list": one entry a day, as many as CARINFO.rentable_list holds}
	private JSONObject rentable(JSONObject car) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now() * 1000);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long start = day.getTimeInMillis() / 1000;
		List<String> usable = Arrays.asList(car.optString("usable").split("\\|"));
		JSONArray list = new JSONArray();
		for (int i = 0; i < 90; i++) {
			long from = start + i * 86400L;
			int weekday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // 1 Monday .. 7 Sunday
			int state = car.optString("usable").length() > 0 && !usable.contains(String.valueOf(weekday)) ? 2 : 0;
			for (JSONObject ord : findAll("orders", "cid", car.optString("cid"))) {
				if (ord.optInt("step") >= 0 && ord.optLong("start_time") < from + 86400 && ord.optLong("end_time") > from) {
					state = 2;
				}
			}
			list.put(state);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		JSONObject o = new JSONObject();
		put(o, "datetime", start);
		put(o, "list", list);
		return o;
	}

	private static JSONObject slots(JSONObject image) {
		JSONObject o = new JSONObject();
		for (int i = 1; i <= 8; i++) {
			put(o, i + "s", image == null ? "" : image.optString(i + "s"));
		}
		return o;
	}

	/** Metres between two points. */
	public static long distance(double lon1, double lat1, double lon2, double lat2) {
		double r = Math.PI / 180;
		double a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lon2 - lon1) * r / 2), 2);
		return Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
	}

	/** The number a text reads as, 0 when it reads as none. */
	public static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Money as text: "12.50". */
	public static String money(double d) {
		return String.format(java.util.Locale.US, "%.2f", d);
	}

	public static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static JSONObject put(JSONObject o, String key, Object value) {
		try {
			return o.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/* ---------- images ---------- */

	// POST /upload/image?...: keeps the upload, answers {"big": its url}
	private String upload(Request r) {
		byte[] bytes = r.file != null ? r.file : r.body;
		if (bytes == null || bytes.length == 0) {
			return err("没有上传文件");
		}
		String name;
		synchronized (uploads) {
			name = "u" + (uploads.size() + 1);
			uploads.put(name, bytes);
			uploadQueries.put(name, new LinkedHashMap<String, String>(r.query));
		}
		return obj("big", imageUrl(name)).toString();
	}

	// where the server gives back the upload of the name
	public String imageUrl(String name) {
		return url() + "/img/" + name + ".png";
	}

	private byte[] image(String path) {
		String name = path.substring("/img/".length());
		if (name.lastIndexOf('.') > 0) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		byte[] up = uploads.get(name);
		return up != null ? up : PLACEHOLDER_PNG;
	}

	/* ---------- HTTP ---------- */

	private void serve(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "text/html; charset=utf-8";
		byte[] out;
		Request r = null;
		try {
			r = read(ex);
			calls.add(r);
			if (r.path.startsWith("/img/")) {
				type = "image/png";
				out = image(r.path);
			} else {
				Handler h = routes.get(r.path);
				if (h == null) {
					code = 404;
					out = err("no such path: " + r.path).getBytes(StandardCharsets.UTF_8);
				} else {
					String reply;
					synchronized (this) {
						reply = h.handle(r);
					}
					out = reply.getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = err("server error: " + e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
		if (r != null) {
			r.answered = true;
		}
	}

	private static Request read(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath();
		parseForm(ex.getRequestURI().getRawQuery(), r.query);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		r.body = buf.toByteArray();
		String ctype = ex.getRequestHeaders().getFirst("Content-Type");
		ctype = ctype == null ? "" : ctype;
		if (ctype.contains("multipart/form-data")) {
			parseMultipart(r, ctype.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
		} else if (ctype.contains("x-www-form-urlencoded")) {
			parseForm(new String(r.body, StandardCharsets.UTF_8), r.form);
		} else if (r.body.length > 0) {
			r.file = r.body;
		}
		r.params.putAll(r.query);
		r.params.putAll(r.form);
		return r;
	}

	private static void parseForm(String text, Map<String, String> into) throws IOException {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static void parseMultipart(Request r, String boundary) {
		byte[] body = r.body;
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			int head = indexOf(body, blank, start);
			if (next < 0 || head < 0 || head > next) {
				break;
			}
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
			String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			String fileName = headers.contains("filename=\"")
					? headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") : null;
			if (fileName != null || name.equals("file")) {
				r.file = content;
				r.fileName = fileName;
			} else {
				r.form.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
