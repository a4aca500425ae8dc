/*
 * These tests pin down the static helpers in APPTools under Robolectric: the lookups that turn
 * codes into display texts, the rule codes that checkTime returns for a rental span, and the JSON
 * parsers for users, cars, orders, finance and lists. Each test calls the helpers directly with
 * literal inputs and compares the results. The helpers that read texts from resources take the
 * application Context that Robolectric provides.
 */
package cn.dalrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import entity.CARINFO;
import entity.USER;
import opt.APPTools;

/** The rules of opt/APPTools that the screens rest on: code tables, time checks and the JSON parsers. */
@RunWith(RobolectricTestRunner.class)
public class AppToolsTest {
	/**
	 * Only the resource-backed lookups (miles, discharge, config, usable time) take this Context;
	 * the gearbox and order-status tables work without one.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void codeTablesMapIndexesToTheirTexts() {
		assertEquals("手动挡", APPTools.getGearboxByIndex(1));
		assertEquals("自动挡", APPTools.getGearboxByIndex(2));
		// Index 3 lies past the two gearbox entries, so the helper gives an empty string instead
		// of throwing.
		assertEquals("", APPTools.getGearboxByIndex(3));
		assertEquals("1万公里以下", APPTools.getMilesByIndex(ctx, 1));
		assertEquals("暂无", APPTools.getMilesByIndex(ctx, 0));
		assertEquals("1.0-1.6L", APPTools.getDischargeByIndex(ctx, 2));
		// The config string holds codes separated by "|". Their texts are joined with "、", and
		// getConfigCount counts the same two codes.
		assertEquals("GPS导航、倒车影像", APPTools.getConfigByString(ctx, "1|3"));
		assertEquals("", APPTools.getConfigByString(ctx, ""));
		assertEquals(2, APPTools.getConfigCount(ctx, "1|3"));
		assertEquals("周一、周日", APPTools.getUseableTimeByString(ctx, "1|7"));
		assertEquals("订单已支付", APPTools.getOrderStatusByIndex(0));
		assertEquals("订单已完成，双方已评价", APPTools.getOrderStatusByIndex(5));
		// Status 5 is the last one mapped, so 6 falls through to an empty string.
		assertEquals("", APPTools.getOrderStatusByIndex(6));
		CARINFO car = new CARINFO();
		car.status = 1;
		car.rented = 1;
		// With status 1, the rented flag chooses between the in-rent and available texts; status 0
		// gives the awaiting-review text.
		assertEquals("在租", APPTools.getStatusByIndex(car));
		car.rented = 0;
		assertEquals("可用", APPTools.getStatusByIndex(car));
		car.status = 0;
		assertEquals("待审核", APPTools.getStatusByIndex(car));
	}

	@Test
	public void checkTimeReportsEachRuleInOrder() {
		// checkTime takes Unix seconds as decimal strings, so the milliseconds are divided by
		// 1000.
		long now = System.currentTimeMillis() / 1000;
		long h = 3600;
		assertEquals(0, APPTools.checkTime("" + (now + h), "" + (now + 5 * h)));
		// Each case breaks one rule: a start one hour in the past gives 1, and an end before the
		// start gives 2.
		assertEquals(1, APPTools.checkTime("" + (now - h), "" + (now + 5 * h)));
		assertEquals(2, APPTools.checkTime("" + (now + 5 * h), "" + (now + h)));
		// A one-hour span gives 3 (too short). A span of one week plus one second gives 4 (too
		// long). A start 31 days ahead gives 5.
		assertEquals(3, APPTools.checkTime("" + (now + h), "" + (now + 2 * h)));
		assertEquals(4, APPTools.checkTime("" + (now + h), "" + (now + h + 7 * 24 * h + 1)));
		assertEquals(5, APPTools.checkTime("" + (now + 31 * 24 * h), "" + (now + 32 * 24 * h)));
		// checkTimeWithoutCurrent skips the past-start check. A span of exactly 4 hours (14400 s)
		// passes, and 14399 s gives 3, so the minimum is inclusive.
		assertEquals(0, APPTools.checkTimeWithoutCurrent("0", "" + 4 * h));
		assertEquals(3, APPTools.checkTimeWithoutCurrent("0", "" + (4 * h - 1)));
	}

	@Test
	public void userParserFillsTheUserOrRefusesAMissingKey() {
		// The score comes as the string "30" and is expected back as the int 30.
		String good = "{\"uid\":\"7\",\"name\":\"n\",\"phone\":\"13800000007\",\"company\":\"\",\"flag_owner\":1,"
				+ "\"flag_renter\":0,\"avator_big\":\"\",\"gender\":1,\"add_time\":1,\"last_login_time\":2,\"online\":1,"
				+ "\"score\":\"30\",\"balance\":\"1.00\",\"frozen\":\"0\",\"allbalance\":\"1.00\",\"coupon_num\":2,"
				+ "\"fullname\":\"f\",\"code\":\"c\"}";
		USER user = new USER();
		assertTrue(APPTools.getUserInfo(good, user));
		assertEquals("7", user.uid);
		assertEquals(30, user.score);
		assertEquals(2, user.coupon_num);
		// A reply that carries only errormsg lacks the user keys, so the parser returns false.
		assertFalse(APPTools.getUserInfo("{\"errormsg\":\"密码错误\"}", new USER()));
	}

	@Test
	public void listParsersGiveAnEmptyListOnBrokenInputAndObjectParsersNull() {
		assertEquals(0, APPTools.getUsableCarInfoListComplex("{\"errormsg\":\"x\"}").size());
		// A list item without its other keys is dropped, giving 0 rather than a half-filled car.
		assertEquals(0, APPTools.getUsableCarInfoListComplex("{\"list\":[{\"cid\":\"1\"}]}").size());
		assertEquals(0, APPTools.getIndexList("broken").size());
		assertEquals(1, APPTools.getIndexList("{\"list\":[{\"title\":\"t\",\"img\":\"i\",\"link\":\"l\"}]}").size());
		// A missing list key gives -1, which the caller can tell apart from an empty list (0).
		assertEquals(-1, APPTools.getMyCarInfoListCount("{}"));
		assertEquals(0, APPTools.getMyCarInfoListCount("{\"list\":[]}"));
		assertNull(APPTools.getCarInfo("{\"cid\":\"1\"}"));
		assertNull(APPTools.getOrderInfo("{}"));
		assertNull(APPTools.getFinanceInfo("{\"balance\":\"1\"}"));
	}

	@Test
	public void returnCarParserKeepsTheFeesFraction() {
		String reply = "{\"oid\":\"5\",\"start_time\":1,\"end_time\":2,\"rent_fee\":357.5,\"over_penalty\":\"0\","
				+ "\"over_insurance_fee\":\"0\",\"fetch_time\":\"1\",\"current_time\":\"2\",\"current_lat\":39.9,"
				+ "\"current_long\":116.4,\"phone\":\"13800000001\",\"renter_back\":\"\",\"owner_get\":\"\"}";
		// rent_fee must survive as 357.5, so the parser must not round it to an integer.
		assertEquals(357.5, APPTools.getReturncarInfo(reply).rent_fee, 0);
	}
}
