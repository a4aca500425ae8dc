/*
 * Tests renting flows against the StubServer: owners answering renters' requests, renters paying
 * through the payment screens with and without coupons, the order lists and the order detail, and
 * renter verification with uploaded photos. Static helpers seed the server with requests, coupons
 * and paid orders. Other helpers play the outside apps: UnionPay's pay screen and the album and
 * crop screens. Tests keep the handler that failing(path) returns and route it back in to end the
 * failure; many then check only that loading dialogs close and lists stop refreshing.
 */
package cn.dalrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import constants.SysConfig;
import entity.ORDER;
import opt.APPTools;
import pulltorefresh.PullToRefreshListView;
import server.StubServer;

/** Renting: the owner answers requests, the renter pays, the order lists and detail, renter verification. */
public class RentingTest extends AppHarness {

	/**
	 * Seconds in a day; the server's times (now, stime, etime, add_time) are in seconds, as the 3
	 * * 3600 hour offsets show.
	 */
	static final long DAY = 86400;

	/** A renter's open request for one car, with the car's broadcast answered as given; returns the broadcast id. */
	static String ask(StubServer server, String renter, String cid, int response) {
		// The rental starts a day ahead and runs 2 days 3 hours (etime = start + 2 * 86400 +
		// 10800), the span the price checks below are worked from.
		long start = server.now() + DAY;
		String rid = server.nextId("requests", "request_id");
		JSONObject req = StubServer.obj("request_id", rid);
		StubServer.put(req, "uid", renter);
		StubServer.put(req, "cid", cid);
		StubServer.put(req, "cityid", "010");
		StubServer.put(req, "long", 116.40);
		StubServer.put(req, "lat", 39.91);
		StubServer.put(req, "stime", start);
		StubServer.put(req, "etime", start + 2 * DAY + 3 * 3600);
		// The request itself stays open (status 0); the owner's answer is kept on the broadcast.
		StubServer.put(req, "status", 0);
		StubServer.put(req, "add_time", server.now());
		server.add("requests", req);
		String bid = server.nextId("broadcasts", "id");
		JSONObject b = StubServer.obj("id", bid);
		StubServer.put(b, "request_id", rid);
		StubServer.put(b, "cid", cid);
		// The broadcast goes to the car's owner, read from the car's uid, so that owner's request
		// list finds it.
		StubServer.put(b, "owner_id", server.car(cid).optString("uid"));
		// 0 means unanswered; accepting sets 1 and refusing sets 2, as
		// ownerAgreesAndRefusesRequestsOfHisCar checks. Paying tests pass 1 so the renter can pay
		// at once.
		StubServer.put(b, "response", response);
		// No order yet; /order/add makes one from this broadcast later.
		StubServer.put(b, "oid", "");
		StubServer.put(b, "add_time", server.now());
		server.add("broadcasts", b);
		return bid;
	}

	/** A coupon worth faceValue held (usable) by the user; returns the held coupon's id. */
	String coupon(String uid, int faceValue) {
		// Adds the coupon, then a user_coupons row tying it to uid. Tests compare the returned
		// held id with the order's coupon_id and check the row's status after paying.
		String id = server.nextId("coupons", "id");
		JSONObject c = StubServer.obj("id", id);
		StubServer.put(c, "title", faceValue + "元代金券");
		StubServer.put(c, "description", "租车可用");
		StubServer.put(c, "face_value", faceValue);
		StubServer.put(c, "type", 1);
		StubServer.put(c, "image_big", server.url() + "/img/coupon.png");
		server.add("coupons", c);
		JSONObject held = StubServer.obj("id", server.nextId("user_coupons", "id"));
		StubServer.put(held, "uid", uid);
		StubServer.put(held, "coupon_id", id);
		StubServer.put(held, "get_type", 1);
		StubServer.put(held, "add_time", server.now());
		// Usable from a day ago to 30 days ahead, so the coupon is valid whenever the test runs.
		StubServer.put(held, "usable_start", server.now() - DAY);
		StubServer.put(held, "usable_end", server.now() + 30 * DAY);
		// 1 marks the coupon unused; a successful payment with it turns this to 0.
		StubServer.put(held, "status", 1);
		server.add("user_coupons", held);
		return held.optString("id");
	}

