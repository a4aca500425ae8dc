package cn.dalrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import entity.CARINFO;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pulltorefresh.PullToRefreshListView;
import server.StubServer;

/** The renter's car finder: list and map of a city, city pick, broadcast request, search. */
public class FindCarTest extends AppHarness {

	/** Home → the renter tile → MainActivity, waiting for the list loaded at the location fix. */
	private MainActivity openFinder() {
		// The controller stays with the caller for tests that pause and resume the finder.
		return finder().get();
	}

	private ActivityController<MainActivity> finder() {
		MainNewActivity home = open(MainNewActivity.class, new Intent());
		click(home, R.id.main_renter);
		// Counted first so lists from earlier screens in the test are not taken for these.
		int before = calls("/car/usablelist");
		// Built through a controller so the finder can be paused, resumed and destroyed.
		ActivityController<MainActivity> finder = Robolectric.buildActivity(MainActivity.class, started(home)).setup();
		MainActivity main = finder.get();
		// one list on create and one on the location fix; both are answered before the test pulls
		waitFor(() -> calls("/car/usablelist") == before + 2 && answered("/car/usablelist")
				&& last("/car/usablelist").param("lat").startsWith("39.9") && cids(main, R.id.main_list).size() > 0);
		// the second reply may still be on its way to the screen: a late page 1 would wipe a pulled page
		settle();
		return finder;
	}

