/*
 * These tests drive the car detail screens against StubServer through the AppHarness helpers
 * (open, click, waitFor, started, loginAs, post, failing, calls). Each test seeds or reads the
 * server's collections (evaluations, requests, broadcasts, favourites), works the activity, and
 * then checks both the views and the server rows. The time dialogs start from the device clock, so
 * tests that open them set it first with deviceClockNow. The dialog helpers act on the latest
 * shown dialog and idle the main looper after a click, so work posted by the click runs before the
 * next assertion.
 */
package cn.dalrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import opt.APPTools;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adapter.AdapterCalenderGridView;
import entity.CalenderItem;
import entity.EVALUATE;
import pulltorefresh.PullToRefreshListView;
import server.StubServer;
import view.MyGridView;

/** The car detail screens: the car, its map, options and reviews, favourite, share and the request for it. */
public class CarDetailTest extends AppHarness {

	/** Opens the detail as the finder does and waits for the server's car. */
	private CarDetailNewActivity detail(String cid) {
		// A non-empty title means the server's car reply has reached the screen, so callers can
		// read every field at once.
		final CarDetailNewActivity a = open(CarDetailNewActivity.class, new Intent().putExtra("type", 0).putExtra("cid", cid));
		waitFor(() -> text(a, R.id.car_new_de_title).length() > 0);
		return a;
	}

