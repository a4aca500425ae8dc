/*
 * Robolectric tests that drive the account screens against the test server held in server. Each
 * test opens activities, types into fields and clicks views, then waits for the background replies
 * before asserting on toasts, started intents, saved prefs, the app's user object, and the
 * server's tables and call counts. Chains of screens are followed by taking the intent one screen
 * started and opening the next screen with it; results go back through receiveResult, so the steps
 * run in the order a user would take them.
 */
package cn.dalrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import pulltorefresh.PullToRefreshListView;
import server.StubServer;
import service.UpdateService;

/** Account: log in, register, reset password, user centres, profile and reviews, settings, help pages, update. */
public class AccountTest extends AppHarness {

	/**
	 * Sets the text directly, without key events; the id must belong to an EditText, or the cast
	 * throws.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * The private "user_info" prefs file in which the app saves the login; the tests read name,
	 * pass and isLogin from it.
	 */
	private SharedPreferences prefs() {
		return app().getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	private String code(String phone) {
		// The code is requested in the background, so this waits until the server holds a
		// "verifies" row for the phone; optString gives "" if the row has no code.
		waitFor(() -> server.find("verifies", "phone", phone) != null);
		return server.find("verifies", "phone", phone).optString("code");
	}

	private <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent i = started(from);
		// Fails unless the last started intent targets the expected screen; that screen is then
		// opened with the same intent, so its extras carry over.
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return open(screen, i);
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* ---------- log in ---------- */

	@Test
	public void logInWithSeedUser() {
		// Logs in with a user the server already holds, with no registration step.
		LoginActivity login = open(LoginActivity.class, new Intent());
		type(login, R.id.login_name, "13800000001");
		type(login, R.id.login_pwd, "123456");
		click(login, R.id.login_ok);
		// The login screen finishes itself only after a successful reply arrives in the
		// background.
		waitFor(login::isFinishing);
		assertTrue(app().isLogin);
		assertEquals("1", app().mUser.uid);
		assertEquals("400.00", app().mUser.allbalance);
		assertEquals("13800000001", prefs().getString("name", ""));
		assertEquals("123456", prefs().getString("pass", ""));
		assertTrue(prefs().getBoolean("isLogin", false));
		// After login the uid "1" must be among the push tags.
		assertTrue(JPushInterface.tags.contains("1"));
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsServerError() {
		LoginActivity login = open(LoginActivity.class, new Intent());
		// An empty phone is refused with the phone prompt before the password is looked at.
		type(login, R.id.login_name, "");
		click(login, R.id.login_ok);
		assertEquals("请输入电话号码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_name, "13800000001");
		click(login, R.id.login_ok);
		// With the phone filled in, the empty password fails the local format check.
		assertEquals("密码格式错误，请重新输入", ShadowToast.getTextOfLatestToast());
		// Both refusals happen on the device, so no login request reaches the server.
		assertEquals(0, calls("/user/login"));

		// A seven-character password passes the local check and reaches the server, which replies
		// with the wrong-password error; the screen stays open and no one is logged in.
		type(login, R.id.login_pwd, "1234567");
		click(login, R.id.login_ok);
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(app().isLogin);
		assertFalse(login.isFinishing());
	}

	/* ---------- register ---------- */

	@Test
	public void registerThenLoginLogsTheNewUserIn() {
		LoginActivity login = open(LoginActivity.class, new Intent());
		click(login, R.id.login_reg);
		// The register screen is started for a result with request code 0x1002 (4098); login later
		// acts on that result.
		IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(0x1002, asked.requestCode);
		LoginRegisterActivity reg = open(LoginRegisterActivity.class, asked.intent);
		type(reg, R.id.reg_number, "13900000009");
		click(reg, R.id.reg_get);
		// The code is read from the server's table, so the test needs no SMS.
		type(reg, R.id.reg_code, code("13900000009"));
		type(reg, R.id.reg_pwd, "pass99");
		// The invite query for uid 1 below counts 1 after this registration, which shows that this
		// code credits uid 1.
		type(reg, R.id.reg_invite, "ZW0001");
		click(reg, R.id.reg_checkbox);
		click(reg, R.id.reg_ok);
		waitFor(reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertTrue(post("/user/invite", "uid=1").contains("\"count\":1"));

		// Passing the register screen's result back to login makes login log the new user in
		// without any typing.
		shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		waitFor(login::isFinishing);
		assertTrue(app().isLogin);
		assertEquals("13900000009", app().mUser.phone);
		assertEquals("5", app().mUser.uid);
	}

	/* ---------- reset password ---------- */

	@Test
	public void resetPasswordThenOnlyTheNewOneLogsIn() {
		LoginActivity login = open(LoginActivity.class, new Intent());
		click(login, R.id.login_forg);
		LoginForgotPwdActivity forgot = next(login, LoginForgotPwdActivity.class);
		type(forgot, R.id.forgot_phone_number, "13800000002");
		click(forgot, R.id.forgot_get_code);
		type(forgot, R.id.forgot_code, code("13800000002"));
		click(forgot, R.id.forgot_ok);
		// The forgot-password screen passes the phone on as the "Phone" extra of the new-password
		// screen.
		Intent asked = started(forgot);
		assertEquals("13800000002", asked.getStringExtra("Phone"));
		LoginNewPwdActivity newPwd = open(LoginNewPwdActivity.class, asked);
		type(newPwd, R.id.new_pwd_1, "newpw1");
		type(newPwd, R.id.new_pwd_2, "newpw1");
		click(newPwd, R.id.new_pwd_ok);
		waitFor(newPwd::isFinishing);
		// Only the result code is relayed, and the forgot screen finishes on it.
		shadowOf(forgot).receiveResult(asked, shadowOf(newPwd).getResultCode(), null);
		assertTrue(forgot.isFinishing());

		// Posting straight to the server shows that the new password logs in as uid 2 and the old
		// one gets an errormsg.
		assertTrue(post("/user/login", "phone=13800000002&password=newpw1").contains("\"uid\":\"2\""));
		assertTrue(post("/user/login", "phone=13800000002&password=654321").contains("errormsg"));
	}

	@Test
	public void forgotPasswordRefusesAnUnknownPhoneAMissingCodeAndAWrongOne() {
		LoginForgotPwdActivity forgot = open(LoginForgotPwdActivity.class, new Intent());
		type(forgot, R.id.forgot_phone_number, "13900000001");
		click(forgot, R.id.forgot_get_code);
		waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		type(forgot, R.id.forgot_phone_number, "13800000002");
		type(forgot, R.id.forgot_code, "12345");
		// No code has been requested for this phone yet, so the screen refuses locally with a
		// toast.
		click(forgot, R.id.forgot_ok);
		assertEquals("输入验证码和手机号！", ShadowToast.getTextOfLatestToast());
		click(forgot, R.id.forgot_get_code);
		String code = code("13800000002");
		// The wrong code is the real code plus one, wrapped modulo 10000 and padded to four
		// digits: "0420" becomes "0421" and "9999" becomes "0000".
		String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
		type(forgot, R.id.forgot_code, wrong);
		click(forgot, R.id.forgot_ok);
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After a wrong code nothing is started, so the new-password screen never opens.
		assertNull(shadowOf(forgot).getNextStartedActivity());
	}

	/* ---------- user centre, profile, reviews ---------- */

	@Test
	public void userCentreShowsUserAndRowsOpenTheirScreens() {
		loginAs("13800000001", "123456");
		MainNewActivity home = open(MainNewActivity.class, new Intent());
		click(home, R.id.main_more);
		UserCenterNewActivity centre = next(home, UserCenterNewActivity.class);
		// The user info arrives in the background, so the test waits for the phone field before
		// checking the others.
		waitFor(() -> text(centre, R.id.user_phone).equals("13800000001"));
		// The amount, unit and three trailing spaces must match exactly.
		assertEquals("400.00 元   ", text(centre, R.id.user_money));
		assertEquals("120 分   ", text(centre, R.id.user_score));
		assertEquals("车主已认证", text(centre, R.id.user_owner));
		assertEquals(View.GONE, centre.findViewById(R.id.user_login).getVisibility());
		ImageView msg = (ImageView) centre.findViewById(R.id.user_msg_img);
		// The message icon becomes new_msg_o only after a later reply, so the test waits for it;
		// the order icon is checked at once.
		waitFor(() -> msg.getDrawable() != null && shadowOf(msg.getDrawable()).getCreatedFromResId() == R.drawable.new_msg_o);
		assertEquals(R.drawable.new_order,
				shadowOf(((ImageView) centre.findViewById(R.id.user_order_img)).getDrawable()).getCreatedFromResId());

		// rows and screens are parallel arrays: row i must open screens[i], and the score row
		// opens ShopActivity.
		int[] rows = { R.id.user_order_layout, R.id.user_money_layout, R.id.user_coupon_layout, R.id.user_score_layout,
				R.id.user_msg_layout, R.id.user_collect_layout, R.id.user_suggest_layout, R.id.user_invite_layout,
				R.id.user_help_layout, R.id.user_about_layout };
		Class<?>[] screens = { OrderManageNewActivity.class, UserFinanceActivity.class, UserCouponActivity.class,
				ShopActivity.class, UserMsgCenterActivity.class, UserFavoriteActivity.class, UserSuggestActivity.class,
				RebateActivity.class, HelpCenterActivity.class, AboutActivity.class };
		// Each click is checked at once through started(centre), so every row's intent is read
		// before the next row is clicked.
		for (int i = 0; i < rows.length; i++) {
			click(centre, rows[i]);
			assertEquals(screens[i].getName(), started(centre).getComponent().getClassName());
		}
	}

	@Test
	public void pickedAvatarIsUploadedAndShown() throws Exception {
		loginAs("13800000001", "123456");
		// The controller is kept so the same screen can be paused and resumed near the end of the
		// test.
		ActivityController<UserCenterNewActivity> c = Robolectric.buildActivity(UserCenterNewActivity.class, new Intent()).setup();
		UserCenterNewActivity centre = c.get();
		waitFor(() -> text(centre, R.id.user_phone).length() > 0);
		click(centre, R.id.user_user);
		ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mdialog_pick_list);
		// Row 1 of the avatar dialog opens the gallery, as the ACTION_PICK check below confirms.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		IntentForResult pick = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		// the gallery hands back a picture, the crop writes its square into the given output
		File picked = new File(app().getExternalFilesDir(null), "picked.png");
		// A 600×400 picture: not square, so the crop step has real work to do.
		writePng(picked, 600, 400);
		// The picked file's bytes are saved to show later that the upload leaves the original
		// untouched.
		byte[] original = Files.readAllBytes(picked.toPath());
		shadowOf(centre).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		IntentForResult crop = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test plays the crop app by writing a 500×500 square into the EXTRA_OUTPUT uri the
		// screen passed.
		writePng(new File(out.getPath()), 500, 500);
		byte[] cropped = Files.readAllBytes(new File(out.getPath()).toPath());
		shadowOf(centre).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

		// Waits for a fetch of the uploaded image's url, which comes after the upload reply.
		waitFor(() -> calls("/img/u1.png") > 0);
		// The server received the cropped bytes, not those of the picked picture.
		assertTrue(java.util.Arrays.equals(cropped, server.uploads.get("u1")));
		assertTrue(java.util.Arrays.equals(original, Files.readAllBytes(picked.toPath())));
		assertEquals("1", server.uploadQueries.get("u1").get("type"));
		assertEquals("1", server.uploadQueries.get("u1").get("uid"));
		assertEquals(server.url() + "/img/u1.png", app().mUser.avator_big);
		// Pausing and resuming fetches the avatar again, and the stored url stays the same.
		c.pause().resume();
		waitFor(() -> calls("/img/u1.png") > 1);
		assertEquals(server.url() + "/img/u1.png", app().mUser.avator_big);
	}

	/**
	 * Runs with native graphics, so the camera photo's bitmap work is really carried out.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraAvatarIsUploadedUnderNativeGraphics() throws Exception {
		loginAs("13800000001", "123456");
		UserCenterNewActivity centre = open(UserCenterNewActivity.class, new Intent());
		waitFor(() -> text(centre, R.id.user_phone).length() > 0);
		click(centre, R.id.user_user);
		takePhoto(centre);
		waitFor(() -> calls("/img/u1.png") > 0);
		assertEquals(server.url() + "/img/u1.png", app().mUser.avator_big);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraAfterACancelledGalleryCropUploadsThePhoto() throws Exception {
		loginAs("13800000001", "123456");
		UserCenterNewActivity centre = open(UserCenterNewActivity.class, new Intent());
		waitFor(() -> text(centre, R.id.user_phone).length() > 0);
		click(centre, R.id.user_user);
		ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mdialog_pick_list);
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		IntentForResult pick = shadowOf(centre).getNextStartedActivityForResult();
		File picked = new File(app().getExternalFilesDir(null), "picked.png");
		writePng(picked, 600, 400);
		shadowOf(centre).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		IntentForResult crop = shadowOf(centre).getNextStartedActivityForResult();
		// The crop is cancelled, so the next upload must come from the camera and not from the
		// earlier gallery pick.
		shadowOf(centre).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
		click(centre, R.id.user_user);
		takePhoto(centre);
		waitFor(() -> calls("/img/u1.png") > 0);
		// The upload must match the bytes of the camera file at SysConfig.IMAGE_FILE_Path.
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(constants.SysConfig.IMAGE_FILE_Path).toPath()),
				server.uploads.get("u1")));
	}

	@Test
	public void userCentresCloseTheLoadingDialogWhenNoOneIsLoggedInOrTheirRequestsFail() {
		// With no one logged in, the old centre must not leave the loading dialog up.
		open(UserCenterActivity.class, new Intent());
		assertFalse(loading());
		loginAs("13800000001", "123456");
		// The first case is an error reply from the server; failing then makes the request itself
		// fail.
		server.route("/user/info", r -> StubServer.err("用户不存在"));
		open(UserCenterActivity.class, new Intent());
		waitFor(() -> !loading());
		failing("/user/info");
		open(UserCenterActivity.class, new Intent());
		waitFor(() -> !loading());
		UserCenterNewActivity centre = open(UserCenterNewActivity.class, new Intent());
		waitFor(() -> !loading());
		// Tapping the owner row asks for the car list, and a failure there must close the dialog
		// too.
		failing("/car/list");
		click(centre, R.id.user_owner);
		waitFor(() -> !loading());
	}

	/**
	 * Compresses a blank ARGB bitmap of the given size to PNG, creating the parent folders first.
	 */
	private static void writePng(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(f);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		o.close();
	}

	@Test
	public void oldUserCentreShowsUserAndProfileOpensItsReviews() {
		loginAs("13800000001", "123456");
		UserCenterActivity old = open(UserCenterActivity.class, new Intent());
		waitFor(() -> text(old, R.id.user_phone).equals("13800000001"));
		// The old centre writes units without a space and shows 50.00 for the same user whose
		// balance the new centre shows as 400.00, so the two screens do not read the same amount.
		assertEquals("120分   ", text(old, R.id.user_score));
		assertEquals("50.00元   ", text(old, R.id.user_money));
		click(old, R.id.user_user);
		UserDetailActivity detail = next(old, UserDetailActivity.class);
		assertEquals("13800000001", text(detail, R.id.user_de_phone));
		assertEquals("120分", text(detail, R.id.user_de_score_tv));

		// rows, titles and shown are parallel; a null in shown means the list is empty and the
		// "暂无数据" toast is expected.
		int[] rows = { R.id.user_de_from_renter, R.id.user_de_from_owner, R.id.user_de_assess };
		String[] titles = { "来自约客的评价", "来自车主的评价", "给他人的评价" };
		// uid 1 got review 1 from its renter (uid 2) and wrote review 2 about that renter
		String[] shown = { "车况很好，车主很准时。", null, "准时还车，爱惜车辆。" };
		for (int i = 0; i < 3; i++) {
			click(detail, rows[i]);
			UserEvaluateActivity eva = next(detail, UserEvaluateActivity.class);
			assertEquals(titles[i], text(eva, R.id.user_eva_center_title_tv));
			// The id belongs to the pull-to-refresh container, so the ListView is reached through
			// getRefreshableView.
			ListView list = ((PullToRefreshListView) eva.findViewById(R.id.user_eva_center_list)).getRefreshableView();
			if (shown[i] == null) {
				waitFor(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
				assertEquals(0, list.getAdapter().getCount());
				continue;
			}
			// The adapter may still be null until the reply arrives.
			waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
			View row = list.getAdapter().getView(0, null, list);
			assertEquals(shown[i], text(row, R.id.item_eva_text));
			assertEquals("李女士", text(row, R.id.item_eva_from));
		}
	}

	/** n reviews of the given type about the user, written by uid 3. */
	private void reviews(String toUid, int type, int n) {
		for (int i = 0; i < n; i++) {
			// Each review takes the next free id in "evaluations", and add_time rises by one
			// second per review, which gives the list a fixed order.
			JSONObject e = StubServer.obj("id", server.nextId("evaluations", "id"));
			StubServer.put(e, "oid", "1");
			StubServer.put(e, "from_uid", "3");
			StubServer.put(e, "to_uid", toUid);
			StubServer.put(e, "cid", "1");
			StubServer.put(e, "type", type);
			StubServer.put(e, "grade", 4);
			StubServer.put(e, "evaluation", "好评" + i);
			StubServer.put(e, "add_time", 1736000000L + i);
			server.add("evaluations", e);
		}
	}

	private static PullToRefreshListView ptr(Activity screen, int id) {
		return (PullToRefreshListView) screen.findViewById(id);
	}

	/** A pull up at the list's end asks the server for nothing more. */
	private void asksNoMore(PullToRefreshListView list) {
		// The request count before and after the drag must be equal.
		int before = calls("/order/evaluationlist");
		drag(list, 400, 10);
		settle();
		assertEquals(before, calls("/order/evaluationlist"));
	}

	@Test
	public void aFailedPullForMoreReviewsCompletesAndTheNextAsksTheSamePage() {
		// Fifteen reviews for each user fill exactly the first page, so a pull for more asks for
		// page 2.
		reviews("1", 1, 15);
		reviews("2", 2, 15);
		UserEvaDetailOwnerActivity owner = open(UserEvaDetailOwnerActivity.class, new Intent().putExtra("Name", "张先生")
				.putExtra("Uid", "1").putExtra("Img", server.url() + "/img/avatar1.png"));
		UserEvaDetailRenterActivity renter = open(UserEvaDetailRenterActivity.class, new Intent().putExtra("Uid", "2"));
		PullToRefreshListView[] lists = { ptr(owner, R.id.owner_eva_detail_list), ptr(renter, R.id.renter_eva_detail_list) };
		for (PullToRefreshListView list : lists) {
			waitFor(() -> list.getRefreshableView().getAdapter() != null && list.getRefreshableView().getAdapter().getCount() == 15);
		}
		// From here on every review-list request fails.
		failing("/order/evaluationlist");
		for (PullToRefreshListView list : lists) {
			int before = calls("/order/evaluationlist");
			drag(list, 400, 10);
			// The failed pull still counts as one request and must end the refresh state before
			// the next pull.
			waitFor(() -> calls("/order/evaluationlist") == before + 1);
			waitFor(() -> !list.isRefreshing());
			drag(list, 400, 10);
			waitFor(() -> calls("/order/evaluationlist") == before + 2);
			// The second pull asks for page 2 again, so the failure did not move the page counter
			// on.
			assertEquals("2", last("/order/evaluationlist").param("page"));
			waitFor(() -> !list.isRefreshing());
		}
	}

	@Test
	public void reviewScreensCloseTheLoadingDialogAndAskNoMoreWhenTheProfileOrFirstListFails() {
		// a user the server does not know: the profile reply is an errormsg
		open(UserEvaDetailRenterActivity.class, new Intent().putExtra("Uid", "99"));
		// The loading dialog must close even when the profile reply is an error.
		waitFor(() -> !loading());
		failing("/order/evaluationlist");
		UserEvaDetailRenterActivity renter = open(UserEvaDetailRenterActivity.class, new Intent().putExtra("Uid", "2"));
		// The first list request has failed and the dialog is closed.
		waitFor(() -> calls("/order/evaluationlist") == 1 && !loading());
		// After that failure, a pull at the end sends nothing.
		asksNoMore(ptr(renter, R.id.renter_eva_detail_list));
		UserEvaDetailOwnerActivity owner = open(UserEvaDetailOwnerActivity.class, new Intent().putExtra("Name", "张先生")
				.putExtra("Uid", "1").putExtra("Img", server.url() + "/img/avatar1.png"));
		waitFor(() -> !loading());
		asksNoMore(ptr(owner, R.id.owner_eva_detail_list));
		loginAs("13800000001", "123456");
		// Type 1 picks the kind of review list on the user's own review screen.
		UserEvaluateActivity mine = open(UserEvaluateActivity.class, new Intent().putExtra("Type", 1));
		waitFor(() -> "获取评价列表失败".equals(ShadowToast.getTextOfLatestToast()));
		asksNoMore(ptr(mine, R.id.user_eva_center_list));
		// A failed profile request, while logged in, must also close the dialog.
		failing("/user/info");
		open(UserEvaDetailRenterActivity.class, new Intent().putExtra("Uid", "2"));
		waitFor(() -> !loading());
	}

	/* ---------- settings ---------- */

	@Test
	public void settingsCheckUpdateOpenPagesAndLogOut() {
		loginAs("13800000001", "123456");
		ActivityController<UserCenterNewActivity> c = Robolectric.buildActivity(UserCenterNewActivity.class, new Intent()).setup();
		UserCenterNewActivity centre = c.get();
		waitFor(() -> text(centre, R.id.user_phone).length() > 0);
		click(centre, R.id.user_about_layout);
		AboutActivity about = next(centre, AboutActivity.class);
		click(about, R.id.user_setting_ll_update);
		// No newer version has been added to the server yet, so the check reports that the app is
		// up to date.
		waitFor(() -> "您当前版本已为最新版本".equals(ShadowToast.getTextOfLatestToast()));
		click(about, R.id.user_setting_ll_suggest);
		assertEquals(UserSuggestActivity.class.getName(), started(about).getComponent().getClassName());
		click(about, R.id.user_setting_ll_junk);
		assertEquals(SettingRecommendActivity.class.getName(), started(about).getComponent().getClassName());
		click(about, R.id.user_setting_ll_help);
		Intent help = started(about);
		assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("用户帮助", help.getStringExtra("Title"));

		// The centre is paused before logging out, so resuming it afterwards has to show the
		// logged-out state.
		c.pause();
		click(about, R.id.user_setting_log_out);
		confirm();
		waitFor(about::isFinishing);
		assertEquals("1", last("/user/logout").param("uid"));
		// The logout request carried uid 1, and the server marked that user offline.
		assertEquals(0, server.userById("1").optInt("online"));
		assertFalse(app().isLogin);
		assertTrue(JPushInterface.stopped);
		// The defaults "x" and true make a missing key fail, so only values that were really
		// stored, "" and false, pass.
		assertEquals("", prefs().getString("pass", "x"));
		assertFalse(prefs().getBoolean("isLogin", true));
		c.resume();
		assertEquals(View.VISIBLE, centre.findViewById(R.id.user_login).getVisibility());
		assertEquals(View.GONE, centre.findViewById(R.id.user_phone).getVisibility());
	}

	@Test
	public void feedbackIsStoredAndEmptyTextRefused() {
		loginAs("13800000002", "654321");
		UserSuggestActivity suggest = open(UserSuggestActivity.class, new Intent());
		// Text made only of spaces counts as empty: the prompt is shown and no request is sent.
		type(suggest, R.id.user_suggest_edittext, "   ");
		click(suggest, R.id.user_suggest_ok);
		assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast());
		assertEquals(0, calls("/user/feedback"));
		type(suggest, R.id.user_suggest_edittext, "希望增加夜间还车");
		click(suggest, R.id.user_suggest_ok);
		waitFor(suggest::isFinishing);
		// The feedback is stored under uid 2, the logged-in user.
		JSONObject f = server.find("feedbacks", "uid", "2");
		assertEquals("希望增加夜间还车", f.optString("content"));
	}

	@Test
	public void oldUserCentreSettingsLogOutOpensLogin() {
		loginAs("13800000003", "abc123");
		UserCenterActivity old = open(UserCenterActivity.class, new Intent());
		waitFor(() -> text(old, R.id.user_phone).equals("13800000003"));
		click(old, R.id.user_set);
		IntentForResult asked = shadowOf(old).getNextStartedActivityForResult();
		// The old centre opens settings for a result with request code 4101.
		assertEquals(4101, asked.requestCode);
		SettingActivity setting = open(SettingActivity.class, asked.intent);
		click(setting, R.id.user_setting_log_out);
		confirm();
		waitFor(setting::isFinishing);
		assertFalse(app().isLogin);
		// On that result the old centre starts login and finishes itself.
		shadowOf(old).receiveResult(asked.intent, shadowOf(setting).getResultCode(), null);
		assertEquals(LoginActivity.class.getName(), started(old).getComponent().getClassName());
		assertTrue(old.isFinishing());
	}

	/* ---------- help and pages ---------- */

	@Test
	public void helpAndMorePagesOpenInWebView() {
		loginAs("13800000001", "123456");
		UserCenterNewActivity centre = open(UserCenterNewActivity.class, new Intent());
		click(centre, R.id.user_help_layout);
		HelpCenterActivity helpCentre = next(centre, HelpCenterActivity.class);
		List<Intent> pages = new ArrayList<Intent>();
		// The help centre gives three pages and the old "more" screen gives four; titles lists all
		// seven in that order.
		for (int id : new int[] { R.id.help_ll_renter, R.id.help_ll_owner, R.id.help_ll_rules }) {
			click(helpCentre, id);
			pages.add(started(helpCentre));
		}
		UserCenterActivity old = open(UserCenterActivity.class, new Intent());
		click(old, R.id.user_more);
		UserMoreActivity more = next(old, UserMoreActivity.class);
		for (int id : new int[] { R.id.user_more_ll_renter, R.id.user_more_ll_owner, R.id.user_more_ll_rule, R.id.user_more_ll_law }) {
			click(more, id);
			pages.add(started(more));
		}
		String[] titles = { "租客须知", "车主须知", "平台规则", "约客须知", "车主须知", "平台规则", "保证金政策" };
		for (int i = 0; i < pages.size(); i++) {
			assertEquals(WebViewActivity.class.getName(), pages.get(i).getComponent().getClassName());
			assertEquals(titles[i], pages.get(i).getStringExtra("Title"));
		}
		// Index 6 is the last "more" row, the deposit policy page, whose web view loads a fixed
		// address rather than the test server.
		WebViewActivity web = open(WebViewActivity.class, pages.get(6));
		assertEquals("保证金政策", text(web, R.id.webview_title_tv));
		assertEquals("http://carrental.example/regulation/cashdeposite",
				shadowOf((WebView) web.findViewById(R.id.set_guide_webView)).getLastLoadedUrl());
	}

	@Test
	public void discoverPageLoadsAndItsShareDialogSendsToWeChat() throws Exception {
		loginAs("13800000002", "654321");
		MainNewActivity home = open(MainNewActivity.class, new Intent());
		click(home, R.id.main_discover);
		WebViewActivity web = next(home, WebViewActivity.class);
		assertEquals("发现", text(web, R.id.webview_title_tv));
		WebView view = (WebView) web.findViewById(R.id.set_guide_webView);
		String url = shadowOf(view).getLastLoadedUrl();
		// The discover page's url carries the logged-in uid, 2, as a query.
		assertEquals(server.url() + "/app/discover?uid=2", url);
		// The page is fetched straight from the test server to check what it contains.
		java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("新用户租车优惠"));

		// the page calls the bridge on the WebView's own thread
		final Object bridge = shadowOf(view).getJavascriptInterface("mutual");
		// The bridge method is called by reflection with four strings on a separate thread; join
		// makes it return before the test looks for the share dialog.
		Thread js = new Thread(() -> {
			try {
				bridge.getClass().getMethod("callLocalShare", String.class, String.class, String.class, String.class)
						.invoke(bridge, server.url() + "/app/page?id=1", "新用户租车优惠", "新用户租车优惠", "");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		js.start();
		js.join();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// WXAPIFactory.sentReqs counts the requests sent, so tapping the share button must add
		// exactly one and close the dialog.
		int before = WXAPIFactory.sentReqs.size();
		ShadowDialog.getLatestDialog().findViewById(R.id.user_share_weixin).performClick();
		assertEquals(before + 1, WXAPIFactory.sentReqs.size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/* ---------- update ---------- */

	private void newerVersion() {
		// Adds a forced 1.1 release for platform 2 that downloads from the test server, and marks
		// external storage as mounted so the package can be written under SDCardPath.
		JSONObject v = StubServer.obj("platform", 2);
		StubServer.put(v, "version", "1.1");
		StubServer.put(v, "force_update", 1);
		StubServer.put(v, "download", server.url() + "/app/download?platform=2&version=1.1");
		StubServer.put(v, "description", "新版本");
		server.add("versions", v);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void homeDownloadsNewerVersionWithItsOwnThread() throws Exception {
		newerVersion();
		MainNewActivity home = open(MainNewActivity.class, new Intent());
		// The home screen checks the version when it opens and offers the update in an
		// AlertDialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		confirm();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// After the download the app kills its own process; the test waits for that and then reads
		// the install intent.
		waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		Intent install = started(home);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		File apk = new File(install.getData().getPath());
		assertEquals(constants.SysConfig.SDCardPath + "download/dalrinex.apk", apk.getPath());
		// The saved package is 200 KB and begins with the server's text for platform 2, version
		// 1.1.
		assertEquals(200 * 1024, apk.length());
		assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("dalrinex 2 1.1"));
		// The progress dialog reached at least 99 before the install.
		assertTrue(progress.getProgress() >= 99);
	}

	@Test
	public void settingsDownloadNewerVersionThroughUpdateService() {
		newerVersion();
		// The service is built and bound by hand, so the screen's bindService gets this binder.
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), UpdateService.class),
				service.onBind(null));
		// as on Android, unbinding does not call onServiceDisconnected
		shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
		AboutActivity about = open(AboutActivity.class, new Intent());
		click(about, R.id.user_setting_ll_update);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		confirm();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-element array holds the notification captured by the lambda while it is showing,
		// because it is cancelled later.
		final Notification[] shown = new Notification[1];
		waitFor(() -> (shown[0] = shadowOf(nm).getNotification(0)) != null);
		// the signature check stays in force: a package not signed as the app is deleted, not installed
		waitFor(() -> "更新包校验失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, calls("/app/download"));
		assertNull(shadowOf(nm).getNotification(0));
		// The notification's RemoteViews are inflated to read the progress bar and its text.
		View noti = shown[0].contentView.apply(app(), new FrameLayout(app()));
		int p = ((ProgressBar) noti.findViewById(R.id.downloadProgress)).getProgress();
		// The captured progress is strictly between 0 and 100, and the text shows the same number.
		assertTrue("progress " + p, p > 0 && p < 100);
		assertEquals("当前进度" + p + "% ", text(noti, R.id.downloadContent));
		// The rejected package is deleted, and the process is not killed.
		assertFalse(new File(constants.SysConfig.SDCardPath + "download/dalrinex.apk").exists());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** The about or settings screen with the update service bound as Android binds it. */
	private <T extends Activity> ActivityController<T> bound(Class<T> screen) {
		// Binds the service the same way as settingsDownloadNewerVersionThroughUpdateService
		// before setting the screen up.
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), UpdateService.class),
				service.onBind(null));
		// as on Android, unbinding does not call onServiceDisconnected
		shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
		return Robolectric.buildActivity(screen, new Intent()).setup();
	}

	/** Taps update the given times, then confirms each offer of the new version before any download begins. */
	private void update(Activity screen, int times) {
		for (int i = 0; i < times; i++) {
			click(screen, R.id.user_setting_ll_update);
		}
		List<android.app.Dialog> offers = new ArrayList<android.app.Dialog>();
		// Waits until exactly times AlertDialogs are showing at once, so every tap has made its
		// own offer before any is confirmed.
		waitFor(() -> {
			offers.clear();
			ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()).forEach(offers::add);
			return offers.size() == times;
		});
		for (android.app.Dialog d : offers) {
			((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Runs the work posted by the confirm clicks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int downloadReceivers() {
		// The number of receivers registered for the download-complete action.
		return shadowOf(app()).getReceiversForIntent(new Intent("cn.service.DOWNLOAD_OK")).size();
	}

	@Test
	public void updateTappedTwiceDownloadsOnceAndAFailedCheckOrLeavingReleasesTheService() {
		newerVersion();
		// The about screen, with the update service bound.
		ActivityController<AboutActivity> about = bound(AboutActivity.class);
		update(about.get(), 2);
		waitFor(() -> "更新包校验失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, calls("/app/download"));
		// After two taps there was one download, and the failed check released both the receiver
		// and the service binding.
		assertEquals(0, downloadReceivers());
		assertEquals(0, shadowOf(app()).getBoundServiceConnections().size());

		// A further update registers one receiver again.
		update(about.get(), 1);
		assertEquals(1, downloadReceivers());
		// Destroying the screen mid-download must also unregister the receiver and unbind the
		// service.
		about.pause().stop().destroy();
		assertEquals(0, downloadReceivers());
		assertEquals(0, shadowOf(app()).getBoundServiceConnections().size());
		// The download that was started still runs until the server has answered it.
		waitFor(() -> calls("/app/download") == 2 && answered("/app/download"));
	}

	@Test
	public void settingsUpdateTappedTwiceDownloadsOnceAndAnInstallOrLeavingReleasesTheService() {
		newerVersion();
		ActivityController<SettingActivity> setting = bound(SettingActivity.class);
		update(setting.get(), 2);
		// From settings, the download ends in the process kill that follows the install.
		waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals(1, calls("/app/download"));
		assertEquals(0, downloadReceivers());
		assertEquals(0, shadowOf(app()).getBoundServiceConnections().size());

		update(setting.get(), 1);
		assertEquals(1, downloadReceivers());
		setting.pause().stop().destroy();
		assertEquals(0, downloadReceivers());
		assertEquals(0, shadowOf(app()).getBoundServiceConnections().size());
		waitFor(() -> calls("/app/download") == 2 && answered("/app/download"));
	}

	@Test
	public void aFailedDownloadClearsItsNotificationAndSaysSo() throws Exception {
		newerVersion();
		// Opening a server socket on a free port and closing it leaves a port where connections
		// are most likely refused.
		java.net.ServerSocket down = new java.net.ServerSocket(0);
		down.close();
		// The release's download url is pointed at that closed port, so the download fails.
		StubServer.put(server.find("versions", "version", "1.1"), "download", "http://127.0.0.1:" + down.getLocalPort() + "/app/download");
		update(bound(AboutActivity.class).get(), 1);
		waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the progress notification is gone.
		assertNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
	}
}
