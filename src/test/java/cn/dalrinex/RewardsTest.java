/*
 * Drives the rewards screens against the harness's stub server and checks both what the screens
 * show and what the server stores. Each test logs in and opens one or more activities. It then
 * waits on list sizes, toasts or server rows rather than assuming a load has finished. The
 * coupon-count helper and the code-dialog helper are shared by the coupon and shop tests. Several
 * tests seed extra server rows to force a second page, use drag gestures to load more or reload,
 * and check which page number each request carried.
 */
package cn.dalrinex;

import static cn.dalrinex.WalletTest.count;
import static cn.dalrinex.WalletTest.json;
import static cn.dalrinex.WalletTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pulltorefresh.PullToRefreshListView;

/** Coupons, the score shop, invitations, messages and favourites. */
public class RewardsTest extends AppHarness {

	/**
	 * Counts one user's rows for one coupon id whose status is 1, the status the seeded
	 * current-tab coupons carry; status 0 rows, like the history coupons seeded below, are
	 * skipped. After the shop exchange user 1 holds 2 such rows of coupon 1, where the refusal
	 * test shows just 1 before any purchase.
	 */
	private int userCoupons(String uid, String couponId) {
		int n = 0;
		for (org.json.JSONObject uc : server.findAll("user_coupons", "uid", uid)) {
			n += uc.optString("coupon_id").equals(couponId) && uc.optInt("status") == 1 ? 1 : 0;
		}
		return n;
	}