	private static int iconOf(ImageView iv) {
		// This returns the drawable's resource id, so the favourite icon can be compared with
		// R.drawable constants.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	/** A renter's review of a car, as the order flow stores it. */
	private void review(String id, String cid, String fromUid, int grade, String text) {
		// The to_uid is read from the car's owner on the server, so the review points at the real
		// owner of that car.
		JSONObject e = new JSONObject();
		StubServer.put(e, "id", id);
		StubServer.put(e, "oid", "9" + id);
		StubServer.put(e, "from_uid", fromUid);
		StubServer.put(e, "to_uid", server.car(cid).optString("uid"));
		StubServer.put(e, "cid", cid);
		StubServer.put(e, "type", 1);
		StubServer.put(e, "grade", grade);
		StubServer.put(e, "evaluation", text);
		// The id is added to a fixed base, so later ids get later times; for example, id "12"
		// gives 1736000012.
		StubServer.put(e, "add_time", 1736000000L + Long.parseLong(id));
		server.add("evaluations", e);
	}

	/** The newest request of the renter, a new row after the seed's. */
	private JSONObject lastRequest(String uid) {
		// The seed holds one request for the renter, so exactly two rows mean one new request; the
		// new one is at index 1.
		List<JSONObject> asks = server.findAll("requests", "uid", uid);
		assertEquals(2, asks.size());
		return asks.get(1);
	}

	private static View dialogView(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog must still be showing; otherwise a closed dialog's views would be checked.
		assertTrue(d.isShowing());
		return d.findViewById(id);
	}

	private static void clickInDialog(int id) {
		dialogView(id).performClick();
		// Idling runs what the click posted, such as closing the dialog or updating a label.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Sets the device clock (android.text.format.Time reads it) to the time of day, as on a phone. */
	private static void deviceClockNow() {
		// This copies the host's wall time into SystemClock, which Robolectric otherwise keeps far
		// in the past.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	@Test
	public void detailShowsTheServersCarPhotosCalendarAndTwoReviews() {
		// Together with the seed's review, these give the three counted below.
		review("11", "1", "4", 4, "干净整洁");
		review("12", "1", "3", 3, "还不错");
		loginAs("13800000002", "654321");
		CarDetailNewActivity a = detail("1");

		assertEquals("大众 朗逸", text(a, R.id.car_new_de_title));
		assertEquals("北京市东城区王府井大街", text(a, R.id.car_new_detail_place));
		// The leading space is part of the expected label text.
		assertEquals(" 车主： 张先生", text(a, R.id.car_new_de_owner_tv));
		assertEquals("京A****45", text(a, R.id.car_new_de_lic));
		assertEquals("自动档", text(a, R.id.car_new_de_gearbox));
		assertEquals("1-3万公里", text(a, R.id.car_new_de_miles));
		assertEquals("1.0-1.6L", text(a, R.id.car_new_de_oil));
		assertEquals("2013年", text(a, R.id.car_new_de_year));
		assertEquals("5人", text(a, R.id.car_new_de_capcity));
		// Car 1's configuration 1|2|4 has three items, shown as "3+ ".
		assertEquals("3+ ", text(a, R.id.car_new_de_more));
		assertEquals("180", text(a, R.id.car_new_de_price));
		assertEquals("23 元/小时", text(a, R.id.car_new_de_price_hour));
		assertTrue(text(a, R.id.car_new_de_describe).endsWith("车况良好，定期保养，适合城市代步。"));
		// The calendar strip shows seven day cells.
		assertEquals(7, ((LinearLayout) a.findViewById(R.id.car_new_detail_calender)).getChildCount());

		// three reviews on the server: the count, the first two and the way to the rest
		assertEquals("评论 (3)", text(a, R.id.car_new_de_eva));
		// Each of the two preview lists holds a single review; any further reviews are reached
		// through the "more" link.
		assertEquals("车况很好，车主很准时。", ((EVALUATE) ((ListView) a.findViewById(R.id.car_new_de_eva_1)).getAdapter().getItem(0)).evaluation);
		assertEquals("干净整洁", ((EVALUATE) ((ListView) a.findViewById(R.id.car_new_de_eva_2)).getAdapter().getItem(0)).evaluation);
		assertEquals(View.VISIBLE, a.findViewById(R.id.car_new_de_eva_more).getVisibility());

		// three photos; tapping the second opens the big pictures on it
		final ViewPager pager = (ViewPager) a.findViewById(R.id.carDetailViewPager);
		assertEquals(3, pager.getAdapter().getCount());
		// The pager builds its pages lazily, so the test waits until page 1 exists before tapping
		// it.
		waitFor(() -> pager.getChildCount() >= 2);
		pager.getChildAt(1).performClick();
		Intent big = started(a);
		assertEquals(ShowBigImgActivity.class.getName(), big.getComponent().getClassName());
		// The tapped page's index travels as the "index" extra, and the big-image pager opens on
		// that page.
		assertEquals(1, big.getIntExtra("index", -1));
		ShowBigImgActivity shown = open(ShowBigImgActivity.class, big);
		assertEquals(1, ((ViewPager) shown.findViewById(R.id.showBigImgViewPager)).getCurrentItem());
		assertEquals(3, ((LinearLayout) shown.findViewById(R.id.showBigImgDotLayout)).getChildCount());

		// the calendar: this month from the server's date, then the next one; it opens again
		Calendar day = Calendar.getInstance();
		// The loop runs twice to prove the calendar dialog can be closed and opened again with the
		// same content.
		for (int open = 0; open < 2; open++) {
			click(a, R.id.car_new_detail_useable);
			assertEquals(day.get(Calendar.YEAR) + "年" + (day.get(Calendar.MONTH) + 1) + "月", ((TextView) dialogView(R.id.dialog_cal_text)).getText().toString());
			ListAdapter month = ((MyGridView) dialogView(R.id.dialog_cal_gv1)).getAdapter();
			CalenderItem today = null;
			for (int i = 0; i < month.getCount(); i++) {
				CalenderItem item = (CalenderItem) month.getItem(i);
				// Null items are the blank cells before day 1, so they are skipped.
				if (item != null && item.getDay().equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)))) {
					today = item;
				}
			}
			// Today is expected in state 0, the state the last test gives a free day.
			assertEquals(0, today.getState());
			// The right arrow shows the second month's grid, and the x closes the dialog before
			// the next round.
			clickInDialog(R.id.dialog_cal_right);
			assertEquals(View.VISIBLE, dialogView(R.id.dialog_cal_gv2).getVisibility());
			clickInDialog(R.id.dialog_cal_x);
		}
	}

