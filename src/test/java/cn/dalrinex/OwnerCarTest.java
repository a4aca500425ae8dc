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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import constants.SysConfig;
import opt.APPTools;
import pulltorefresh.PullToRefreshListView;
import server.StubServer;
import tools.GpsCorrect;

/** The owner's cars: adding one, setting it up, deleting it, and its device data. */
public class OwnerCarTest extends AppHarness {

	@Test
	public void ownerWithNoCarAddsOneAndTheManagerListsIt() throws Exception {
		loginAs("13800000004", "111111");
		MainNewActivity main = open(MainNewActivity.class, new Intent());
		click(main, R.id.main_owner);
		Intent toManager = started(main);
		assertTrue(toManager.getBooleanExtra("add", false));
		ActivityController<OwnerCarManagerActivity> mc = Robolectric.buildActivity(OwnerCarManagerActivity.class, toManager).setup();
		OwnerCarManagerActivity manager = mc.get();
		Intent toBasic = started(manager);
		OwnerCarBasicActivity basic = open(OwnerCarBasicActivity.class, toBasic);

		((EditText) basic.findViewById(R.id.my_car_basic_car_lic_1)).setText("京");
		((EditText) basic.findViewById(R.id.my_car_basic_car_lic_2)).setText("F");
		((EditText) basic.findViewById(R.id.my_car_basic_car_lic_3)).setText("66666");
		click(basic, R.id.my_car_basic_brand);
		Intent toBrand = started(basic);
		SelectCarActivity brand = open(SelectCarActivity.class, toBrand);
		clickRow(list(brand, R.id.selectCarList), 4); // 丰田
		assertEquals("选择车辆型号", text(brand, R.id.selectCarTitle));
		clickRow(list(brand, R.id.selectCarList), 0); // 卡罗拉
		returnResult(basic, toBrand, brand);
		select(basic, R.id.my_car_basic_tans, 1); // 自动挡
		select(basic, R.id.my_car_basic_displace, 1); // 1.0-1.6L
		select(basic, R.id.my_car_basic_capacity, 2); // 5座
		select(basic, R.id.my_car_basic_mile, 0);
		select(basic, R.id.my_car_basic_config, 0, 3); // GPS导航, 天窗
		select(basic, R.id.my_car_basic_year, 10); // 2015
		click(basic, R.id.my_car_basic_ok);
		waitFor(basic::isFinishing);
		JSONObject car = server.find("cars", "license", "京F66666");
		assertEquals("4", car.optString("uid"));
		assertEquals("丰田", car.optString("brand"));
		assertEquals(501, car.optInt("category_id"));
		assertEquals(2, car.optInt("gearbox"));
		assertEquals(5, car.optInt("capacity"));
		assertEquals("1|4", car.optString("configuration"));
		assertEquals("2015", car.optString("license_date"));

		mc.pause();
		returnResult(manager, toBasic, basic);
		mc.resume();
		assertFalse(manager.isFinishing());
		ListView cars = ((PullToRefreshListView) manager.findViewById(R.id.owner_car_manage_list)).getRefreshableView();
		waitFor(() -> cars.getAdapter() != null && cars.getAdapter().getCount() == 1);
		View row = cars.getAdapter().getView(0, null, cars);
		assertEquals("京F66666", text(row, R.id.item_car_number));
		assertEquals("丰田 卡罗拉", text(row, R.id.item_car_brand));
		assertEquals("待审核", text(row, R.id.item_car_stat));
	}