	/** A paid order (step 0) of renter 2 for car 3 of owner 3, made through the server's paths. */
	static String paidOrder(AppHarness t) {
		// An agreed broadcast (response 1) is turned into an order, which stays at step -1 until
		// started.
		ORDER o = APPTools.getOrderInfo(t.post("/order/add", "broadcast_id=" + ask(t.server, "2", "3", 1)));
		// Starting it with its own pay_fee for renter 2 marks it paid (step 0) without any payment
		// screen.
		assertTrue(t.post("/order/start", "oid=" + o.oid + "&fee=" + o.pay_fee + "&uid=2").contains("succ"));
		return o.oid;
	}

	/** Plays UnionPay's part: the pay screen the activity started answers, and its answer comes back. */
	void pay(ActivityController<? extends Activity> screen) {
		// The screen must have started UnionPay's PayActivity; that intent is reused to build it.
		Intent payIntent = started(screen.get());
		assertEquals(PayActivity.class.getName(), payIntent.getComponent().getClassName());
		// Pausing mimics leaving for the pay screen, so the result arrives through a resume, as on
		// a device.
		screen.pause();
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, payIntent).setup().get();
		// The pay screen's result code and intent come back as the activity result of the intent
		// that started it.
		shadowOf(screen.get()).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		screen.resume();
		// Runs the work the result posted on the main looper, so the result dialog exists before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		// Closes the result dialog with its negative button; each test then waits for what the
		// screen does next.
		result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/** Plays the album and the crop for a photo asked with a pick dialog: a JPEG file picked, the cut written where the crop is told, the picked file left as it was; returns the cut. */
	static byte[] pickPhoto(AppHarness test, Activity screen) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = (ListView) dialog.findViewById(R.id.mdialog_pick_list);
		// Item 1 of the pick dialog is the album choice, as the ACTION_PICK check below confirms.
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		Intent album = test.started(screen);
		assertEquals(Intent.ACTION_PICK, album.getAction());
		// A real 200 x 150 JPEG is written under SysConfig.SDCardPath, and its bytes are kept to
		// prove later that the crop left it alone.
		File f = new File(SysConfig.SDCardPath, "picked.jpg");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		byte[] picked = Files.readAllBytes(f.toPath());
		// The album answers with the file's Uri as its data.
		shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		Intent crop = test.started(screen);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop is told where to write through EXTRA_OUTPUT; the 4 x 3 cut goes to that path.
		File cut = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out = new FileOutputStream(cut);
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The picked file must still match byte for byte, so the crop wrote only to the output
		// path.
		assertTrue(Arrays.equals(picked, Files.readAllBytes(f.toPath())));
		// The crop answers with no data, so the screen has to read the cut from the path it gave.
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
		// The cut's bytes go back so the caller can match them against what reached the server.
		return Files.readAllBytes(cut.toPath());
	}

	/** Waits until the screen's loading dialog is gone (its request answered). */
	static void settled(AppHarness t) {
		// A screen that never showed a dialog also counts as settled.
		t.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void ownerAgreesAndRefusesRequestsOfHisCar() {
		// Two open requests (response 0) for car 1, from renters 2 and 4.
		String first = ask(server, "2", "1", 0);
		String second = ask(server, "4", "1", 0);
		loginAs("13800000001", "123456");
		MainNewActivity home = open(MainNewActivity.class, new Intent());
		click(home, R.id.main_order);
		// The order tile's started intent opens the orders screen the way a logged in owner
		// reaches it.
		OrderManageNewActivity orders = open(OrderManageNewActivity.class, started(home));
		click(orders, R.id.order_mana_owner);
		ExpandableListView groups = (ExpandableListView) orders.findViewById(R.id.order_mana_expandablelist);
		waitFor(() -> groups.getExpandableListAdapter() != null);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		// Both requests are for the same car, so they share one group with two children.
		assertEquals(1, adapter.getGroupCount());
		assertEquals(2, adapter.getChildrenCount(0));
		View row = adapter.getChildView(0, 0, false, null, groups);
		assertEquals("李女士", text(row, R.id.item_request_name));
		// 2 days 3 hours of a 180 a day car: 2 x 180 + 3 x 23, insurance 3 x 20
		assertEquals("489.00", text(row, R.id.item_request_money));

		// Accepting the first child answers the first request: its broadcast becomes 1 and it
		// leaves the list.
		row.findViewById(R.id.item_request_owner_accept).performClick();
		waitFor(() -> adapter.getChildrenCount(0) == 1);
		assertEquals(1, server.find("broadcasts", "id", first).optInt("response"));
		// The remaining request is now child 0; refusing it empties the group, which then
		// disappears.
		adapter.getChildView(0, 0, false, null, groups).findViewById(R.id.item_request_owner_refuse).performClick();
		waitFor(() -> adapter.getGroupCount() == 0);
		assertEquals(2, server.find("broadcasts", "id", second).optInt("response"));
	}

	@Test
	public void renterPaysAgreedCarWithCouponUnpaidThenPaid() {
		String broadcast = ask(server, "2", "3", 1);
		// Renter 2's seeded coupons are removed so the new 50 coupon is the only entry, at
		// position 0.
		for (JSONObject seed : server.findAll("user_coupons", "uid", "2")) {
			server.remove("user_coupons", seed);
		}
		String held = coupon("2", 50);
		loginAs("13800000002", "654321");
		OrderManageNewActivity orders = open(OrderManageNewActivity.class, new Intent());
		ListView cars = (ListView) orders.findViewById(R.id.order_mana_list);
		waitFor(() -> cars.getAdapter() != null && cars.getAdapter().getCount() == 1);
		// The reserved car's row opens the car detail with the broadcast id, in pay mode.
		cars.performItemClick(cars.getAdapter().getView(0, null, cars), 0, 0);
		Intent carIntent = started(orders);
		assertEquals(broadcast, carIntent.getStringExtra("broadcast_id"));
		CarDetailNewActivity car = open(CarDetailNewActivity.class, carIntent);
		assertEquals(View.VISIBLE, car.findViewById(R.id.car_new_de_bottom_forpay).getVisibility());
		click(car, R.id.car_new_de_pay);
		Intent payIntent = started(car);
		JSONObject order = server.find("orders", "broadcast_id", broadcast);
		// Pressing pay already made the order on the server, unpaid at step -1. This same object
		// is checked again after paying, so its fields are expected to change in place.
		assertEquals(-1, order.optInt("step"));

		// The started intent is retargeted and built through a controller, which pay() needs in
		// order to pause and resume the screen.
		ActivityController<RenterPaymentActivity> controller = Robolectric.buildActivity(RenterPaymentActivity.class,
				payIntent.setClass(app(), RenterPaymentActivity.class)).setup();
		RenterPaymentActivity payment = controller.get();
		// 2 days 3 hours of a 150 a day car: 300 + 3 x 19 rent, 60 insurance
		assertEquals("357.0", text(payment, R.id.pay_count));
		assertEquals("417.0", text(payment, R.id.pay_sum));
		waitFor(() -> payment.findViewById(R.id.renter_payment_layout).getVisibility() == View.VISIBLE);
		click(payment, R.id.renter_payment_layout);
		ListView coupons = (ListView) payment.findViewById(R.id.renter_payment_list);
		coupons.performItemClick(coupons.getAdapter().getView(0, null, coupons), 0, 0);
		// The 50 coupon comes off the total: 417 - 50 = 367.
		assertEquals("367.0", text(payment, R.id.pay_sum));
		click(payment, R.id.pay_checkbox);

		click(payment, R.id.payment_ok);
		// No success result was set for this first try, so the order stays at step -1 and the
		// screen stays open.
		pay(controller);
		assertEquals(-1, order.optInt("step"));
		assertFalse(payment.isFinishing());

		// From here UnionPay answers success; the coupon is chosen again before the second try.
		UPPayAssistEx.setResultForTest("success");
		coupons.performItemClick(coupons.getAdapter().getView(0, null, coupons), 0, 0);
		click(payment, R.id.payment_ok);
		pay(controller);
		waitFor(payment::isFinishing);
		// 0x2005 is the result code the payment screen finishes with once the order is paid.
		assertEquals(0x2005, shadowOf(payment).getResultCode());
		assertEquals(0, order.optInt("step"));
		assertEquals(held, order.optString("coupon_id"));
		// The order records the 367 actually paid, and the held coupon is spent (status 0).
		assertEquals(367.0, order.optDouble("paid"), 0.001);
		assertEquals(0, server.find("user_coupons", "id", held).optInt("status"));
	}

	@Test
	public void paymentShowsWhatItChargesAndTellsOfEachFailedStep() {
		String broadcast = ask(server, "2", "3", 1);
		for (JSONObject seed : server.findAll("user_coupons", "uid", "2")) {
			server.remove("user_coupons", seed);
		}
		coupon("2", 400);
		loginAs("13800000002", "654321");
		// The order is made directly and put in app().mOrder_current; the screen opened with only
		// forPay is given no order of its own.
		app().mOrder_current = APPTools.getOrderInfo(post("/order/add", "broadcast_id=" + broadcast));
		ActivityController<RenterPaymentActivity> controller = Robolectric.buildActivity(RenterPaymentActivity.class,
				new Intent(app(), RenterPaymentActivity.class).putExtra("forPay", true)).setup();
		RenterPaymentActivity payment = controller.get();
		waitFor(() -> payment.findViewById(R.id.renter_payment_layout).getVisibility() == View.VISIBLE);
		click(payment, R.id.renter_payment_layout);
		ListView coupons = (ListView) payment.findViewById(R.id.renter_payment_list);
		coupons.performItemClick(coupons.getAdapter().getView(0, null, coupons), 0, 0);
		// worth more than the 357 rent, the coupon pays off the rent; the 60 insurance is left
		assertEquals("60.0", text(payment, R.id.pay_sum));
		// opening the list again drops the choice, and its discount with it
		click(payment, R.id.renter_payment_layout);
		assertEquals("417.0", text(payment, R.id.pay_sum));
		coupons.performItemClick(coupons.getAdapter().getView(0, null, coupons), 0, 0);
		// The coupon is chosen again (sum back to 60) and the box ticked, so the tries below
		// differ only in the server's answers.
		click(payment, R.id.pay_checkbox);

		// no transaction number: the dialog closes, the user is told, and may try again
		JSONObject order = server.find("orders", "broadcast_id", broadcast);
		// The returned handler is routed back in once these failure cases are done.
		StubServer.Handler gettn = failing("/order/gettn");
		click(payment, R.id.payment_ok);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("获取交易流水失败,请重试!", ShadowToast.getTextOfLatestToast());
		assertTrue(payment.findViewById(R.id.payment_ok).isEnabled());
		// A tn that is present but empty is a separate failure with its own message.
		server.route("/order/gettn", r -> StubServer.obj("tn", "").toString());
		click(payment, R.id.payment_ok);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("无效的交易流水,请重试!", ShadowToast.getTextOfLatestToast());
		assertTrue(payment.findViewById(R.id.payment_ok).isEnabled());
		server.route("/order/gettn", gettn);

		// paid, but the order's start fails on the way: the user is asked to start it again
		StubServer.Handler start = failing("/order/start");
		UPPayAssistEx.setResultForTest("success");
		click(payment, R.id.payment_ok);
		pay(controller);
		AlertDialog retry = startRetried();
		// UnionPay was asked for the 60 left after the coupon, the amount the screen showed.
		assertEquals(60.0, order.optDouble("tn_amount"), 0.001);
		assertFalse(payment.isFinishing());
		assertEquals(-1, order.optInt("step"));
		server.route("/order/start", start);
		// The retry starts the order again, now with the route restored, and the screen finishes.
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(payment::isFinishing);
		assertEquals(0, order.optInt("step"));
	}

	/** Waits for the dialog that tells of a failed order start after paying; gives it back. */
	AlertDialog startRetried() {
		// The message is matched because the pay result dialog stays the latest alert dialog until
		// this one appears.
		waitFor(() -> answered("/order/start") && "支付成功，订单尚未开始，请重试".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void reserveListOpensCarInPayMode() {
		String broadcast = ask(server, "2", "4", 1);
		loginAs("13800000002", "654321");
		RenterReserveActivity reserve = open(RenterReserveActivity.class, new Intent());
		// The inner ListView of the PullToRefreshListView carries header rows, so data rows start
		// at getHeaderViewsCount().
		ListView cars = ((PullToRefreshListView) reserve.findViewById(R.id.my_re_list)).getRefreshableView();
		waitFor(() -> cars.getAdapter() != null && cars.getAdapter().getCount() == 1 + cars.getHeaderViewsCount());
		int row = cars.getHeaderViewsCount();
		// Clicks the first data row, offset past the headers, with its own item id.
		cars.performItemClick(cars.getAdapter().getView(row, null, cars), row, cars.getAdapter().getItemId(row));
		Intent carIntent = started(reserve);
		assertEquals(broadcast, carIntent.getStringExtra("broadcast_id"));
		CarDetailNewActivity car = open(CarDetailNewActivity.class, carIntent);
		assertEquals(View.VISIBLE, car.findViewById(R.id.car_new_de_bottom_forpay).getVisibility());
	}

	@Test
	public void reserveListEndsItsDialogOnErrorsAndPagesFromPageOneWhenReopened() {
		// With 15 agreed requests the first load shows all 15, and the pull up that follows asks
		// for page 2.
		for (int i = 0; i < 15; i++) {
			ask(server, "2", "4", 1);
		}
		loginAs("13800000002", "654321");
		String path = "/order/getrequest";
		// The second round opens a fresh screen after the first one paged. It must start from page
		// 1 again, so its pull up still asks for page 2, not 3.
		for (int round = 0; round < 2; round++) {
			// it loads on create and again on resume
			ActivityController<RenterReserveActivity> controller = Robolectric.buildActivity(RenterReserveActivity.class,
					new Intent(app(), RenterReserveActivity.class)).create();
			// Waiting for the create load to end keeps it apart from the load on resume.
			waitFor(() -> !loading());
			RenterReserveActivity reserve = controller.start().postCreate(null).resume().visible().get();
			PullToRefreshListView ptr = (PullToRefreshListView) reserve.findViewById(R.id.my_re_list);
			ListView cars = ptr.getRefreshableView();
			waitFor(() -> !loading() && cars.getAdapter().getCount() == 15 + cars.getHeaderViewsCount());
			int asked = calls(path);
			// Dragging from y 400 to y 10 is a pull up, which loads the next page.
			drag(ptr, 400, 10);
			waitFor(() -> calls(path) == asked + 1 && answered(path) && !ptr.isRefreshing());
			assertEquals("2", last(path).param("page"));
			reserve.finish();
		}
		// Then a failing route and an error answer: each open must still end its loading dialog.
		failing(path);
		open(RenterReserveActivity.class, new Intent());
		waitFor(() -> answered(path) && !loading());
		server.route(path, r -> StubServer.err("用户不存在"));
		open(RenterReserveActivity.class, new Intent());
		waitFor(() -> answered(path) && !loading());
	}

	@Test
	public void olderOrderListEndsItsDialogAndPullsWhenRequestsFail() {
		for (int i = 0; i < 15; i++) {
			// Fifteen more orders like order 1, each with a fresh oid and at step 0.
			JSONObject o = StubServer.copy(server.order("1"));
			StubServer.put(o, "oid", server.nextId("orders", "oid"));
			StubServer.put(o, "step", 0);
			server.add("orders", o);
		}
		loginAs("13800000002", "654321");
		OrderManageActivity orders = open(OrderManageActivity.class, new Intent().putExtra("Role", SysConfig.RENTER));
		PullToRefreshListView ptr = (PullToRefreshListView) orders.findViewById(R.id.order_mana_list);
		ListView rows = ptr.getRefreshableView();
		String path = "/order/list";
		waitFor(() -> answered(path) && !loading() && rows.getAdapter().getCount() == 15 + rows.getHeaderViewsCount());
		failing(path);
		// a pull down, then two pulls up: each ends, and the failed page is asked again
		float[][] pulls = { { 10, 300 }, { 400, 10 }, { 400, 10 } };
		for (float[] pull : pulls) {
			int asked = calls(path);
			drag(ptr, pull[0], pull[1]);
			waitFor(() -> calls(path) == asked + 1 && answered(path) && !ptr.isRefreshing());
		}
		// Both failed pulls up asked for page 2, so a failed page does not move the page on.
		assertEquals("2", last(path).param("page"));
		// The finish tab's load fails too and must still close its dialog.
		click(orders, R.id.order_mana_finish);
		waitFor(() -> answered(path) && !loading());
	}

	@Test
	public void ordersScreenKeepsTheOwnersRequestTabAndEndsItsDialogOnErrors() {
		String asked = ask(server, "2", "1", 0);
		loginAs("13800000001", "123456");
		ActivityController<OrderManageNewActivity> controller = Robolectric.buildActivity(OrderManageNewActivity.class,
				new Intent(app(), OrderManageNewActivity.class)).setup();
		OrderManageNewActivity orders = controller.get();
		ExpandableListView groups = (ExpandableListView) orders.findViewById(R.id.order_mana_expandablelist);
		waitFor(() -> !loading());
		// Visits the owner, act and request tabs in turn, ending on the request tab, which the
		// pause and resume below must keep.
		int[] tabs = { R.id.order_mana_owner, R.id.order_mana_act, R.id.order_mana_request };
		for (int tab : tabs) {
			click(orders, tab);
			waitFor(() -> answered("/order/getrequestnew") && answered("/order/list") && !loading());
		}
		// The owner's one open request shows as one group.
		assertEquals(1, groups.getExpandableListAdapter().getGroupCount());
		// the request is refused elsewhere; back on this screen the request tab reloads, empty
		assertTrue(post("/order/disposerequest", "broadcast_id=" + asked + "&response=2").contains("succ"));
		controller.pause().resume();
		waitFor(() -> answered("/order/getrequestnew") && !loading());
		assertEquals(View.VISIBLE, groups.getVisibility());
		assertEquals(0, groups.getAdapter().getCount());

		// With each path failing in turn, the resume and the act, renter and request tabs must
		// each still close their loading dialog.
		failing("/order/getrequestnew");
		controller.pause().resume();
		waitFor(() -> answered("/order/getrequestnew") && !loading());
		failing("/order/list");
		click(orders, R.id.order_mana_act);
		waitFor(() -> answered("/order/list") && !loading());
		failing("/order/getrequest");
		click(orders, R.id.order_mana_renter);
		waitFor(() -> answered("/order/list") && !loading());
		click(orders, R.id.order_mana_request);
		waitFor(() -> answered("/order/getrequest") && !loading());
	}

	@Test
	public void orderListsAndDetailShowTheStepAndItsActions() {
		// Renter 2's paid order for car 3 (step 0); the seeded order 1 shows under the finish tab.
		String oid = paidOrder(this);
		loginAs("13800000002", "654321");
		OrderManageNewActivity orders = open(OrderManageNewActivity.class, new Intent());
		ListView list = (ListView) orders.findViewById(R.id.order_mana_list);
		settled(this);
		click(orders, R.id.order_mana_act);
		// Switching tabs replaces the adapter, so the test waits until it is an AdapterOrder.
		waitFor(() -> list.getAdapter() instanceof adapter.AdapterOrder);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("订单已支付", text(row, R.id.item_order_car_stat));
		click(orders, R.id.order_mana_finish);
		// The finish tab holds the seeded order 1, completed and rated by both sides.
		waitFor(() -> list.getAdapter().getCount() == 1 && ((adapter.AdapterOrder) list.getAdapter()).getItem(0) != null
				&& ((ORDER) ((adapter.AdapterOrder) list.getAdapter()).getItem(0)).oid.equals("1"));
		assertEquals("订单已完成，双方已评价", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.item_order_car_stat)).getText().toString());

		click(orders, R.id.order_mana_act);
		waitFor(() -> ((ORDER) list.getAdapter().getItem(0)).oid.equals(oid));
		// Opening the row passes the oid and the renter role to the detail screen.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent detailIntent = started(orders);
		assertEquals(oid, detailIntent.getStringExtra("Oid"));
		assertEquals(SysConfig.RENTER, detailIntent.getIntExtra("Role", 0));
		OrderDetailActivity detail = open(OrderDetailActivity.class, detailIntent);
		// The detail fills in once app().mOrder_current holds this order.
		waitFor(() -> app().mOrder_current != null && app().mOrder_current.oid.equals(oid));
		assertEquals("丰田 卡罗拉", text(detail, R.id.order_detail_brand));
		assertEquals(R.drawable.now_go, shadowOf(((ImageView) detail.findViewById(R.id.flag_1)).getDrawable()).getCreatedFromResId());
		// A paid order that is not yet picked up refuses the return step with a toast, and its
		// pick-up step opens RenterGetCarActivity.
		click(detail, R.id.order_detail_return);
		assertEquals("尚未取车不可进行还车操作", ShadowToast.getTextOfLatestToast());
		click(detail, R.id.order_detail_get);
		assertEquals(RenterGetCarActivity.class.getName(), started(detail).getComponent().getClassName());

		// the owner sees it in the older list
		loginAs("13800000003", "abc123");
		OrderManageActivity older = open(OrderManageActivity.class, new Intent().putExtra("Role", SysConfig.OWNER));
		ListView rows = ((PullToRefreshListView) older.findViewById(R.id.order_mana_list)).getRefreshableView();
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1 + rows.getHeaderViewsCount());
		View ownerRow = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
		assertEquals("京C20150", text(ownerRow, R.id.item_order_car_number));
	}

	@Test
	public void switchingOrderTabsLeavesNoNewRequestThreadsRunning() {
		String oid = paidOrder(this);
		loginAs("13800000002", "654321");
		OrderManageNewActivity orders = open(OrderManageNewActivity.class, new Intent());
		ListView list = (ListView) orders.findViewById(R.id.order_mana_list);
		settled(this);
		// Dispatchers are counted before three rounds of tab switches. Afterwards the count must
		// fall back to that level, so no switch leaves a request thread running.
		long before = dispatchers();
		for (int i = 0; i < 3; i++) {
			click(orders, R.id.order_mana_finish);
			waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
					&& ((ORDER) list.getAdapter().getItem(0)).oid.equals("1"));
			click(orders, R.id.order_mana_act);
			waitFor(() -> list.getAdapter().getCount() == 1 && ((ORDER) list.getAdapter().getItem(0)).oid.equals(oid));
		}
		waitFor(() -> dispatchers() <= before);
	}

	@Test
	public void renterUploadsPapersAndIsVerified() throws Exception {
		loginAs("13800000004", "111111");
		ActivityController<RenterAuthenActivity> controller = Robolectric.buildActivity(RenterAuthenActivity.class,
				new Intent(app(), RenterAuthenActivity.class)).setup();
		RenterAuthenActivity authen = controller.get();
		TextView state = (TextView) authen.findViewById(R.id.my_identify_basic_stat);
		// User 4 starts unverified.
		assertFalse("已认证".equals(state.getText().toString()));
		click(authen, R.id.my_identify_basic);
		// Pausing and stopping mimics leaving for the basic screen; the restart and resume at the
		// end make the screen show the new state.
		controller.pause().stop();
		RenterAuthenBasicActivity basic = open(RenterAuthenBasicActivity.class, started(authen));
		// One photo for each of the three papers; uploads reach the server in order under keys u1,
		// u2 and u3.
		int[] slots = { R.id.renter_car_authen_id, R.id.renter_car_authen_drive_lic, R.id.renter_car_authen_credit };
		for (int i = 0; i < slots.length; i++) {
			click(basic, slots[i]);
			byte[] cut = pickPhoto(this, basic);
			final int uploaded = i + 1;
			waitFor(() -> server.uploads.size() == uploaded);
			// The server received the cut, not the picked photo.
			assertTrue(Arrays.equals(cut, server.uploads.get("u" + uploaded)));
			// Each upload's dialog must close before the next slot is clicked.
			settled(this);
		}
		click(basic, R.id.renter_car_authen_ok);
		// Submitting marks the renter verified, both in the app's user and on the server.
		waitFor(() -> app().mUser.flag_renter == 1);
		assertEquals(1, server.userById("4").optInt("flag_renter"));
		click(basic, R.id.authen_drivelic_ok);
		assertTrue(basic.isFinishing());
		controller.restart().resume();
		assertEquals("已认证", state.getText().toString());
	}

	@Test
	public void paymentMethodScreenPaysTheOrderItIsGiven() {
		String held = coupon("2", 30);
		// An unpaid order (step -1) of renter 2 is given to the screen as an extra, together with
		// the held coupon's id.
		ORDER order = APPTools.getOrderInfo(post("/order/add", "broadcast_id=" + ask(server, "2", "3", 1)));
		ActivityController<RenterPaymentMethodActivity> controller = Robolectric.buildActivity(
				RenterPaymentMethodActivity.class, new Intent(app(), RenterPaymentMethodActivity.class)
						.putExtra("Order", order).putExtra("Coupon", held)).setup();
		RenterPaymentMethodActivity method = controller.get();
		// The sum shown is the full 357 + 60, with no coupon taken off.
		assertEquals("417.0", text(method, R.id.pay_method_sum));
		UPPayAssistEx.setResultForTest("success");
		// pay_method_3 leads to UnionPay's pay screen; the tn comes through /sim/gettn, as checked
		// at the end.
		click(method, R.id.pay_method_3);
		pay(controller);
		waitFor(method::isFinishing);
		JSONObject paid = server.order(order.oid);
		assertEquals(0, paid.optInt("step"));
		assertEquals(held, paid.optString("coupon_id"));
		assertTrue(server.calls.stream().anyMatch(r -> r.path.equals("/sim/gettn")));
	}

	@Test
	public void paymentMethodScreenStartsThePaidOrderAgainAfterAFailedStart() {
		ORDER order = APPTools.getOrderInfo(post("/order/add", "broadcast_id=" + ask(server, "2", "3", 1)));
		ActivityController<RenterPaymentMethodActivity> controller = Robolectric.buildActivity(
				RenterPaymentMethodActivity.class, new Intent(app(), RenterPaymentMethodActivity.class)
						.putExtra("Order", order)).setup();
		// The order start after paying fails once; the retry dialog then starts it again with the
		// route restored.
		StubServer.Handler start = failing("/order/start");
		UPPayAssistEx.setResultForTest("success");
		click(controller.get(), R.id.pay_method_3);
		pay(controller);
		AlertDialog retry = startRetried();
		assertFalse(controller.get().isFinishing());
		server.route("/order/start", start);
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(controller.get()::isFinishing);
		assertEquals(0, server.order(order.oid).optInt("step"));
	}

}