	@Test
	public void placeConfigAndMoreReviewsOpenTheirScreens() {
		review("11", "1", "4", 4, "干净整洁");
		CarDetailNewActivity a = detail("1");

		click(a, R.id.car_new_detail_place_layout);
		CarInMapActivity map = open(CarInMapActivity.class, started(a));
		AMap amap = ((MapView) map.findViewById(R.id.car_in_map_map)).getMap();
		Marker pin = amap.getMarkers().get(0);
		// The pin must sit exactly on the car's stored coordinates, within a tolerance of 1e-9.
		assertEquals(39.9130, pin.getPosition().latitude, 1e-9);
		assertEquals(116.4108, pin.getPosition().longitude, 1e-9);
		assertEquals("北京市东城区王府井大街", text(amap.getInfoWindowView(), R.id.marker_location_street));

		click(a, R.id.car_new_de_more);
		CarConfigActivity config = open(CarConfigActivity.class, started(a));
		// The automatic-gearbox row matches the "自动档" shown on the detail.
		assertEquals(View.VISIBLE, config.findViewById(R.id.con_auto_layout).getVisibility());
		assertEquals(View.GONE, config.findViewById(R.id.con_shoudong_layout).getVisibility());
		// configuration 1|2|4
		assertEquals(View.VISIBLE, config.findViewById(R.id.con_5_layout).getVisibility());
		assertEquals(View.VISIBLE, config.findViewById(R.id.con_4_layout).getVisibility());
		assertEquals(View.VISIBLE, config.findViewById(R.id.con_1_layout).getVisibility());
		assertEquals(View.GONE, config.findViewById(R.id.con_2_layout).getVisibility());
		assertEquals(View.GONE, config.findViewById(R.id.con_3_layout).getVisibility());
		assertEquals("可载5人", text(config, R.id.con_cap));

		click(a, R.id.car_new_de_eva_more);
		CarEvaListActivity reviews = open(CarEvaListActivity.class, started(a));
		final ListView list = ((PullToRefreshListView) reviews.findViewById(R.id.car_evalist_list)).getRefreshableView();
		waitFor(() -> list.getAdapter() != null);
		// The list holds the seed's review plus review 11, which is at position 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("干净整洁", ((EVALUATE) list.getAdapter().getItem(1)).evaluation);
	}

	@Test
	public void favouriteIsStoredOnTheServerAndShownOnReopening() {
		loginAs("13800000002", "654321");
		final CarDetailNewActivity a = detail("4");
		final ImageView fav = (ImageView) a.findViewById(R.id.carDeatilFav);
		// new_favorite marks a car already saved. For user 2, car 4 starts as a favourite, and one
		// tap removes it on the server.
		assertEquals(R.drawable.new_favorite, iconOf(fav));
		click(a, R.id.carDeatilFav);
		waitFor(() -> iconOf(fav) == R.drawable.new_favorite_no);
		assertFalse(server.favourite("2", "4"));

		// A fresh detail reads the favourite from the server, so the state survives reopening.
		final CarDetailNewActivity again = detail("4");
		assertEquals(R.drawable.new_favorite_no, iconOf((ImageView) again.findViewById(R.id.carDeatilFav)));
		click(again, R.id.carDeatilFav);
		waitFor(() -> iconOf((ImageView) again.findViewById(R.id.carDeatilFav)) == R.drawable.new_favorite);
		assertTrue(server.favourite("2", "4"));
		assertEquals(R.drawable.new_favorite, iconOf((ImageView) detail("4").findViewById(R.id.carDeatilFav)));
	}

	@Test
	public void shareHandsTheCarsLinkToWeChatAndWeibo() {
		// The SDK stubs collect sent requests in static lists, so they are emptied before each
		// share test.
		WXAPIFactory.sentReqs.clear();
		WeiboShareSDK.sentRequests.clear();
		loginAs("13800000002", "654321");
		CarDetailNewActivity a = detail("1");

		click(a, R.id.car_new_de_share);
		clickInDialog(R.id.user_share_weixin);
		// Choosing a target closes the share dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(a, R.id.car_new_de_share);
		clickInDialog(R.id.user_share_friend);
		click(a, R.id.car_new_de_share);
		clickInDialog(R.id.user_share_weibo);

		// The two WeChat requests go to the chat scene first and the timeline second; Weibo's
		// request is collected separately.
		assertEquals(2, WXAPIFactory.sentReqs.size());
		SendMessageToWX.Req chat = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(0);
		SendMessageToWX.Req timeline = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
		String link = ((WXWebpageObject) chat.message.mediaObject).webpageUrl;
		// The shared link carries the car id and the logged-in renter's invite code.
		assertTrue(link, link.endsWith("?cid=1&inv_code=LN0002"));
		assertTrue(chat.message.description.contains("大众朗逸，每天仅需180元"));
		// The timeline uses the chat description as its title, since the timeline shows only a
		// title.
		assertEquals(chat.message.description, timeline.message.title);

		SendMultiMessageToWeiboRequest weibo = (SendMultiMessageToWeiboRequest) WeiboShareSDK.sentRequests.get(0);
		assertEquals(link, weibo.multiMessage.mediaObject.actionUrl);
		assertEquals(chat.message.description, weibo.multiMessage.mediaObject.title);
	}

