/*
 * Walks one rental order through its steps on real screens: getting the car with photos, asking
 * for and confirming the return, then evaluations by both sides and sharing. It also covers
 * evaluation paging, the owner's request lists and failure paths. Orders are prepared by posting
 * the server's own step paths, so each test starts from a known step without driving earlier
 * screens. Screens are entered as the app enters them, through the order detail screen. The
 * helpers wait for the loads they start, so assertions run only once every stub server call has
 * been answered.
 */
package cn.dalrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adapter.AdapterOrder;
import constants.SysConfig;
import entity.ORDER;
import opt.APPTools;
import pulltorefresh.PullToRefreshListView;
import server.StubServer;

/** The trip: get the car, return it, evaluate and share; a user's evaluations; the requests a car received. */
public class TripTest extends AppHarness {

	/** A paid order of renter 2 for car 3 of owner 3, moved on by the server's own paths to the step. */
	String order(int step) {
		// order(n) posts the first n paths in turn, and each moves the stored step up by one. For
		// example, order(2) posts fetchcar, then returncar with type=1, and leaves the order at
		// step 2; order(4) also stores the renter's grade 4 review of owner 3.
		String oid = RentingTest.paidOrder(this);
		String[][] steps = { { "/order/fetchcar", "" }, { "/order/returncar", "&type=1" }, { "/order/returncar", "&type=2" },
				{ "/order/evaluate", "&from=2&to=3&type=1&grade=4&evaluation=" + "好车" } };
		for (int i = 0; i < step; i++) {
			// Each prepared step must answer with succ, so a broken setup fails here rather than
			// on a later screen.
			assertTrue(post(steps[i][0], "oid=" + oid + steps[i][1]).contains("succ"));
		}
		return oid;
	}

	/** The order's detail screen as the order lists open it, loaded. */
	OrderDetailActivity detail(String oid, int role) {
		// Keeps the previous current order so that the wait below requires a new object for this
		// oid; a leftover order with the same oid does not count as loaded.
		ORDER before = app().mOrder_current;
		OrderDetailActivity detail = open(OrderDetailActivity.class, new Intent().putExtra("Oid", oid).putExtra("Role", role));
		waitFor(() -> app().mOrder_current != before && app().mOrder_current != null && app().mOrder_current.oid.equals(oid));
		return detail;
	}

	/** The screen the detail screen opens with this view, loaded. */
	<T extends Activity> T stage(OrderDetailActivity detail, int view, Class<T> screen) {
		click(detail, view);
		Intent next = started(detail);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		T shown = open(screen, next);
		// Waits until every recorded call has its answer, reading the call log while holding its
		// monitor.
		waitFor(() -> {
			synchronized (server.calls) {
				return server.calls.stream().allMatch(r -> r.answered);
			}
		});
		RentingTest.settled(this);
		return shown;
	}

	@Test
	public void renterPhotographsTheCarAndConfirmsGettingIt() throws Exception {
		String oid = order(0);
		loginAs("13800000002", "654321");
		OrderDetailActivity detail = detail(oid, SysConfig.RENTER);
		RenterGetCarActivity getCar = stage(detail, R.id.order_detail_get, RenterGetCarActivity.class);
		// Tapping slot 2 and then taking a photo uploads it straight away.
		click(getCar, R.id.get_car_2);
		takePhoto(getCar);
		waitFor(() -> server.uploads.size() == 1);
		// The upload query sends type 10, this order's id and the slot number, 2, as orderby.
		Map<String, String> query = server.uploadQueries.get("u1");
		assertEquals("10", query.get("type"));
		assertEquals(oid, query.get("oid"));
		assertEquals("2", query.get("orderby"));
		ImageView slot = (ImageView) getCar.findViewById(R.id.get_car_2);
		// The slot counts as filled only once the uploaded image has been fetched back and shown.
		waitFor(() -> server.calls.stream().anyMatch(r -> r.path.equals("/img/u1.png")) && shown(slot));
		// a gallery photo: the crop's cut is uploaded, the picked photo is left as it was
		click(getCar, R.id.get_car_3);
		byte[] cut = RentingTest.pickPhoto(this, getCar);
		waitFor(() -> server.uploads.size() == 2);
		// The second upload is byte for byte the crop's output.
		assertTrue(java.util.Arrays.equals(cut, server.uploads.get("u2")));

		click(getCar, R.id.get_car_ok);
		// Confirming closes the screen and sets the order to step 1, both on the server and in the
		// app's current order.
		waitFor(getCar::isFinishing);
		assertEquals(1, server.order(oid).optInt("step"));
		assertEquals(1, app().mOrder_current.step);

		// opened again, it shows the stored photo in its slot and no more confirm button
		RenterGetCarActivity again = open(RenterGetCarActivity.class, new Intent().putExtra("Role", SysConfig.RENTER));
		// Reopened, slot 2 shows the stored photo, while unused slot 1 shows only its placeholder
		// and the confirm button is gone.
		ImageView stored = (ImageView) again.findViewById(R.id.get_car_2);
		waitFor(() -> shown(stored));
		assertEquals(View.GONE, again.findViewById(R.id.get_car_ok).getVisibility());
		assertFalse(shown((ImageView) again.findViewById(R.id.get_car_1)));
	}

