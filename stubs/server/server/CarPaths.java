// Stand-in for the backend's car finder paths: the usable cars of a city (list and map icons) and the search.
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer.Request;

/**
 * A car's kind for the search is its key car_type (1 economy, 2 normal, 3 luxury, 4 SUV, 5 bus).
 * A car is usable when it is verified (status 1) and no paid order holds it now; for a search
 * with a span, when each day of the span is free in its rentable_list.
 */
class CarPaths {

	static void register(final StubServer s) {
		s.route("/car/usablelist", r -> usable(s, r));
		s.route("/car/search", r -> search(s, r));
	}

	// GET type (1 map icons: all of them; 2 list: a page), long, lat, orderby (1 price, 2
	// distance), cityid, page: the usable cars of the city, nearest or cheapest first
	static String usable(StubServer s, Request r) {
		List<JSONObject> cars = new ArrayList<JSONObject>();
		for (JSONObject car : s.findAll("cars", "cityid", r.param("cityid"))) {
			if (car.optInt("status") == 1 && free(s, car, s.now(), s.now())) {
				cars.add(s.carJson(car, r));
			}
		}
		sort(cars, r.intParam("orderby", 2));
		if (r.intParam("type", 2) == 1) {
			JSONArray icons = new JSONArray();
			for (JSONObject car : cars) {
				JSONObject icon = new JSONObject();
				for (String key : new String[] { "cid", "uid", "long", "lati", "distance" }) {
					StubServer.put(icon, key, car.opt(key));
				}
				icons.put(icon);
			}
			return StubServer.obj("list", icons).toString();
		}
		if (cars.isEmpty()) {
			JSONObject o = StubServer.obj("list", new JSONArray());
			return StubServer.put(o, "errormsg", "该城市暂无可租车辆").toString();
		}
		return StubServer.page(r, cars).toString();
	}

	// GET cityid, long, lat [start_time, end_time], start_price, end_price (0: no limit), [gearbox,
	// capacity, brand, car_type "1|4"], page: the usable cars that match, nearest first
	static String search(StubServer s, Request r) {
		long start = r.longParam("start_time", 0);
		long end = r.longParam("end_time", 0);
		double min = r.doubleParam("start_price", 0);
		double max = r.doubleParam("end_price", 0);
		List<String> types = Arrays.asList(r.param("car_type").split("\\|"));
		List<JSONObject> cars = new ArrayList<JSONObject>();
		for (JSONObject car : s.findAll("cars", "cityid", r.param("cityid"))) {
			double price = StubServer.num(car.optString("price"));
			if (car.optInt("status") != 1 || price < min || (max > 0 && price > max)
					|| (r.has("gearbox") && car.optInt("gearbox") != r.intParam("gearbox", 0))
					|| (r.has("capacity") && car.optInt("capacity") != r.intParam("capacity", 0))
					|| (r.has("brand") && car.optInt("brand_id") != r.intParam("brand", 0))
					|| (r.has("car_type") && !types.contains(car.optString("car_type")))
					|| !free(s, car, start > 0 ? start : s.now(), end > 0 ? end : s.now())) {
				continue;
			}
			cars.add(s.carJson(car, r));
		}
		sort(cars, 2);
		return StubServer.page(r, cars).toString();
	}

	// whether no paid, unfinished order holds the car in [from, to], and for a span of days each
	// day is free in the car's rentable_list
	static boolean free(StubServer s, JSONObject car, long from, long to) {
		for (JSONObject ord : s.findAll("orders", "cid", car.optString("cid"))) {
			if (ord.optInt("step") >= 0 && ord.optInt("step") <= 2 && ord.optLong("start_time") <= to
					&& ord.optLong("end_time") >= from) {
				return false;
			}
		}
		if (to <= from) {
			return true;
		}
		JSONObject rentable = s.carJson(car, "", 0, 0).optJSONObject("rentable_list");
		JSONArray days = rentable.optJSONArray("list");
		for (long day = (from - rentable.optLong("datetime")) / 86400; day <= (to - rentable.optLong("datetime")) / 86400; day++) {
			if (day >= 0 && day < days.length() && days.optInt((int) day) != 0) {
				return false;
			}
		}
		return true;
	}

	// 1: cheapest first; else nearest first
	static void sort(List<JSONObject> cars, final int orderby) {
		Collections.sort(cars, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				if (orderby == 1) {
					return Double.compare(StubServer.num(a.optString("price")), StubServer.num(b.optString("price")));
				}
				return Long.compare(a.optLong("distance"), b.optLong("distance"));
			}
		});
	}
}