	@Test
	public void rentAsksALoggedInVerifiedRenterForASpanAndSendsTheRequestToTheOwner() {
		// A logged-out tap leads to login, user 3 is sent to renter authentication, and only user
		// 2 gets the send screen.
		CarDetailNewActivity a = detail("1");
		click(a, R.id.car_new_de_rent);
		assertEquals(LoginActivity.class.getName(), started(a).getComponent().getClassName());
		loginAs("13800000003", "abc123");
		click(a, R.id.car_new_de_rent);
		assertEquals(RenterAuthenBasicActivity.class.getName(), started(a).getComponent().getClassName());
		loginAs("13800000002", "654321");
		click(a, R.id.car_new_de_rent);
		// The clock is set before the send screen opens, because its time dialog starts from it.
		deviceClockNow();
		final SendRequestActivity send = open(SendRequestActivity.class, started(a));
		assertEquals("大众  朗逸  京A****45", text(send, R.id.send_car_info));

		// the offered span: from the next hour today to the same time tomorrow
		click(send, R.id.send_start);
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), ((NumberPicker) dialogView(R.id.np1)).getValue());
		clickInDialog(R.id.time_pick_ok);
		click(send, R.id.send_end);
		clickInDialog(R.id.time_pick_ok);
		// With the default span of one day at 180 a day, the price is 180.00.
		waitFor(() -> text(send, R.id.send_money).equals("180.00 元"));
		assertEquals("1 天", text(send, R.id.send_time));

		click(send, R.id.send_ok);
		waitFor(() -> send.isFinishing());
		JSONObject ask = lastRequest("2");
		// The stored times pass every checkTime rule (0), and they are exactly 86400 s apart.
		assertEquals(APPTools.checkTime(ask.optString("stime"), ask.optString("etime")), 0);
		assertEquals(86400, ask.optLong("etime") - ask.optLong("stime"));
		// The request is broadcast to car 1's owner with response 0, meaning not yet answered.
		JSONObject toOwner = server.find("broadcasts", "request_id", ask.optString("request_id"));
		assertEquals("1", toOwner.optString("cid"));
		assertEquals("1", toOwner.optString("owner_id"));
		assertEquals(0, toOwner.optInt("response"));
		// The owner's hint endpoint now counts one request for his car.
		assertTrue(post("/user/hint", "uid=1").contains("\"car_requested_num\":1"));
	}

	@Test
	public void olderDetailShowsTheCarTogglesTheFavouriteAndSendsARequest() {
		loginAs("13800000002", "654321");
		deviceClockNow();
		final CarDetailActivity a = open(CarDetailActivity.class, new Intent().putExtra("cid", "1"));
		waitFor(() -> text(a, R.id.car_de_brand).length() > 0);
		assertEquals("大众 朗逸", text(a, R.id.car_de_brand));
		assertEquals("180 元/天", text(a, R.id.car_de_price));
		assertEquals("可载5人", text(a, R.id.car_de_capcitity));
		assertEquals("GPS导航、倒车雷达、天窗", text(a, R.id.car_de_config));
		// Car 1 starts as user 2's favourite; after the tap the label becomes " 收藏", with its
		// leading space.
		assertEquals("已收藏", text(a, R.id.car_de_fav));

		click(a, R.id.car_de_fav);
		waitFor(() -> text(a, R.id.car_de_fav).equals(" 收藏"));
		assertFalse(server.favourite("2", "1"));

		// The first rent tap only shows the time row; the second tap sends the request.
		click(a, R.id.car_de_rent);
		assertEquals(View.VISIBLE, a.findViewById(R.id.car_de_time_ll).getVisibility());
		pick(a, R.id.car_de_start, 1);
		pick(a, R.id.car_de_end, 3);
		click(a, R.id.car_de_rent);
		waitFor(() -> a.isFinishing());
		JSONObject ask = lastRequest("2");
		// Picking days 1 and 3 at 10:00 each gives 2 × 86400 = 172800 s.
		assertEquals(2 * 86400, ask.optLong("etime") - ask.optLong("stime"));
		assertEquals("1", server.find("broadcasts", "request_id", ask.optString("request_id")).optString("owner_id"));
	}

	/** Picks 10:00 of the day so many days from today in the older screen's time dialog. */
	private void pick(CarDetailActivity a, int label, int days) {
		// The calendar date is worked out first, so a span that crosses a month or year end still
		// sets the right wheels.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		click(a, label);
		turn(a, R.id.np1, c.get(Calendar.YEAR));
		turn(a, R.id.np2, c.get(Calendar.MONTH) + 1);
		turn(a, R.id.np3, c.get(Calendar.DAY_OF_MONTH));
		turn(a, R.id.np4, 10);
		turn(a, R.id.np5, 0);
		clickInDialog(R.id.time_pick_ok);
	}

	@Test
	public void olderDetailRefusesAReversedSpan() {
		loginAs("13800000002", "654321");
		deviceClockNow();
		final CarDetailActivity a = open(CarDetailActivity.class, new Intent().putExtra("cid", "1"));
		waitFor(() -> text(a, R.id.car_de_brand).length() > 0);
		click(a, R.id.car_de_rent);
		pick(a, R.id.car_de_start, 3);
		pick(a, R.id.car_de_end, 1);
		click(a, R.id.car_de_rent);
		// A start on day 3 and an end on day 1 is refused with a toast, and the screen stays open.
		assertEquals("结束时间不得早于开始时间", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// Only the seed's request remains, so nothing was sent.
		assertEquals(1, server.list("requests").length());
	}

	@Test
	public void theOwnerCannotAskForHisOwnCarAndTheScreenStaysOpen() {
		loginAs("13800000001", "123456");
		// Car 1's detail is loaded before the send screen, which is opened with an empty Intent;
		// the price 180.00 below matches car 1.
		detail("1");
		deviceClockNow();
		final SendRequestActivity send = open(SendRequestActivity.class, new Intent());
		click(send, R.id.send_start);
		clickInDialog(R.id.time_pick_ok);
		click(send, R.id.send_end);
		clickInDialog(R.id.time_pick_ok);
		waitFor(() -> text(send, R.id.send_money).equals("180.00 元"));
		click(send, R.id.send_ok);
		// The button turning enabled again marks the end of the server's reply.
		waitFor(() -> send.findViewById(R.id.send_ok).isEnabled());
		assertEquals("不能租用自己的车辆", ShadowToast.getTextOfLatestToast());
		assertFalse(send.isFinishing());
		assertEquals(1, server.list("requests").length());
	}

	@Test
	public void anUnknownCarShowsTheServersMessage() {
		CarDetailNewActivity a = open(CarDetailNewActivity.class, new Intent().putExtra("cid", "99"));
		waitFor(() -> "车辆不存在".equals(ShadowToast.getTextOfLatestToast()));
		// The loading dialog must be dismissed even though no car came back.
		assertFalse(loading());
		// The parser also gives null for the server's reply about cid 99.
		assertNull(APPTools.getCarInfo(post("/car/info", "cid=99")));
		assertEquals("", text(a, R.id.car_new_de_title));
		open(CarDetailActivity.class, new Intent().putExtra("cid", "99"));
		waitFor(() -> !loading());
	}

	/** The last day of February in the year, as the time labels write it. */
	private static String february(int year) {
		// getActualMaximum gives 28 or 29; for a leap year this writes "年02月29".
		return year + "年02月" + new java.util.GregorianCalendar(year, Calendar.FEBRUARY, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	@Test
	public void olderDetailWheelsHoldThisYearAndTheNextAndKeepTheDayTheyShow() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		deviceClockNow();
		CarDetailActivity a = open(CarDetailActivity.class, new Intent().putExtra("cid", "1"));
		waitFor(() -> text(a, R.id.car_de_brand).length() > 0);
		click(a, R.id.car_de_start);
		assertEquals(year, ((NumberPicker) dialogView(R.id.np1)).getValue());
		turn(a, R.id.np1, year + 1);
		turn(a, R.id.np2, 1);
		turn(a, R.id.np3, 31);
		turn(a, R.id.np4, 10);
		turn(a, R.id.np5, 0);
		// The day wheel was at 31; moving the month to February clamps the day to February's last
		// day, and the label keeps that clamped day.
		turn(a, R.id.np2, 2);
		clickInDialog(R.id.time_pick_ok);
		assertEquals(february(year + 1) + "日10:00", text(a, R.id.car_de_start));
	}

	@Test
	public void failedLoadsAndOrdersLeaveNoDialogUpAndNoButtonOff() {
		loginAs("13800000002", "654321");
		// failing makes the route fail, so both order buttons must come back enabled after the
		// error.
		failing("/order/add");
		CarDetailNewActivity pay = open(CarDetailNewActivity.class, new Intent().putExtra("cid", "1").putExtra("for_pay", true).putExtra("broadcast_id", "1"));
		waitFor(() -> text(pay, R.id.car_new_de_title).length() > 0);
		click(pay, R.id.car_new_de_pay);
		// Exactly one call and the pay button enabled again mean the failure was handled.
		waitFor(() -> calls("/order/add") == 1 && pay.findViewById(R.id.car_new_de_pay).isEnabled());
		CarDetailActivity older = open(CarDetailActivity.class, new Intent().putExtra("cid", "1").putExtra("type", 1).putExtra("broadcast_id", "1"));
		waitFor(() -> text(older, R.id.car_de_brand).length() > 0);
		click(older, R.id.car_de_rent);
		// The older screen's rent tap makes the second call to the same failing route.
		waitFor(() -> calls("/order/add") == 2 && older.findViewById(R.id.car_de_rent).isEnabled());

		// A failed car load must still end the loading dialog on both screens.
		failing("/car/info");
		open(CarDetailNewActivity.class, new Intent().putExtra("cid", "1"));
		waitFor(() -> !loading());
		open(CarDetailActivity.class, new Intent().putExtra("cid", "1"));
		waitFor(() -> !loading());
	}

	@Test
	public void sendRequestKeepsTheShownDayEndsADecemberStartInTheNextYearAndCanSendAgainAfterAFailure() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		loginAs("13800000002", "654321");
		detail("1");
		deviceClockNow();
		SendRequestActivity send = open(SendRequestActivity.class, new Intent());
		// The arguments pick year, month and day, then turn the month wheel to the last argument:
		// here January 31 becomes February's last day.
		pickDay(send, R.id.send_start, year, 1, 31, 2);
		assertEquals(february(year) + "日10:00", text(send, R.id.send_start));
		pickDay(send, R.id.send_start, year, 12, 31, 12);
		click(send, R.id.send_end);
		// After a December 31 start, the end dialog moves to the next year and proposes 1 January
		// at 10:00.
		assertEquals(year + 1, ((NumberPicker) dialogView(R.id.np1)).getValue());
		clickInDialog(R.id.time_pick_ok);
		assertEquals((year + 1) + "年01月01日10:00", text(send, R.id.send_end));

		// a span from tomorrow; the request fails, and the button can be pressed again
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		pickDay(send, R.id.send_start, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1);
		click(send, R.id.send_end);
		clickInDialog(R.id.time_pick_ok);
		// The send fails once; one call and a re-enabled button show that the user can press it
		// again.
		failing("/order/initiate");
		click(send, R.id.send_ok);
		waitFor(() -> calls("/order/initiate") == 1 && send.findViewById(R.id.send_ok).isEnabled());
	}

	@Test
	public void theConfigScreenStopsItsRequestQueueWhenClosed() {
		detail("1");
		// The number of Volley threads is taken before the config screen, so only its queue's
		// threads are compared.
		long before = volleyThreads();
		org.robolectric.android.controller.ActivityController<CarConfigActivity> config = org.robolectric.Robolectric
				.buildActivity(CarConfigActivity.class, new Intent()).setup();
		// Setting up the config screen starts its request queue's dispatcher threads.
		assertTrue(volleyThreads() > before);
		config.pause().stop().destroy();
		// Destroying the screen must stop those threads, bringing the count back to the earlier
		// number.
		waitFor(() -> volleyThreads() == before);
	}

	private static long volleyThreads() {
		// Only live network and cache dispatcher threads are counted, since those are what a
		// Volley queue starts.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive()
				&& (t instanceof com.android.volley.NetworkDispatcher || t instanceof com.android.volley.CacheDispatcher)).count();
	}

	@Test
	public void aCalendarCellReusedFromABlankCellShowsTheDaysState() {
		ArrayList<CalenderItem> days = new ArrayList<CalenderItem>();
		// A null entry stands for a blank cell, whose state mark is hidden.
		days.add(null);
		CalenderItem free = new CalenderItem();
		free.setDay("1");
		free.setState(0);
		days.add(free);
		AdapterCalenderGridView month = new AdapterCalenderGridView(app(), days);
		View cell = month.getView(0, null, null);
		assertEquals(View.INVISIBLE, cell.findViewById(R.id.item_calender_state).getVisibility());
		// Rebinding the recycled blank cell for a real day must return the same view and make its
		// state mark visible again.
		assertEquals(cell, month.getView(1, cell, null));
		assertEquals("1", text(cell, R.id.item_calender_day));
		assertEquals(View.VISIBLE, cell.findViewById(R.id.item_calender_state).getVisibility());
	}
}