	/** The cids the car list shows, in order. */
	private List<String> cids(Activity screen, int id) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = list(screen, id).getAdapter();
		// No adapter gives an empty list; rows that are not cars are passed over.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof CARINFO) {
				out.add(((CARINFO) a.getItem(i)).cid);
			}
		}
		return out;
	}

	/** A pull on the screen's pull-to-refresh list: down from the top or up at the end. */
	private void pull(Activity screen, int id, boolean down) {
		// Down drags from y 10 to 300 at the top for page 1; up drags from 700 to 410 at the end
		// for the next page.
		drag((PullToRefreshListView) screen.findViewById(id), down ? 10 : 700, down ? 300 : 410);
	}

	/** Adds n verified copies of car 1 (cids 101…) to the server's cars. */
	private void addCars(int n) {
		for (int i = 1; i <= n; i++) {
			JSONObject car = StubServer.copy(server.car("1"));
			// The copies get cids 101 to 100 + n and lie 0.001 further north each.
			StubServer.put(car, "cid", String.valueOf(100 + i));
			StubServer.put(car, "lati", 39.95 + i * 0.001);
			server.add("cars", car);
		}
	}

	/** Opens the time dialog with the view and confirms what it shows: the date so many days from today. */
	private void pickTime(Activity screen, int id, int days) {
		click(screen, id);
		NumberPicker year = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np1);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		// The year wheel shows the dialog starts from the device clock's date.
		assertEquals(day.get(Calendar.YEAR), year.getValue());
		ShadowDialog.getLatestDialog().findViewById(R.id.time_pick_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the finder's span to 10:00 tomorrow and the day after on all the wheels, and sends the broadcast. */
	private void broadcast(MainActivity main) {
		for (int days = 1; days <= 2; days++) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, days);
			pickDay(main, days == 1 ? R.id.main_start : R.id.main_end, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1);
		}
		// Waits for an id unlike the previous one, so a second broadcast is not met by the first's
		// id.
		String before = app().mRequestid;
		click(main, R.id.main_broad);
		waitFor(() -> app().isBroadcasting && app().mRequestid != null && !app().mRequestid.equals(before));
	}

	/** An hour passes on the device, then the looper settles. */
	private void hour() {
		// idleFor runs the delayed posts due within the hour, such as the hour's end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		settle();
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void clickAlert(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The time dialogs start from android.text.format.Time, which reads the host's clock: a
	 * device's clock shows the wall time, Robolectric's starts at the epoch, so it is set first.
	 */
	private void setDeviceClock() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/* ---------- the jobs ---------- */

	@Test
	public void browseListsCitySortsSwitchesToMapAndOpensDetail() {
		loginAs("13800000002", "654321");
		MainActivity main = openFinder();
		// Beijing's usable cars, nearest the location fix first; car 6 is in review, car 5 in Shanghai
		waitFor(() -> cids(main, R.id.main_list).equals(List.of("1", "3", "2", "4")));

		click(main, R.id.main_list_price);
		// By price car 3 comes first.
		waitFor(() -> cids(main, R.id.main_list).equals(List.of("3", "1", "4", "2")));
		clickRow(list(main, R.id.main_list), 1);
		Intent detail = started(main);
		assertEquals(CarDetailNewActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("cid"));

		click(main, R.id.main_switch);
		AMap map = ((MapView) main.findViewById(R.id.map)).getMap();
		// the location marker and one pin a car
		waitFor(() -> map.getMarkers().size() == 5);
		// Marker 0 is the location; marker 1 is the first car, car 3, first in the price order.
		Marker car = map.getMarkers().get(1);
		map.clickMarker(car);
		TextView brand = (TextView) map.getInfoWindowView().findViewById(R.id.marker_brand);
		waitFor(() -> brand.getText().length() > 0);
		assertEquals("丰田卡罗拉", brand.getText().toString());
		map.clickInfoWindow(car);
		Intent fromMap = started(main);
		assertEquals(CarDetailNewActivity.class.getName(), fromMap.getComponent().getClassName());
		assertEquals("3", fromMap.getStringExtra("cid"));
	}

	@Test
	public void cityPickReloadsTheListForThatCity() {
		MainActivity main = openFinder();
		click(main, R.id.main_city);
		Intent pick = started(main);
		SelectCityActivity cities = open(SelectCityActivity.class, pick);
		ListView lv = (ListView) cities.findViewById(R.id.selectCarList);
		// grouped by letter: a header on the first city of each letter only (上海 then 深圳)
		int shanghai = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			String name = text(row, R.id.Name);
			if (name.equals("上海")) {
				shanghai = i;
				assertEquals(View.VISIBLE, row.findViewById(R.id.Tag).getVisibility());
			}
			if (name.equals("深圳")) {
				assertEquals(View.GONE, row.findViewById(R.id.Tag).getVisibility());
			}
		}
		clickRow(lv, shanghai);
		// 8192 is the result code the pick screens send back.
		assertEquals(8192, shadowOf(cities).getResultCode());
		Intent result = shadowOf(cities).getResultIntent();
		assertEquals("021", result.getStringExtra("code"));

		// Robolectric does not deliver results between screens, so the result is handed over by
		// hand.
		shadowOf(main).receiveResult(pick, 8192, result);
		waitFor(() -> cids(main, R.id.main_list).equals(List.of("5")));
		assertEquals("上海", text(main, R.id.main_city));
		assertEquals("021", last("/car/usablelist").param("cityid"));
	}

	@Test
	public void broadcastSendsTheAskCountsAgreedOwnersAndCancels() {
		setDeviceClock();
		loginAs("13800000002", "654321");
		MainActivity main = openFinder();
		pickTime(main, R.id.main_start, 0);
		pickTime(main, R.id.main_end, 1);
		click(main, R.id.main_broad);
		waitFor(() -> main.findViewById(R.id.main_broadcast_dialog).getVisibility() == View.VISIBLE && app().mRequestid != null);
		assertEquals(View.GONE, main.findViewById(R.id.main_bottom).getVisibility());
		// The request carries the user, the city and the fix's longitude.
		JSONObject ask = server.find("requests", "request_id", app().mRequestid);
		assertEquals("2", ask.optString("uid"));
		assertEquals("010", ask.optString("cityid"));
		assertEquals(116.3975, ask.optDouble("long"), 0.001);
		List<JSONObject> asked = server.findAll("broadcasts", "request_id", app().mRequestid);
		assertFalse(asked.isEmpty());

		// an owner agrees: the polling panel shows the count
		StubServer.put(asked.get(0), "response", 1);
		waitFor(() -> text(main, R.id.main_broadcast_response_num).equals("1"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_broadcast_response).getVisibility());

		click(main, R.id.main_broadcast_cancle);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		// Status 1 on the request marks it cancelled.
		waitFor(() -> ask.optInt("status") == 1);
		waitFor(() -> "约车已取消".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, main.findViewById(R.id.main_broadcast_dialog).getVisibility());
		assertFalse(app().isBroadcasting);
	}

	@Test
	public void searchFormShowsTheMatchingCars() {
		setDeviceClock();
		MainActivity main = openFinder();
		click(main, R.id.main_search);
		SearchActivity search = open(SearchActivity.class, started(main));

		click(search, R.id.query_place_layout);
		Intent placeAsk = started(search);
		assertTrue(placeAsk.getBooleanExtra("forSearch", false));
		OwnerCarPlaceActivity place = open(OwnerCarPlaceActivity.class, placeAsk);
		ListView places = (ListView) place.findViewById(R.id.owner_car_place_list);
		waitFor(() -> places.getAdapter() != null && places.getAdapter().getCount() > 0);
		clickRow(places, 0);
		assertEquals(8192, shadowOf(place).getResultCode());
		shadowOf(search).receiveResult(placeAsk, 8192, shadowOf(place).getResultIntent());

		click(search, R.id.query_brand_layout);
		Intent brandAsk = started(search);
		SelectCarActivity brands = open(SelectCarActivity.class, brandAsk);
		ListView lv = (ListView) brands.findViewById(R.id.selectCarList);
		int honda = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((entity.CAR) lv.getAdapter().getItem(i)).getName().equals("本田")) {
				honda = i;
			}
		}
		clickRow(lv, honda);
		shadowOf(search).receiveResult(brandAsk, 8192, shadowOf(brands).getResultIntent());
		assertEquals("本田", text(search, R.id.query_brand));

		pickTime(search, R.id.query_time_start_layout, 0);
		pickTime(search, R.id.query_time_end_layout, 1);
		((EditText) search.findViewById(R.id.query_money_max)).setText("300");
		click(search, R.id.query_gearbox_auto);
		click(search, R.id.query_5);
		click(search, R.id.query_type_eco);
		click(search, R.id.query_type_norm);
		click(search, R.id.query_ok);
		Intent ask = started(search);
		// The two ticked types are joined with '|'.
		assertTrue(ask.getStringExtra("param").contains("&car_type=1|2"));

		SearchResultActivity result = open(SearchResultActivity.class, ask);
		waitFor(() -> cids(result, R.id.search_result_list).equals(List.of("4")));
		clickRow(list(result, R.id.search_result_list), 0);
		assertEquals("4", started(result).getStringExtra("cid"));

		click(result, R.id.search_result_switch);
		AMap map = ((MapView) result.findViewById(R.id.map)).getMap();
		assertEquals(1, map.getMarkers().size());
		map.clickMarker(map.getMarkers().get(0));
		map.clickInfoWindow(map.getMarkers().get(0));
		assertEquals("4", started(result).getStringExtra("cid"));
	}

	/* ---------- rules the jobs rest on ---------- */

	@Test
	public void finderPagesKeepsRowsAtTheEndAndReopensOnPageOne() {
		addCars(26);
		MainActivity main = openFinder();
		// Four seeded Beijing cars plus 26 make 30: two full pages of 15, and page 3 is empty.
		assertEquals(15, cids(main, R.id.main_list).size());
		pull(main, R.id.main_list, false);
		waitFor(() -> cids(main, R.id.main_list).size() == 30);
		assertEquals("2", last("/car/usablelist").param("page"));
		// past the end: an empty page keeps the rows and ends the pull
		pull(main, R.id.main_list, false);
		waitFor(() -> last("/car/usablelist").param("page").equals("3") && !((PullToRefreshListView) main.findViewById(R.id.main_list)).isRefreshing());
		assertEquals(30, cids(main, R.id.main_list).size());
		// A pull down reloads page 1 and drops page 2's rows.
		pull(main, R.id.main_list, true);
		waitFor(() -> cids(main, R.id.main_list).size() == 15);
		assertEquals("1", last("/car/usablelist").param("page"));

		// after paging and sorting by price, a reopened finder loads page 1 by distance
		pull(main, R.id.main_list, false);
		waitFor(() -> cids(main, R.id.main_list).size() == 30);
		click(main, R.id.main_list_price);
		waitFor(() -> last("/car/usablelist").param("orderby").equals("1"));
		// Only calls made by the reopened finder are checked below.
		int before = server.calls.size();
		MainActivity again = openFinder();
		for (StubServer.Request r : new ArrayList<StubServer.Request>(server.calls.subList(before, server.calls.size()))) {
			if (r.path.equals("/car/usablelist")) {
				assertEquals("1", r.param("page"));
				// Order 2 is by distance, 1 by price.
				assertEquals("2", r.param("orderby"));
			}
		}
		assertEquals(15, cids(again, R.id.main_list).size());
	}

	@Test
	public void searchResultsPageAndReopenOnPageOne() {
		// Four seeded cars plus 16 make 20: 15 on page 1 and 5 on page 2.
		addCars(16);
		Intent ask = new Intent().putExtra("param", "cityid=010&type=2&long=116.3975&lat=39.9087&start_price=0&end_price=0");
		SearchResultActivity result = open(SearchResultActivity.class, ask);
		waitFor(() -> cids(result, R.id.search_result_list).size() == 15);
		pull(result, R.id.search_result_list, false);
		waitFor(() -> cids(result, R.id.search_result_list).size() == 20);
		assertEquals("2", last("/car/search").param("page"));

		// The reopened screen starts from page 1, so its pull again asks for page 2.
		SearchResultActivity again = open(SearchResultActivity.class, new Intent(ask));
		waitFor(() -> cids(again, R.id.search_result_list).size() == 15);
		pull(again, R.id.search_result_list, false);
		waitFor(() -> cids(again, R.id.search_result_list).size() == 20);
		assertEquals("2", last("/car/search").param("page"));
	}

	@Test
	public void firstFixInAnotherOpenCityOffersTheSwitch() {
		// The stub location is static; finally puts Beijing back for the other tests.
		LocationManagerProxy.lat = 31.2304;
		LocationManagerProxy.lon = 121.4737;
		LocationManagerProxy.city = "上海市";
		try {
			MainActivity main = open(MainActivity.class, new Intent());
			// the lists on create and on the fix (still for 010) reach the screen before the user taps, as they would on a device
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && calls("/car/usablelist") == 2 && answered("/car/usablelist"));
			settle();
			clickAlert(DialogInterface.BUTTON_POSITIVE);
			// Accepting the switch sets the app's city code and saves the city name.
			assertEquals("021", app().PickedCityCode);
			assertEquals("上海", app().getSharedPreferences("user_info", 0).getString("city", ""));
			waitFor(() -> cids(main, R.id.main_list).equals(List.of("5")));
		} finally {
			LocationManagerProxy.lat = 39.9087;
			LocationManagerProxy.lon = 116.3975;
			LocationManagerProxy.city = "北京市";
		}
	}

	@Test
	public void broadcastLoggedOutAsksForLogin() {
		MainActivity main = openFinder();
		click(main, R.id.main_broad);
		assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void cityAndBrandListsBindTheirRowsBesideOneWithoutLetters() {
		// A city without letters comes first; the next row must still show its own letter header.
		entity.CITY other = new entity.CITY();
		other.setName("其他");
		other.setLetters("");
		entity.CITY beijing = new entity.CITY();
		beijing.setName("北京");
		beijing.setLetters("B");
		View city = new adapter.AdapterCitySelect(app(), List.of(other, beijing)).getView(1, null, null);
		assertEquals(View.VISIBLE, city.findViewById(R.id.Tag).getVisibility());
		assertEquals("B", text(city, R.id.Tag));
		entity.CAR none = new entity.CAR();
		none.setName("其他");
		entity.CAR audi = new entity.CAR();
		audi.setName("奥迪");
		audi.setLetters("A");
		View brand = new adapter.AdapterCarSelect(app(), List.of(none, audi)).getView(1, null, null);
		assertEquals(View.VISIBLE, brand.findViewById(R.id.Tag).getVisibility());
		assertEquals("奥迪", text(brand, R.id.Name));
	}

	@Test
	public void timeDialogsKeepTheDayTheWheelShowsAndEndADecemberStartInTheNextYear() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String february = year + "年02月" + new GregorianCalendar(year, Calendar.FEBRUARY, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
		SearchActivity search = open(SearchActivity.class, new Intent());
		MainActivity main = open(MainActivity.class, new Intent());
		waitFor(() -> !loading());
		// For each screen: start opener, start label, end opener, end label.
		int[][] views = { { R.id.query_time_start_layout, R.id.query_time_start, R.id.query_time_end_layout, R.id.query_time_end },
				{ R.id.main_start, R.id.main_start_tv, R.id.main_end, R.id.main_end_tv } };
		Activity[] screens = { search, main };
		for (int i = 0; i < 2; i++) {
			// day 31 of January, then February: the wheel shows the month's last day and the label takes it
			pickDay(screens[i], views[i][0], year, 1, 31, 2);
			assertEquals(february + "日10:00", text(screens[i], views[i][1]));
			// the day after 31 December is 1 January of the next year
			pickDay(screens[i], views[i][0], year, 12, 31, 12);
			click(screens[i], views[i][2]);
			assertEquals(year + 1, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np1)).getValue());
			ShadowDialog.getLatestDialog().findViewById(R.id.time_pick_ok).performClick();
			assertEquals((year + 1) + "年01月01日10:00", text(screens[i], views[i][3]));
		}
	}

	@Test
	public void searchRefusesAPriceTooLongForANumber() {
		SearchActivity search = open(SearchActivity.class, new Intent());
		((EditText) search.findViewById(R.id.query_money_max)).setText("99999999999");
		click(search, R.id.query_ok);
		assertEquals("您的金额设置无效，请重新设置", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void failedSearchesEndTheirDialogAndPullsAndTheMapFollowsTheList() {
		// the first search, two pulls up and one down fail; then the server answers with car 4
		int[] failures = { 4 };
		server.route("/car/search", r -> {
			if (failures[0]-- > 0) {
				throw new java.io.IOException("down");
			}
			return StubServer.obj("list", new org.json.JSONArray().put(server.carJson(server.car("4"), r))).toString();
		});
		Intent ask = new Intent().putExtra("param", "cityid=010&type=2&long=116.3975&lat=39.9087&start_price=0&end_price=0");
		SearchResultActivity result = open(SearchResultActivity.class, ask);
		waitFor(() -> !loading());
		PullToRefreshListView ptr = (PullToRefreshListView) result.findViewById(R.id.search_result_list);
		for (int pulls = 2; pulls <= 4; pulls++) {
			int n = pulls;
			// Pulls 2 and 3 go up and ask page 2 again; pull 4 goes down to page 1.
			pull(result, R.id.search_result_list, n == 4);
			waitFor(() -> calls("/car/search") == n && answered("/car/search") && !ptr.isRefreshing());
			// a failed page is asked again
			assertEquals(n == 4 ? "1" : "2", last("/car/search").param("page"));
		}
		// The fifth call gets the answer, so the list shows car 4.
		pull(result, R.id.search_result_list, false);
		waitFor(() -> cids(result, R.id.search_result_list).equals(List.of("4")));

		// each switch to the map shows the list's cars once
		for (int i = 0; i < 3; i++) {
			click(result, R.id.search_result_switch);
		}
		assertEquals(1, ((MapView) result.findViewById(R.id.map)).getMap().getMarkers().size());
	}

	@Test
	public void failedFinderListsEndTheirDialogAndPullsAndAMapTapBeforeTheFixIsHarmless() {
		// Every finder list fails, from the two automatic ones through the three pulls, calls 3 to
		// 5.
		failing("/car/usablelist");
		MainActivity main = open(MainActivity.class, new Intent());
		// the list on create and the one at the location fix
		waitFor(() -> calls("/car/usablelist") == 2 && answered("/car/usablelist") && !loading());
		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.main_list);
		for (int pulls = 1; pulls <= 3; pulls++) {
			int n = 2 + pulls;
			pull(main, R.id.main_list, pulls == 3);
			waitFor(() -> calls("/car/usablelist") == n && answered("/car/usablelist") && !ptr.isRefreshing());
			// a failed page is asked again
			assertEquals(pulls == 3 ? "1" : "2", last("/car/usablelist").param("page"));
		}

		// a tap on the map before the location fix
		MainActivity early = Robolectric.buildActivity(MainActivity.class, new Intent()).create().get();
		early.onMapClick(new com.amap.api.maps.model.LatLng(39.9, 116.4));
		waitFor(() -> !loading());
	}

	@Test
	public void theHoursEndOffersPaymentAfterAnAgreementAsksAnewOtherwiseAndNothingOnceClosed() {
		loginAs("13800000002", "654321");
		ActivityController<MainActivity> finder = finder();
		MainActivity main = finder.get();
		broadcast(main);
		// The owner agrees to the ask.
		StubServer.put(server.find("broadcasts", "request_id", app().mRequestid), "response", 1);
		waitFor(() -> text(main, R.id.main_broadcast_response_num).equals("1"));
		// the user leaves the finder for the hour (its polling pauses, its clock runs)
		finder.pause();
		hour();
		finder.resume();
		assertEquals("已有车主回复，是否去付款？", alertMessage());
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		Intent toPay = started(main);
		assertEquals(OrderManageNewActivity.class.getName(), toPay.getComponent().getClassName());
		// the ask is closed, yet the agreed car is there to pay for
		OrderManageNewActivity orders = open(OrderManageNewActivity.class, toPay);
		ListView cars = (ListView) orders.findViewById(R.id.order_mana_list);
		waitFor(() -> cars.getAdapter() != null && cars.getAdapter().getCount() == 1);
		clickRow(cars, 0);
		CarDetailNewActivity car = open(CarDetailNewActivity.class, started(orders));
		waitFor(() -> car.findViewById(R.id.car_new_de_bottom_forpay).getVisibility() == View.VISIBLE);
		click(car, R.id.car_new_de_pay);
		assertEquals(RenterPaymentActivity.class.getName(), started(car).getComponent().getClassName());

		// nobody answers the next ask: after the hour a new one is sent
		broadcast(main);
		String unanswered = app().mRequestid;
		finder.pause();
		hour();
		finder.resume();
		assertEquals("暂时没有车主回复您，是否重新约车？", alertMessage());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> app().isBroadcasting && !unanswered.equals(app().mRequestid));
		// Two broadcasts plus the new ask after the unanswered hour.
		assertEquals(3, calls("/order/initiate"));

		// the finder closes while it waits: its hour ends unseen
		finder.pause().stop().destroy();
		hour();
		// The latest alert is still the earlier one, so the destroyed finder showed no new alert.
		assertTrue(offer == ShadowAlertDialog.getLatestAlertDialog());
	}
}