	/** The shop's code dialog: types the code and presses OK. */
	private void redeem(ShopActivity shop, String code) {
		// Reads the latest dialog right after the click, so it acts on the dialog that click
		// opened.
		click(shop, R.id.shop_convert);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialogExchangeCodeET)).setText(code);
		dialog.findViewById(R.id.dialogExchangeCodeOkBtn).performClick();
	}

	@Test
	public void couponsListByTabAndOneOnOfferIsExchangedForScore() {
		loginAs("13800000001", "123456");
		UserCouponActivity mine = open(UserCouponActivity.class, new Intent());
		ListView coupons = list(mine, R.id.user_my_coupon_list);
		// User 1 starts with one current coupon; rows arrive later than the activity, so the test
		// waits before reading them.
		waitFor(() -> count(coupons) == 1);
		assertEquals("10元租车代金券", text(row(coupons, 0), R.id.item_user_coupon_type));
		click(mine, R.id.user_my_coupon_history);
		// The history tab reuses the same list view, so the wait is on the first row's text
		// changing rather than on a count.
		waitFor(() -> text(row(coupons, 0), R.id.item_user_coupon_type).equals("30元租车代金券"));

		// Built through a controller rather than open, so the same shop can be paused and resumed
		// at the end to see its score refresh.
		ActivityController<ShopActivity> shopping = Robolectric.buildActivity(ShopActivity.class, new Intent()).setup();
		ShopActivity shop = shopping.get();
		ListView offer = list(shop, R.id.shop_list);
		waitFor(() -> count(offer) == 2);
		// Tapping the first offer starts the coupon detail screen; started(shop) hands that intent
		// to the new activity.
		offer.performItemClick(row(offer, 0), 0, 0);
		UserCouponDetailAty detail = open(UserCouponDetailAty.class, started(shop));
		// The detail fields fill only after the coupon info arrives, so a non-empty location field
		// marks it loaded.
		waitFor(() -> text(detail, R.id.couponDetailWhere).length() > 0);
		assertEquals("租车订单满100元可用", text(detail, R.id.couponDetailDescription));
		click(detail, R.id.couponDetailConvert);
		// Confirms the exchange in the alert raised by the convert button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()));
		// The new score, 70, must show in both the app's cached user and the server's user row,
		// and user 1 now has a second active coupon 1.
		assertEquals(70, app().mUser.score);
		assertEquals(70, server.userById("1").optInt("score"));
		assertEquals(2, userCoupons("1", "1"));
		// Only after a pause and resume is the shop's score label expected to read the new 70.
		shopping.pause().resume();
		assertEquals("70", text(shop, R.id.shop_score));
	}

	@Test
	public void couponsPageFromTheFirstPageOfTheTabJustChosen() {
		loginAs("13800000001", "123456");
		// Sixteen extra coupons per tab: current has 16 plus the seeded one and history 16 plus
		// the seeded one, so each tab holds 17 rows, two pages of 15.
		for (int i = 0; i < 16; i++) {
			server.add("user_coupons", json("{'id': '" + (100 + i) + "', 'uid': '1', 'coupon_id': '1', 'get_type': 1, 'add_time': 1735000000, 'usable_start': 1735000000, 'usable_end': 1893456000, 'status': 1}"));
			server.add("user_coupons", json("{'id': '" + (200 + i) + "', 'uid': '1', 'coupon_id': '2', 'get_type': 3, 'add_time': 1720000000, 'usable_start': 1720000000, 'usable_end': 1722592000, 'status': 0}"));
		}
		UserCouponActivity mine = open(UserCouponActivity.class, new Intent());
		PullToRefreshListView ptr = (PullToRefreshListView) mine.findViewById(R.id.user_my_coupon_list);
		// The first page shows 15 of the 17.
		waitFor(() -> count(ptr.getRefreshableView()) == 15);
		// Dragging from y 400 to 10 is the load-more gesture; it fetches the second page and
		// reaches 17.
		drag(ptr, 400, 10);
		waitFor(() -> count(ptr.getRefreshableView()) == 17);
		click(mine, R.id.user_my_coupon_history);
		// After the tab switch the list is back to 15 rows, the first history page.
		waitFor(() -> count(ptr.getRefreshableView()) == 15);
		drag(ptr, 400, 10);
		// Four requests in all: current pages 1 and 2, then history pages 1 and 2. Page "2" in the
		// last one proves the history tab restarted at page 1 rather than carrying on from the
		// current tab's page count, which would have asked for page 3.
		waitFor(() -> calls("/user/usercoupon") == 4);
		assertEquals("2", last("/user/usercoupon").param("page"));
		waitFor(() -> count(ptr.getRefreshableView()) == 17);
		assertEquals("30元租车代金券", text(row(ptr.getRefreshableView(), 16), R.id.item_user_coupon_type));
	}

	@Test
	public void shopShowsScoreAndOfferRedeemsACodeAndListsTheScoreHistory() {
		loginAs("13800000002", "654321");
		UserCenterNewActivity centre = open(UserCenterNewActivity.class, new Intent());
		// User 2 reaches the shop through the user centre's score row, and the shop shows that
		// user's score, 40.
		click(centre, R.id.user_score_layout);
		ShopActivity shop = open(ShopActivity.class, started(centre));
		assertEquals("40", text(shop, R.id.shop_score));
		ListView offer = list(shop, R.id.shop_list);
		waitFor(() -> count(offer) == 2);
		// Offer prices render as the number, two spaces, then the unit.
		assertEquals("150  积分", text(row(offer, 1), R.id.item_shop_coupon_score));
		offer.performItemClick(row(offer, 1), 1, 1);
		// Tapping the second offer passes its coupon id, "2", as an extra of the started intent.
		assertEquals("2", started(shop).getStringExtra("couponId"));
		redeem(shop, "dlx10free");
		// The success message appears in a new dialog, so the wait is for a dialog that contains
		// the text view.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text) != null);
		assertEquals("兑换成功，您获得了10元租车代金券", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
		// The code granted one coupon 1 to user 2; the score history screen below still reads 40.
		assertEquals(1, userCoupons("2", "1"));
		click(shop, R.id.shop_detail);
		UserScoreDetailActivity scores = open(UserScoreDetailActivity.class, started(shop));
		assertEquals("积分   40", text(scores, R.id.user_coupon_de_score));
		ListView history = list(scores, R.id.user_coupon_de_list);
		// Two score history rows; the first is a reward worth 10.
		waitFor(() -> count(history) == 2);
		assertEquals("完成订单奖励", text(row(history, 0), R.id.item_score_tv));
		assertEquals("10", text(row(history, 0), R.id.item_score_value));
	}

	@Test
	public void codeIsRefusedWhenEmptyBeforeAnyRequestAndWhenWrongOrUsedByTheServer() {
		loginAs("13800000001", "123456");
		ShopActivity shop = open(ShopActivity.class, new Intent());
		// A code of one space counts as empty: a toast refuses it and the dialog stays open.
		redeem(shop, " ");
		assertEquals("请输入兑换码", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Lets pending work run, so a request, had one been sent, would show in the count.
		settle();
		assertEquals(0, calls("/user/usecouponcode"));
		// Closes the dialog left open by the refusal before the next redeem opens another.
		ShadowDialog.getLatestDialog().dismiss();
		redeem(shop, "NOSUCHCODE");
		waitFor(() -> "兑换码无效".equals(ShadowToast.getTextOfLatestToast()));
		// This code exists but has already been used, and that gets a different toast from an
		// unknown code.
		redeem(shop, "WELCOME2025");
		waitFor(() -> "兑换码已被使用".equals(ShadowToast.getTextOfLatestToast()));
		// Neither refusal granted anything: user 1 still has just its one coupon 1 and no coupon
		// 3.
		assertEquals(1, userCoupons("1", "1"));
		assertEquals(0, userCoupons("1", "3"));
	}

	@Test
	public void inviteShowsCodeAndFriendsAndSharesTheLink() {
		loginAs("13800000001", "123456");
		// User 9 carries user 1's invite code as inv_code, giving user 1 one invited friend.
		server.add("users", json("{'uid': '9', 'phone': '13800000009', 'code': 'NF0009', 'inv_code': 'ZW0001'}"));
		// The SDK stubs keep sent requests in static lists; clearing them makes get(0) below this
		// test's own share.
		WXAPIFactory.sentReqs.clear();
		WeiboShareSDK.sentRequests.clear();
		RebateActivity rebate = open(RebateActivity.class, new Intent());
		waitFor(() -> text(rebate, R.id.rebate_invite_code).equals("ZW0001"));
		assertEquals("1", text(rebate, R.id.rebate_friends_no));
		click(rebate, R.id.rebate_invite_friends);
		// The friends button sends a WX request aimed at the timeline scene.
		ShadowDialog.getLatestDialog().findViewById(R.id.user_share_friend).performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		// Both share paths carry a web link whose inv_code parameter is the inviter's code,
		// ZW0001.
		assertEquals("http://carshare.example/apps?inv_code=ZW0001", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		click(rebate, R.id.rebate_invite_friends);
		ShadowDialog.getLatestDialog().findViewById(R.id.user_share_weibo).performClick();
		SendMultiMessageToWeiboRequest weibo = (SendMultiMessageToWeiboRequest) WeiboShareSDK.sentRequests.get(0);
		assertEquals("http://carshare.example/apps?inv_code=ZW0001", ((WebpageObject) weibo.multiMessage.mediaObject).actionUrl);
	}

	@Test
	public void messagesListOpeningOneMarksItReadAndTheHomeDotFollows() {
		loginAs("13800000002", "654321");
		ActivityController<MainNewActivity> home = Robolectric.buildActivity(MainNewActivity.class, new Intent()).setup();
		// User 2 has an unread message, so the home screen's dot turns visible once loaded.
		waitFor(() -> home.get().findViewById(R.id.main_more_dot).getVisibility() == View.VISIBLE);
		UserMsgCenterActivity messages = open(UserMsgCenterActivity.class, new Intent());
		ListView list = list(messages, R.id.user_msg_center_list);
		waitFor(() -> count(list) == 1);
		assertEquals("欢迎使用，完成约客认证后即可租车。", text(row(list, 0), R.id.item_msg_tv));
		list.performItemClick(row(list, 0), 0, 0);
		// Opening the row marks message 3 read on the server.
		waitFor(() -> server.find("messages", "id", "3").optString("readed").equals("1"));
		// The dot is expected to hide only after the home screen has been paused and resumed.
		home.pause().resume();
		waitFor(() -> home.get().findViewById(R.id.main_more_dot).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void messageIsDeletedOnALongPress() {
		loginAs("13800000001", "123456");
		UserMsgCenterActivity messages = open(UserMsgCenterActivity.class, new Intent());
		ListView list = list(messages, R.id.user_msg_center_list);
		waitFor(() -> count(list) == 2);
		// Calls the long-click listener directly, then confirms the delete alert.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> count(list) == 1);
		// The top row was message 2; it is gone from the server and the remaining message moves up
		// to row 0.
		assertNull(server.find("messages", "id", "2"));
		assertEquals("您的车辆 京A12345 已通过审核。", text(row(list, 0), R.id.item_msg_tv));
	}

	@Test
	public void messagesStartFromTheFirstPageOnEveryVisit() {
		loginAs("13800000001", "123456");
		// Fourteen added read messages plus user 1's two seeded ones make 16, one more than a page
		// of 15.
		for (int i = 0; i < 14; i++) {
			server.add("messages", json("{'id': '" + (100 + i) + "', 'uid': '1', 'message': 'm" + i + "', 'add_time': " + (1600000000 + i) + ", 'readed': '1', 'type': '1'}"));
		}
		for (int visit = 0; visit < 2; visit++) {
			UserMsgCenterActivity messages = open(UserMsgCenterActivity.class, new Intent());
			PullToRefreshListView ptr = (PullToRefreshListView) messages.findViewById(R.id.user_msg_center_list);
			waitFor(() -> count(ptr.getRefreshableView()) == 15);
			// A seeded message, not one of the added ones, heads the first page on every visit.
			assertEquals("约客 李女士 评价了您的车辆。", text(row(ptr.getRefreshableView(), 0), R.id.item_msg_tv));
			drag(ptr, 400, 10);
			// One load-more must reach 16 each time; on the second visit a page counter kept from
			// the first would ask for page 3, get nothing and stay at 15.
			waitFor(() -> count(ptr.getRefreshableView()) == 16);
			// Finishing the screen makes the next loop open a fresh activity.
			messages.finish();
		}
	}

	@Test
	public void favouritesListTheMarkedCarsOpenOneAndRemoveOneOnALongPress() {
		loginAs("13800000002", "654321");
		UserFavoriteActivity favourites = open(UserFavoriteActivity.class, new Intent());
		ListView list = list(favourites, R.id.user_favorite_list);
		// User 2 has two marked cars; tapping the first starts the car detail screen for car 4.
		waitFor(() -> count(list) == 2);
		list.performItemClick(row(list, 0), 0, 0);
		Intent car = started(favourites);
		assertEquals(CarDetailNewActivity.class.getName(), car.getComponent().getClassName());
		assertEquals("4", car.getStringExtra("cid"));
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> count(list) == 1);
		// Only the mark on car 4 was removed; car 1 stays marked for user 2.
		assertFalse(server.favourite("2", "4"));
		assertTrue(server.favourite("2", "1"));
	}

	@Test
	public void switchingCouponTabsLeavesNoNewRequestThreadsRunning() {
		loginAs("13800000001", "123456");
		UserCouponActivity mine = open(UserCouponActivity.class, new Intent());
		ListView coupons = list(mine, R.id.user_my_coupon_list);
		waitFor(() -> count(coupons) == 1);
		// Takes the dispatchers() count before three round trips between the two tabs.
		long before = dispatchers();
		for (int i = 0; i < 3; i++) {
			click(mine, R.id.user_my_coupon_history);
			waitFor(() -> text(row(coupons, 0), R.id.item_user_coupon_type).equals("30元租车代金券"));
			click(mine, R.id.user_my_coupon_current);
			waitFor(() -> text(row(coupons, 0), R.id.item_user_coupon_type).equals("10元租车代金券"));
		}
		// After the switches the count must drop back to no more than the starting value.
		waitFor(() -> dispatchers() <= before);
	}

	@Test
	public void favouritesKeepPullDownAfterAnEmptyFirstLoadOrLastPageAndAFailedLoadClosesTheDialog() {
		loginAs("13800000001", "123456");
		UserFavoriteActivity favourites = open(UserFavoriteActivity.class, new Intent());
		PullToRefreshListView ptr = (PullToRefreshListView) favourites.findViewById(R.id.user_favorite_list);
		// User 1 has no favourites, so the first load is empty; it must be answered and its dialog
		// closed.
		waitFor(() -> calls("/user/favorite") == 1 && !loading());
		// cars marked meanwhile, elsewhere: one more than a page
		for (int i = 0; i < 16; i++) {
			server.add("favourites", json("{'uid': '1', 'cid': '" + (1 + i % 6) + "', 'add_time': " + (1735800000 + i) + "}"));
		}
		// After an empty first load a load-more sends nothing: the call count stays 1.
		drag(ptr, 400, 10);
		settle();
		assertEquals(1, calls("/user/favorite"));
		// Dragging down reloads page 1, which now finds 15 of the 16 rows.
		drag(ptr, 10, 400);
		waitFor(() -> count(ptr.getRefreshableView()) == 15);
		// A load-more fetches page 2 with the one remaining row.
		drag(ptr, 400, 10);
		waitFor(() -> count(ptr.getRefreshableView()) == 16);
		// One more load-more still sends a request, the fourth, and the pull indicator must stop
		// afterwards.
		drag(ptr, 400, 10);
		waitFor(() -> calls("/user/favorite") == 4 && !ptr.isRefreshing());
		// A pull down after the last page still works and asks for page 1 again.
		drag(ptr, 10, 400);
		waitFor(() -> calls("/user/favorite") == 5);
		assertEquals("1", last("/user/favorite").param("page"));
		// With the list call failing, a newly opened screen must still close its loading dialog.
		failing("/user/favorite");
		open(UserFavoriteActivity.class, new Intent());
		waitFor(() -> !loading());
	}
}