	// an image that arrived over the network, not a resource placeholder
	static boolean shown(ImageView v) {
		Drawable d = v.getDrawable();
		// A view with no drawable counts as not shown.
		return d != null && shadowOf(d).getCreatedFromResId() == -1;
	}

	@Test
	public void renterAsksToReturnAndOwnerConfirms() {
		String oid = order(1);
		loginAs("13800000002", "654321");
		RenterReturnCarActivity renter = stage(detail(oid, SysConfig.RENTER), R.id.order_detail_return,
				RenterReturnCarActivity.class);
		// The renter's screen shows the owner's phone number.
		assertEquals("13800000003", text(renter, R.id.return_car_owner_tel));
		assertEquals("\u8fd8\u8f66\u7533\u8bf7", text(renter, R.id.return_car_ok));
		assertEquals("357.0 \u5143", text(renter, R.id.return_car_cost_pre));
		// The renter's request moves the order from step 1 to step 2.
		click(renter, R.id.return_car_ok);
		waitFor(renter::isFinishing);
		assertEquals(2, server.order(oid).optInt("step"));

		loginAs("13800000003", "abc123");
		RenterReturnCarActivity owner = stage(detail(oid, SysConfig.OWNER), R.id.order_detail_return,
				RenterReturnCarActivity.class);
		// For the owner the same field holds the renter's number, under a different label.
		assertEquals("13800000002", text(owner, R.id.return_car_owner_tel));
		assertEquals("\u7ea6\u5ba2\u7535\u8bdd", text(owner, R.id.return_car_owner_tel_tv));
		click(owner, R.id.return_car_ok);
		// In this alert the negative button carries out the return, taking the order to step 3.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(owner::isFinishing);
		assertEquals(3, server.order(oid).optInt("step"));
	}