	@Test
	public void everySetUpStepIsSavedAndShowsWhenTheHubOpensAgain() throws Exception {
		loginAs("13800000001", "123456");
		OwnerCarInfoActivity hub = openHub(2); // car 6, waiting for review
		File png = png();

		CarImagesActivity images = open(CarImagesActivity.class, step(hub, R.id.my_car_info_cover));
		upload(images, R.id.car_img_0, png, 1);
		assertEquals("9", server.uploadQueries.get("u1").get("type"));
		assertEquals("6", server.uploadQueries.get("u1").get("cid"));
		assertEquals("1", server.uploadQueries.get("u1").get("orderby"));
		click(images, R.id.car_img_back);
		assertEquals(Activity.RESULT_OK, shadowOf(images).getResultCode());

		OwnerCarAuthenActivity papers = open(OwnerCarAuthenActivity.class, step(hub, R.id.my_car_info_identify));
		upload(papers, R.id.owner_car_authen_id, png, 2);
		upload(papers, R.id.owner_car_authen_insurance, png, 3);
		upload(papers, R.id.owner_car_authen_drive_lic, png, 4);
		assertEquals("5", server.uploadQueries.get("u4").get("type"));
		finishStep(hub, papers, R.id.owner_car_authen_ok);

		OwnerCarPlaceActivity place = open(OwnerCarPlaceActivity.class, step(hub, R.id.my_car_info_place));
		AMap map = ((MapView) place.findViewById(R.id.map_place)).getMap();
		((EditText) place.findViewById(R.id.owner_car_place_edittext)).setText("天安门");
		click(place, R.id.owner_car_place_search);
		waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - 39.9087) < 1e-6);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		clickRow(list(place, R.id.owner_car_place_list), 0);
		finishStep(hub, place, 0);
		assertEquals(39.9087, server.car("6").optDouble("lati"), 1e-6);
		assertEquals(116.3975, server.car("6").optDouble("long"), 1e-6);
		assertTrue(server.car("6").optString("position").endsWith("附近"));

		OwnerCarPriceActivity price = open(OwnerCarPriceActivity.class, step(hub, R.id.my_car_info_price));
		waitFor(() -> text(price, R.id.owner_car_price_suggest).equals("150"));
		((EditText) price.findViewById(R.id.owner_car_price_self)).setText("200");
		assertEquals("25", text(price, R.id.owner_car_price_hour));
		finishStep(hub, price, R.id.owner_car_price_ok);

		OwnerCarDescribeActivity describe = open(OwnerCarDescribeActivity.class, step(hub, R.id.my_car_info_describe));
		((EditText) describe.findViewById(R.id.owner_car_describe_edittext)).setText("车况很新，周末可租。");
		finishStep(hub, describe, R.id.owner_car_describe_ok);

		OwnerCarTimeActivity time = open(OwnerCarTimeActivity.class, step(hub, R.id.my_car_info_time));
		clickRow(list(time, R.id.owner_car_time_listview), 5);
		clickRow(list(time, R.id.owner_car_time_listview), 6);
		assertEquals("周六、周日", text(time, R.id.owner_car_time_available));
		finishStep(hub, time, R.id.owner_car_time_ok);

		click(hub, R.id.my_car_info_basic);
		Intent toBasic = started(hub);
		assertTrue(toBasic.getBooleanExtra("isAlter", false));
		OwnerCarBasicActivity basic = open(OwnerCarBasicActivity.class, toBasic);
		EditText number = (EditText) basic.findViewById(R.id.my_car_basic_car_lic_3);
		assertEquals("E31415".substring(1), number.getText().toString());
		number.setText("31416");
		click(basic, R.id.my_car_basic_ok);
		waitFor(() -> server.car("6").optString("license").equals("京E31416"));

		OwnerCarInfoActivity again = openHub(2);
		assertEquals("车辆信息已认证，开始出租吧.", text(again, R.id.my_car_info_notice));
		assertEquals(1, app().mCar_current.status);
		assertEquals("200", app().mCar_current.price);
		assertEquals("车况很新，周末可租。", app().mCar_current.description);
		assertEquals("6|7", app().mCar_current.usable);
		assertEquals(1, app().mCar_current.authentication);
		assertEquals(server.url() + "/img/u1.png", app().mCar_current.img_big[0]);
		assertEquals(39.9087, app().mCar_current.lat, 1e-6);
		assertEquals("京E31416", app().mCar_current.license);
	}

	@Test
	public void longPressDeletesTheCarAndItLeavesTheList() {
		loginAs("13800000001", "123456");
		OwnerCarManagerActivity manager = open(OwnerCarManagerActivity.class, new Intent());
		ListView cars = carList(manager, 3);
		longPress(cars, 2); // car 6
		waitFor(() -> cars.getAdapter() != null && cars.getAdapter().getCount() == 2);
		assertNull(server.car("6"));
		assertEquals("京B66880", ((TextView) cars.getAdapter().getView(1, null, cars).findViewById(R.id.item_car_number)).getText().toString());
	}

	@Test
	public void stateShowsPositionTrackFaultsAndMonthFigures() {
		loginAs("13800000001", "123456");
		app().mCar_current = APPTools.getCarInfo(post("/car/info", "cid=1"));
		OwnerCarStateActivity state = open(OwnerCarStateActivity.class, new Intent());
		AMap map = ((MapView) state.findViewById(R.id.car_stat_map)).getMap();
		waitFor(() -> map.getMarkers().size() == 1);
		LatLng last = GpsCorrect.transform(39.8995, 116.4431);
		assertEquals(last.latitude, map.getMarkers().get(0).getPosition().latitude, 1e-9);

		click(state, R.id.car_stat_2);
		AlertDialog track = ShadowAlertDialog.getLatestAlertDialog();
		pickTime(state, track, R.id.dialog_start, 1735783500L - 3600);
		pickTime(state, track, R.id.dialog_end, 1735785600L + 3600);
		track.findViewById(R.id.dialog_ok).performClick();
		waitFor(() -> map.getPolylines().size() == 1);
		List<LatLng> points = map.getPolylines().get(0).getPoints();
		assertEquals(8, points.size());
		assertEquals(GpsCorrect.transform(39.9116, 116.4046).longitude, points.get(0).longitude, 1e-9);

		AlertDialog picked = ShadowAlertDialog.getLatestAlertDialog();
		click(state, R.id.car_stat_3);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != picked);
		TextView fault = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_state);
		assertEquals("您的 蓄电池健康状态有故障，请联系客服 4000-000-000。", fault.getText().toString());

		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 1);
		long t = c.getTimeInMillis() / 1000;
		server.add("tracks", report(t, 39.90, 1600.0));
		server.add("tracks", report(t + 600, 39.945, 1600.5)); // 5 km in 10 minutes
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		click(state, R.id.car_stat_4);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
		AlertDialog month = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("0.5 L", ((TextView) month.findViewById(R.id.dialog_basic_oil_total)).getText().toString());
		assertEquals("0 小时10 分", ((TextView) month.findViewById(R.id.dialog_basic_drive_time)).getText().toString());
		assertEquals("30 km / h", ((TextView) month.findViewById(R.id.dialog_basic_speed)).getText().toString());
	}

	/* ---------- rules and error paths ---------- */

	@Test
	public void aPlateAlreadyListedIsRefusedAndTheBasicScreenStays() {
		loginAs("13800000001", "123456");
		app().mCar_current = APPTools.getCarInfo(post("/car/info", "cid=6"));
		OwnerCarBasicActivity basic = open(OwnerCarBasicActivity.class, new Intent().putExtra("isAlter", true));
		((EditText) basic.findViewById(R.id.my_car_basic_car_lic_2)).setText("A");
		((EditText) basic.findViewById(R.id.my_car_basic_car_lic_3)).setText("12345"); // seed car 1's plate
		click(basic, R.id.my_car_basic_ok);
		waitFor(() -> "该车牌号已添加".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(basic.isFinishing());
		assertEquals("京E31415", server.car("6").optString("license"));
		assertEquals("京E31415", app().mCar_current.license);
	}

	@Test
	public void aPriceFarFromTheGuideIsNotSent() {
		loginAs("13800000001", "123456");
		app().mCar_current = APPTools.getCarInfo(post("/car/info", "cid=2"));
		OwnerCarPriceActivity price = open(OwnerCarPriceActivity.class, new Intent());
		// guide for car 2: the mean of the other verified cars (180, 150, 260, 520)
		waitFor(() -> text(price, R.id.owner_car_price_suggest).equals("278"));
		((EditText) price.findViewById(R.id.owner_car_price_self)).setText("900");
		click(price, R.id.owner_car_price_ok);
		assertFalse(price.isFinishing());
		assertEquals("480", server.car("2").optString("price"));
		((EditText) price.findViewById(R.id.owner_car_price_self)).setText("400");
		click(price, R.id.owner_car_price_ok);
		waitFor(price::isFinishing);
		assertEquals("400", server.car("2").optString("price"));
	}

	@Test
	public void aTrackSpanMustEndAfterItStartsAndLastAtMostAWeek() {
		loginAs("13800000001", "123456");
		app().mCar_current = APPTools.getCarInfo(post("/car/info", "cid=1"));
		OwnerCarStateActivity state = open(OwnerCarStateActivity.class, new Intent());
		click(state, R.id.car_stat_2);
		AlertDialog track = ShadowAlertDialog.getLatestAlertDialog();
		pickTime(state, track, R.id.dialog_start, 1735783500L);
		pickTime(state, track, R.id.dialog_end, 1735783500L - 3600);
		track.findViewById(R.id.dialog_ok).performClick();
		assertTrue(track.isShowing());
		pickTime(state, track, R.id.dialog_end, 1735783500L + 8 * 86400);
		track.findViewById(R.id.dialog_ok).performClick();
		assertTrue(track.isShowing());
		assertEquals(0, calls("/car/track"));
		pickTime(state, track, R.id.dialog_end, 1735783500L + 7 * 86400);
		track.findViewById(R.id.dialog_ok).performClick();
		assertFalse(track.isShowing());
	}

	@Test
	public void aNearbyPlaceIsSavedWithItsOwnCoordinates() {
		loginAs("13800000001", "123456");
		app().mCar_current = APPTools.getCarInfo(post("/car/info", "cid=6"));
		OwnerCarPlaceActivity place = open(OwnerCarPlaceActivity.class, new Intent());
		ListView places = list(place, R.id.owner_car_place_list);
		waitFor(() -> places.getAdapter() != null && places.getAdapter().getCount() > 1);
		AMap map = ((MapView) place.findViewById(R.id.map_place)).getMap();
		assertEquals(39.888, map.getCameraPosition().target.latitude, 1e-6);
		clickRow(places, 1); // the nearest place found around the car
		waitFor(place::isFinishing);
		double lat = server.car("6").optDouble("lati");
		assertTrue(lat > 39.888 + 1e-4 && lat < 39.888 + 0.005);
		assertEquals(lat, app().mCar_current.lat, 1e-9);
	}

	@Test
	public void aCarOutWithARenterCannotBeDeleted() {
		loginAs("13800000001", "123456");
		StubServer.put(server.order("1"), "step", 1);
		OwnerCarManagerActivity manager = open(OwnerCarManagerActivity.class, new Intent());
		ListView cars = carList(manager, 3);
		longPress(cars, 0); // car 1, out with the renter of order 1
		waitFor(() -> last("/car/del").answered);
		settle();
		assertTrue(server.car("1") != null);
		assertEquals(3, cars.getAdapter().getCount());
	}

	@Test
	public void aFailedCarListClosesTheDialogCompletesThePullsAndAsksThePageAgain() {
		loginAs("13800000001", "123456");
		String cars = post("/car/list", "uid=1");
		boolean[] down = { true };
		server.route("/car/list", r -> {
			if (down[0]) {
				throw new java.io.IOException("down");
			}
			return r.param("page") == null || r.param("page").equals("1") ? cars : "{\"list\":[]}";
		});
		OwnerCarManagerActivity manager = open(OwnerCarManagerActivity.class, new Intent());
		PullToRefreshListView ptr = (PullToRefreshListView) manager.findViewById(R.id.owner_car_manage_list);
		waitFor(() -> calls("/car/list") == 2 && answered("/car/list"));
		settle();
		assertFalse(loading());
		drag(ptr, 10, 300);
		waitFor(() -> calls("/car/list") == 3 && !ptr.isRefreshing());
		drag(ptr, 400, 10);
		waitFor(() -> calls("/car/list") == 4 && !ptr.isRefreshing());
		assertEquals("2", last("/car/list").param("page"));
		down[0] = false;
		drag(ptr, 400, 10);
		waitFor(() -> calls("/car/list") == 5 && !ptr.isRefreshing());
		assertEquals("2", last("/car/list").param("page"));
		drag(ptr, 10, 300);
		carList(manager, 3);
	}

	@Test
	public void aCarInfoReplyThatIsNoCarKeepsTheListedCar() {
		loginAs("13800000001", "123456");
		server.route("/car/info", r -> StubServer.err("车辆不存在"));
		OwnerCarManagerActivity manager = open(OwnerCarManagerActivity.class, new Intent());
		clickRow(carList(manager, 3), 2); // car 6
		Object listed = app().mCar_current;
		OwnerCarInfoActivity hub = open(OwnerCarInfoActivity.class, started(manager));
		waitFor(() -> answered("/car/info") && calls("/car/info") == 1);
		settle();
		assertTrue(app().mCar_current == listed);
		OwnerCarDescribeActivity describe = open(OwnerCarDescribeActivity.class, step(hub, R.id.my_car_info_describe));
		assertEquals(app().mCar_current.description, ((EditText) describe.findViewById(R.id.owner_car_describe_edittext)).getText().toString());
	}

	@Test
	public void aPhotoTakenAfterACancelledCropIsUploadedAndACropLeavesTheGalleryPhoto() throws Exception {
		loginAs("13800000001", "123456");
		app().mCar_current = APPTools.getCarInfo(post("/car/info", "cid=6"));
		CarImagesActivity images = open(CarImagesActivity.class, new Intent());
		File png = png();
		byte[] original = Files.readAllBytes(png.toPath());
		waitFor(() -> !loading());
		click(images, R.id.car_img_1);
		clickRow((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mdialog_pick_list), 1);
		Intent gallery = started(images);
		shadowOf(images).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		shadowOf(images).receiveResult(started(images), Activity.RESULT_CANCELED, null);
		click(images, R.id.car_img_1);
		takePhoto(images);
		waitFor(() -> server.uploads.size() == 1);
		assertTrue(Arrays.equals(Files.readAllBytes(new File(SysConfig.IMAGE_FILE_Path).toPath()), server.uploads.get("u1")));
		assertEquals("2", server.uploadQueries.get("u1").get("orderby"));
		waitFor(() -> !loading());

		upload(images, R.id.car_img_0, png, 2);
		assertTrue(Arrays.equals(original, Files.readAllBytes(png.toPath())));
	}

	@Test
	public void leavingTheStateScreenStopsTheLocationItAsked() throws Exception {
		loginAs("13800000001", "123456");
		app().mCar_current = APPTools.getCarInfo(post("/car/info", "cid=6"));
		// the main looper runs one task at a time from here, so the reply waits for it
		ActivityController<OwnerCarStateActivity> sc = Robolectric.buildActivity(OwnerCarStateActivity.class, new Intent()).create().start().resume();
		AMap map = ((MapView) sc.get().findViewById(R.id.car_stat_map)).getMap();
		float zoom = map.getCameraPosition().zoom;
		// the reply, then the screen turns its location layer on and asks for a fix; the user leaves before it comes
		long end = System.currentTimeMillis() + 10000;
		while (!"暂无车辆位置信息".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		shadowOf(Looper.getMainLooper()).runOneTask();
		sc.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(zoom, map.getCameraPosition().zoom, 0);
	}

	/* ---------- helpers ---------- */


	private static JSONObject report(long time, double lat, double oil) {
		JSONObject o = new JSONObject();
		StubServer.put(o, "cid", "1");
		StubServer.put(o, "time", time);
		StubServer.put(o, "lat", lat);
		StubServer.put(o, "lon", 116.40);
		StubServer.put(o, "oil", oil);
		return o;
	}

	/** The manager's list once it holds n cars. */
	private ListView carList(OwnerCarManagerActivity manager, int n) {
		ListView cars = ((PullToRefreshListView) manager.findViewById(R.id.owner_car_manage_list)).getRefreshableView();
		waitFor(() -> cars.getAdapter() != null && cars.getAdapter().getCount() == n);
		return cars;
	}

	/** A long press on a row, then 删除 in the dialog it opens. */
	private void longPress(ListView cars, int row) {
		cars.getOnItemLongClickListener().onItemLongClick(cars, cars.getAdapter().getView(row, null, cars), row, row);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The hub as the manager opens it: a tap on the owner's car in the given row. */
	private OwnerCarInfoActivity openHub(int row) {
		OwnerCarManagerActivity manager = open(OwnerCarManagerActivity.class, new Intent());
		ListView cars = carList(manager, 3);
		clickRow(cars, row);
		final Object listed = app().mCar_current;
		OwnerCarInfoActivity hub = open(OwnerCarInfoActivity.class, started(manager));
		waitFor(() -> app().mCar_current != listed && app().mCar_current != null);
		return hub;
	}

	/** Taps a step row of the hub: the step screen's Intent. */
	private Intent step(OwnerCarInfoActivity hub, int id) {
		click(hub, id);
		return started(hub);
	}

	/** Taps the step's OK (0: the step finishes by itself), waits for it to close and hands its result to the hub. */
	private void finishStep(OwnerCarInfoActivity hub, Activity screen, int ok) {
		if (ok != 0) {
			click(screen, ok);
		}
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadowOf(hub).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Picks a picture for a slot from the gallery, crops it, and waits for the upload; the gallery picture stays as it was. */
	private void upload(Activity screen, int slot, File png, int uploads) throws Exception {
		byte[] picked = Files.readAllBytes(png.toPath());
		// as for a user, the slot can be tapped once the screen's loading dialog has closed
		waitFor(() -> ShadowAlertDialog.getLatestDialog() == null || !ShadowAlertDialog.getLatestDialog().isShowing());
		click(screen, slot);
		clickRow((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mdialog_pick_list), 1);
		Intent gallery = started(screen);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Intent crop = started(screen);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// the crop app writes the cut picture where it is told to
		File cut = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		cut.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cut)) {
			Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		byte[] sent = Files.readAllBytes(cut.toPath());
		assertTrue(Arrays.equals(picked, Files.readAllBytes(png.toPath())));
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
		waitFor(() -> server.uploads.size() == uploads);
		assertTrue(Arrays.equals(sent, server.uploads.get("u" + uploads)));
		waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle() && !ShadowAlertDialog.getLatestDialog().isShowing());
	}

	/** Opens a single or multi picker from the basic screen, taps the rows and hands the result back. */
	private void select(OwnerCarBasicActivity basic, int id, int... rows) {
		click(basic, id);
		Intent asked = started(basic);
		SelectActivity picker = open(SelectActivity.class, asked);
		for (int row : rows) {
			clickRow(list(picker, R.id.select_list), row);
		}
		if (!picker.isFinishing()) {
			click(picker, R.id.select_ok);
		}
		returnResult(basic, asked, picker);
	}

	private void returnResult(Activity to, Intent asked, Activity from) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(asked, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Sets the time picker that a tap on the dialog's start or end opens to the given time. */
	private void pickTime(OwnerCarStateActivity state, AlertDialog track, int field, long seconds) {
		track.findViewById(field).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(seconds * 1000);
		int[] values = { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) };
		int[] ids = { R.id.np1, R.id.np2, R.id.np3, R.id.np4, R.id.np5 };
		for (int i = 0; i < 5; i++) {
			NumberPicker np = (NumberPicker) picker.findViewById(ids[i]);
			int old = np.getValue();
			np.setValue(values[i]);
			state.onValueChange(np, old, np.getValue());
		}
		picker.findViewById(R.id.time_pick_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File png() throws Exception {
		File f = new File(app().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}
}