	@Test
	public void bothSidesEvaluateAndTheRenterShares() {
		String oid = order(3);
		loginAs("13800000002", "654321");
		RenterShareActivity renter = stage(detail(oid, SysConfig.RENTER), R.id.order_detail_share, RenterShareActivity.class);
		((EditText) renter.findViewById(R.id.order_detail_share_edittext)).setText("车很干净");
		((RatingBar) renter.findViewById(R.id.order_detail_share_star)).setRating(4);
		click(renter, R.id.order_detail_share_review);
		waitFor(renter::isFinishing);
		JSONObject order = server.order(oid);
		// The renter's review moves step 3 to 4, and owner_first_evaluted stays 0.
		assertEquals(4, order.optInt("step"));
		assertEquals(0, order.optInt("owner_first_evaluted"));

		loginAs("13800000003", "abc123");
		RenterShareActivity owner = stage(detail(oid, SysConfig.OWNER), R.id.order_detail_share, RenterShareActivity.class);
		// At step 4 the owner can still write a review.
		assertTrue(owner.findViewById(R.id.order_detail_share_edittext).isEnabled());
		((EditText) owner.findViewById(R.id.order_detail_share_edittext)).setText("按时还车");
		click(owner, R.id.order_detail_share_review);
		waitFor(owner::isFinishing);
		assertEquals(5, order.optInt("step"));
		JSONObject review = server.find("evaluations", "evaluation", "按时还车");
		assertEquals("2", review.optString("to_uid"));
		// The owner set no stars, and the stored review to user 2 has grade 5.
		assertEquals(5, review.optInt("grade"));

		loginAs("13800000002", "654321");
		RenterShareActivity again = stage(detail(oid, SysConfig.RENTER), R.id.order_detail_share, RenterShareActivity.class);
		// Reopened by the renter, the screen loads the stored text and stars and hides the submit
		// button.
		waitFor(() -> text(again, R.id.order_detail_share_edittext).equals("车很干净"));
		assertEquals(4, ((RatingBar) again.findViewById(R.id.order_detail_share_star)).getRating(), 0.01);
		assertEquals(View.GONE, again.findViewById(R.id.order_detail_share_review).getVisibility());
		// Counts are taken before sharing because the static request lists may still hold earlier
		// requests.
		int wx = WXAPIFactory.sentReqs.size();
		int weibo = WeiboShareSDK.sentRequests.size();
		click(again, R.id.order_detail_share_share);
		ShadowDialog.getLatestDialog().findViewById(R.id.user_share_weixin).performClick();
		click(again, R.id.order_detail_share_share);
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.user_share_weibo).performClick();
		// Exactly one request per SDK was sent, and the share dialog closes after a choice.
		assertEquals(wx + 1, WXAPIFactory.sentReqs.size());
		assertEquals(weibo + 1, WeiboShareSDK.sentRequests.size());
		assertFalse(share.isShowing());
	}

	@Test
	public void evaluationsOfAnOwnerAndARenterArePaged() {
		// Fifteen reviews of user 1 by user 2, each 100 seconds after the last, so the one
		// numbered 14 is the newest; with user 1's seeded review that makes 16, one more than a
		// page.
		for (int i = 0; i < 15; i++) {
			JSONObject e = StubServer.obj("id", server.nextId("evaluations", "id"));
			StubServer.put(e, "oid", "1");
			StubServer.put(e, "from_uid", "2");
			StubServer.put(e, "to_uid", "1");
			StubServer.put(e, "cid", "1");
			StubServer.put(e, "type", 1);
			StubServer.put(e, "grade", 3);
			StubServer.put(e, "evaluation", "第" + i + "次");
			StubServer.put(e, "add_time", 1735960000L + 100 * (i + 1));
			server.add("evaluations", e);
		}
		UserEvaDetailOwnerActivity owner = open(UserEvaDetailOwnerActivity.class, new Intent().putExtra("Name", "张先生")
				.putExtra("Uid", "1").putExtra("Img", server.url() + "/img/avatar1.png"));
		PullToRefreshListView ptr = (PullToRefreshListView) owner.findViewById(R.id.owner_eva_detail_list);
		ListView list = ptr.getRefreshableView();
		// Adapter counts include any header views, so the header count is added before comparing.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 15 + list.getHeaderViewsCount());
		// Position equal to the header count is the first data row.
		View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("第14次", text(first, R.id.item_eva_content));
		assertEquals("李女士", text(first, R.id.item_eva_name));
		pullUp(ptr);
		waitFor(() -> list.getAdapter().getCount() == 16 + list.getHeaderViewsCount());
		// Position 15 after the headers is the sixteenth row, the seeded review.
		View last = list.getAdapter().getView(15 + list.getHeaderViewsCount(), null, list);
		assertEquals("车况很好，车主很准时。", text(last, R.id.item_eva_content));

		UserEvaDetailRenterActivity renter = open(UserEvaDetailRenterActivity.class, new Intent().putExtra("Uid", "2"));
		ListView reviews = ((PullToRefreshListView) renter.findViewById(R.id.renter_eva_detail_list)).getRefreshableView();
		waitFor(() -> reviews.getAdapter() != null && reviews.getAdapter().getCount() == 1 + reviews.getHeaderViewsCount());
		assertEquals("李娜", text(renter, R.id.renter_eva_detail_name));
		View row = reviews.getAdapter().getView(reviews.getHeaderViewsCount(), null, reviews);
		assertEquals("准时还车，爱惜车辆。", text(row, R.id.item_eva_content));
	}

	// drags the list up from its end, as a finger would
	void pullUp(PullToRefreshListView ptr) {
		ListView list = ptr.getRefreshableView();
		// Selects the last row so the list sits at its end, then idles the main looper so the
		// selection applies before any touch arrives.
		list.setSelection(list.getAdapter().getCount() - 1);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		long t = SystemClock.uptimeMillis();
		// Down at y 300, moves to 150 and then 10 at 50 ms intervals, then up: a 290 pixel upward
		// drag.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 150, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 10, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void ownerSeesAndAnswersTheRequestsOneCarReceived() {
		// Two requests for car 1, by users 2 and 4, and one by user 2 for car 2; the screen for
		// car 1 must list only the first two.
		String first = RentingTest.ask(server, "2", "1", 0);
		RentingTest.ask(server, "4", "1", 0);
		RentingTest.ask(server, "2", "2", 0);
		loginAs("13800000001", "123456");
		OwnerReceivedActivity received = open(OwnerReceivedActivity.class, new Intent().putExtra("cid", "1"));
		ListView list = ((PullToRefreshListView) received.findViewById(R.id.owner_received_list)).getRefreshableView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + list.getHeaderViewsCount());
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("李女士", text(row, R.id.item_request_owner_renter));
		assertEquals("拒绝", text(row, R.id.item_request_owner_refuse));
		assertEquals("同意", text(row, R.id.item_request_owner_accept));
		// Accepting removes that row and stores response 1 on the request.
		row.findViewById(R.id.item_request_owner_accept).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1 + list.getHeaderViewsCount());
		assertEquals(1, server.find("broadcasts", "id", first).optInt("response"));
	}

	@Test
	public void ownerAnswersTwoRequestsOfACarBeforeTheRepliesCome() {
		String first = RentingTest.ask(server, "2", "1", 0);
		String second = RentingTest.ask(server, "4", "1", 0);
		loginAs("13800000001", "123456");
		OrderManageNewActivity orders = open(OrderManageNewActivity.class,
				new Intent().putExtra("cid", "1").putExtra("role", SysConfig.OWNER));
		android.widget.ExpandableListView groups = (android.widget.ExpandableListView) orders
				.findViewById(R.id.order_mana_expandablelist);
		waitFor(() -> groups.getExpandableListAdapter() != null);
		android.widget.ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		// Both child views are built before either click, so the second answer goes out before the
		// first reply returns.
		View one = adapter.getChildView(0, 0, false, null, groups);
		View two = adapter.getChildView(0, 1, true, null, groups);
		one.findViewById(R.id.item_request_owner_accept).performClick();
		two.findViewById(R.id.item_request_owner_refuse).performClick();
		// Accept stores 1 and refuse stores 2, and the car's group disappears once both are
		// answered.
		waitFor(() -> adapter.getGroupCount() == 0);
		assertEquals(1, server.find("broadcasts", "id", first).optInt("response"));
		assertEquals(2, server.find("broadcasts", "id", second).optInt("response"));
	}

	@Test
	public void failedRequestListsCloseTheDialogCompleteThePullsAndAskThePageAgain() {
		loginAs("13800000001", "123456");
		failing("/order/getrequest");
		OwnerReceivedActivity received = open(OwnerReceivedActivity.class, new Intent().putExtra("cid", "1"));
		PullToRefreshListView ptr = (PullToRefreshListView) received.findViewById(R.id.owner_received_list);
		// The first load fails; once it is answered and things settle, the loading dialog must be
		// closed.
		waitFor(() -> calls("/order/getrequest") == 1 && answered("/order/getrequest"));
		settle();
		assertFalse(loading());
		// A pull down retries the list and its indicator must stop.
		drag(ptr, 10, 300);
		waitFor(() -> calls("/order/getrequest") == 2 && !ptr.isRefreshing());
		// Both load-mores ask for page 2: no page ever loaded, and a failed load must leave the
		// page number where it was.
		for (int pull = 3; pull <= 4; pull++) {
			final int n = pull;
			drag(ptr, 400, 10);
			waitFor(() -> calls("/order/getrequest") == n && !ptr.isRefreshing());
			assertEquals("2", last("/order/getrequest").param("page"));
		}
	}

	@Test
	public void ownerCannotConfirmAReturnBeforeTheRenterAsks() {
		String oid = order(1);
		// the owner may open the return screen at step 1, but cannot confirm before the renter asks
		loginAs("13800000003", "abc123");
		RenterReturnCarActivity owner = stage(detail(oid, SysConfig.OWNER), R.id.order_detail_return,
				RenterReturnCarActivity.class);
		// At step 1 the confirm is refused with a toast, the screen stays open and the stored step
		// stays 1.
		click(owner, R.id.return_car_ok);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> "约客尚未申请还车".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(owner.isFinishing());
		assertEquals(1, server.order(oid).optInt("step"));
	}

	@Test
	public void atStepFourOnlyTheSideThatEvaluatedSeesItDone() {
		String oid = order(4);
		// Fetches the order as each side's list gets it and renders each through the list adapter
		// for that role.
		ORDER renterView = APPTools.getOrderList(post("/order/list", "uid=2&type=1&isrenter=1")).get(0);
		ORDER ownerView = APPTools.getOrderList(post("/order/list", "uid=3&type=1&isrenter=2")).get(0);
		assertEquals(oid, renterView.oid);
		TextView renterRow = (TextView) new AdapterOrder(new java.util.ArrayList<ORDER>(java.util.Arrays.asList(renterView)),
				app(), SysConfig.RENTER).getView(0, null, null).findViewById(R.id.item_order_car_stat);
		TextView ownerRow = (TextView) new AdapterOrder(new java.util.ArrayList<ORDER>(java.util.Arrays.asList(ownerView)),
				app(), SysConfig.OWNER).getView(0, null, null).findViewById(R.id.item_order_car_stat);
		assertEquals("您已评价", renterRow.getText().toString());
		assertEquals("还车完成，待评价", ownerRow.getText().toString());

		loginAs("13800000002", "654321");
		RenterShareActivity renter = stage(detail(oid, SysConfig.RENTER), R.id.order_detail_share, RenterShareActivity.class);
		// The renter's own review comes back read-only with its text.
		waitFor(() -> !renter.findViewById(R.id.order_detail_share_edittext).isEnabled());
		assertEquals("好车", text(renter, R.id.order_detail_share_edittext));
		loginAs("13800000003", "abc123");
		RenterShareActivity owner = stage(detail(oid, SysConfig.OWNER), R.id.order_detail_share, RenterShareActivity.class);
		// The owner has not reviewed yet, so the field stays editable and the submit button
		// visible.
		assertTrue(owner.findViewById(R.id.order_detail_share_edittext).isEnabled());
		assertEquals(View.VISIBLE, owner.findViewById(R.id.order_detail_share_review).getVisibility());
	}

	@Test
	public void detailActsOnlyOnItsOwnOrder() {
		String oid = order(0);
		loginAs("13800000002", "654321");
		failing("/order/info");
		// Clearing the current order leaves the detail screen no order to act on while its info
		// request fails.
		app().mOrder_current = null;
		OrderDetailActivity detail = open(OrderDetailActivity.class, new Intent().putExtra("Oid", oid)
				.putExtra("Role", SysConfig.RENTER));
		click(detail, R.id.order_detail_call);
		waitFor(() -> answered("/order/info") && "网络错误".equals(ShadowToast.getTextOfLatestToast()));
		// an order left by an earlier screen is not this one
		app().mOrder_current = APPTools.getOrderList(post("/order/list", "uid=2&type=2&isrenter=1")).get(0);
		// Neither the car button nor the get button starts a screen for that other order.
		click(detail, R.id.order_detail_car);
		click(detail, R.id.order_detail_get);
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void returnScreenClosesItsLoadingDialogWhenTheInfoFails() {
		String oid = order(1);
		loginAs("13800000002", "654321");
		OrderDetailActivity detail = detail(oid, SysConfig.RENTER);
		// First a transport failure, then an error reply with a message: both must close the
		// loading dialog, and the error's message must show as a toast.
		failing("/order/returncarinfo");
		click(detail, R.id.order_detail_return);
		open(RenterReturnCarActivity.class, started(detail));
		waitFor(() -> answered("/order/returncarinfo") && !loading());
		server.route("/order/returncarinfo", r -> StubServer.err("订单不存在"));
		click(detail, R.id.order_detail_return);
		open(RenterReturnCarActivity.class, started(detail));
		waitFor(() -> answered("/order/returncarinfo") && !loading());
		assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
	}
}
