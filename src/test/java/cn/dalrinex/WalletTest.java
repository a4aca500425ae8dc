/*
 * Robolectric tests that drive the wallet screens against the harness's fixture server. Each test
 * logs in as a seeded user, opens the screens, and polls with waitFor until asynchronous responses
 * have filled the views. It then checks both the displayed text and the rows the server now holds.
 * The row and count helpers read list adapters directly, so list assertions do not depend on
 * scrolling or layout. User 13800000001 starts with a 400.00 total, 50.00 frozen, 350.00 available
 * and a default card ending 3445; user 13800000002 starts with no card.
 */
package cn.dalrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pulltorefresh.PullToRefreshListView;

/** The wallet: balance, bank cards, withdrawal, records, and the channel balance screen. */
public class WalletTest extends AppHarness {

	/** The row views of a list, made by its adapter. */
	static View row(ListView list, int i) {
		// Passing a null convertView makes the adapter build a fresh row on every call, so each
		// call reflects the adapter's data at that moment; the polls below rely on calling row
		// again to see updated state.
		return list.getAdapter().getView(i, null, list);
	}

	static int count(ListView list) {
		// A list whose adapter is not set yet counts as empty, so polling before the screen has
		// loaded returns 0 instead of throwing.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	private UserFinanceActivity wallet() {
		UserFinanceActivity wallet = open(UserFinanceActivity.class, new Intent());
		// Both views must be filled before returning, because callers read either one at once;
		// waiting on only one could leave the other blank.
		waitFor(() -> text(wallet, R.id.user_fin_sum).length() > 0 && text(wallet, R.id.user_fin_bind_card_state).length() > 0);
		return wallet;
	}

	/**
	 * org.json accepts single-quoted strings, which is why seed rows are written that way; the
	 * checked JSONException is wrapped so callers need not declare it.
	 */
	static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (org.json.JSONException e) {
			throw new RuntimeException(e);
		}
	}


	@Test
	public void walletShowsBalanceFrozenTotalAndDefaultCard() {
		loginAs("13800000001", "123456");
		UserCenterNewActivity centre = open(UserCenterNewActivity.class, new Intent());
		click(centre, R.id.user_money_layout);
		// Opening the intent the centre screen actually started proves that the click leads to the
		// wallet.
		UserFinanceActivity wallet = open(UserFinanceActivity.class, started(centre));
		waitFor(() -> text(wallet, R.id.user_fin_sum).length() > 0 && text(wallet, R.id.user_fin_bind_card_state).length() > 0);
		assertEquals("400.00", text(wallet, R.id.user_fin_sum));
		// The trailing spaces belong to the displayed text and must match exactly; available is
		// 400.00 total minus 50.00 frozen, giving 350.00.
		assertEquals("50.00 元  ", text(wallet, R.id.user_fin_frozen));
		assertEquals("350.00 元 ", text(wallet, R.id.user_fin_avali));
		assertEquals("6222020200112233445  ", text(wallet, R.id.user_fin_bind_card_state));
	}

	@Test
	public void cardIsAddedThroughBankPickerThenMadeDefaultAndUnbound() {
		loginAs("13800000002", "654321");
		UserFinanceActivity wallet = wallet();
		assertEquals("点击绑定银行卡    ", text(wallet, R.id.user_fin_bind_card_state));
		click(wallet, R.id.user_fin_bind_card);
		UserFinanceAddActivity add = open(UserFinanceAddActivity.class, started(wallet));
		// The holder's name is read only after OK is enabled, the point at which the add screen
		// has finished loading.
		waitFor(() -> add.findViewById(R.id.user_fin_add_ok).isEnabled());
		assertEquals("李娜", text(add, R.id.user_fin_add_name));
		((EditText) add.findViewById(R.id.user_fin_add_number)).setText("6217000010098765432");
		// the bank row opens the picker once the server's bank list has arrived
		final Intent[] next = new Intent[1];
		// The click is retried inside the poll because clicks made before the bank list arrives
		// start nothing. The array lets the lambda hand the started intent out.
		waitFor(() -> {
			add.findViewById(R.id.user_fin_add_card_bank).performClick();
			return (next[0] = shadowOf(add).getNextStartedActivity()) != null;
		});
		Intent pick = next[0];
		assertEquals(4128, pick.getIntExtra("Flag", 0));
		SelectActivity select = open(SelectActivity.class, pick);
		ListView banks = (ListView) select.findViewById(R.id.select_list);
		// Picker position 1 is the bank stored as bankid 2 and shown as 中国建设银行.
		banks.performItemClick(row(banks, 1), 1, 1);
		// Activities opened separately are not linked, so the picker's result code and intent are
		// handed back to the add screen by hand, as onActivityResult would receive them.
		shadowOf(add).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("中国建设银行", text(add, R.id.user_fin_add_card_bank));
		click(add, R.id.user_fin_add_ok);
		waitFor(add::isFinishing);
		JSONObject card = server.find("cards", "card", "6217000010098765432");
		assertEquals("2", card.optString("uid"));
		assertEquals(2, card.optInt("bankid"));
		// User 2 had no card, so the newly bound card becomes the default.
		assertEquals(1, card.optInt("default"));
		// a second card, then the list: make it the default, unbind the first
		server.add("cards", json("{'id': '9', 'uid': '2', 'bankid': 4, 'card': '6225880199998888', 'default': 0, 'add_time': 1}"));
		UserFinanceCardListActivity list = open(UserFinanceCardListActivity.class, new Intent());
		ListView cards = (ListView) list.findViewById(R.id.user_fin_card_list_listview);
		waitFor(() -> count(cards) == 2);
		assertEquals("招商银行", text(row(cards, 1), R.id.item_card_bankname));
		row(cards, 1).findViewById(R.id.item_card_setdefault).performClick();
		// The set-default button turns INVISIBLE on the row that has become default; row is called
		// again on each poll so the new state is seen.
		waitFor(() -> row(cards, 1).findViewById(R.id.item_card_setdefault).getVisibility() == View.INVISIBLE);
		assertEquals(1, server.find("cards", "id", "9").optInt("default"));
		assertEquals(0, card.optInt("default"));
		row(cards, 0).findViewById(R.id.item_card_unbind).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_unbind_input_et)).setText("654321");
		// The unbind is confirmed by the dialog's negative button, after the login password has
		// been entered.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> count(cards) == 1);
		assertNull(server.find("cards", "card", "6217000010098765432"));
		assertEquals("6225880199998888", text(row(cards, 0), R.id.item_card_number));
	}

	@Test
	public void withdrawalLowersBalanceAndShowsInRecords() {
		loginAs("13800000001", "123456");
		UserFinanceActivity wallet = wallet();
		click(wallet, R.id.user_fin_cash);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("6222020200112233445", ((TextView) dialog.findViewById(R.id.dialog_withdraw_card_no_tv)).getText().toString());
		((EditText) dialog.findViewById(R.id.dialog_withdraw_money_et)).setText("120");
		((EditText) dialog.findViewById(R.id.dialog_withdraw_password_et)).setText("123456");
		dialog.findViewById(R.id.dialog_withdraw_ok_btn).performClick();
		// Available balance 350.00 minus the 120 withdrawn gives 230.00.
		waitFor(() -> text(wallet, R.id.user_fin_avali).equals("230.00 元 "));
		assertFalse(dialog.isShowing());
		assertEquals("230.00", server.userById("1").optString("balance"));
		// The withdrawal is stored against card id 1, the default card whose number the dialog
		// showed.
		assertEquals("1", server.find("withdrawals", "withdrawal", "120.00").optString("cardid"));
		click(wallet, R.id.user_fin_cash_record);
		UserFinanceRecordCashActivity records = open(UserFinanceRecordCashActivity.class, started(wallet));
		ListView list = ((PullToRefreshListView) records.findViewById(R.id.user_fin_crash_list)).getRefreshableView();
		// Two rows appear: the new withdrawal first, then the fixture's single 100.00 record.
		waitFor(() -> count(list) == 2);
		assertEquals("120.00", text(row(list, 0), R.id.item_withdraw_money_no));
		// The bank name is followed by the last four digits of 6222020200112233445.
		assertEquals("中国工商银行 尾号3445", text(row(list, 0), R.id.item_withdraw_bank_name));
	}

	@Test
	public void recordsListWhatTheServerHoldsPageByPage() {
		loginAs("13800000001", "123456");
		for (int i = 0; i < 15; i++) {
			// add_time rises with i, so the 15 seeded rows have distinct, ordered times.
			server.add("transactions", json("{'id': '" + (100 + i) + "', 'uid': '1', 'type': '租金收入', 'money': '+10.00', 'balance': '0.00', 'description': '', 'add_time': " + (1700000000 + i) + "}"));
		}
		UserFinanceActivity wallet = wallet();
		click(wallet, R.id.user_fin_deal_record);
		UserFinanceRecordDealActivity deals = open(UserFinanceRecordDealActivity.class, started(wallet));
		PullToRefreshListView ptr = (PullToRefreshListView) deals.findViewById(R.id.user_fin_deal_list);
		waitFor(() -> count(ptr.getRefreshableView()) == 15);
		// Row 0 is not one of the seeded 租金收入 rows, so a fixture row sorts ahead of them.
		assertEquals("活动奖励 车主招募活动奖励", text(row(ptr.getRefreshableView(), 0), R.id.item_transaction_type));
		// Pulling up loads the next page; the first page holds 15 rows and page 2 brings the
		// remaining 3, for 18 in all.
		drag(ptr, 400, 10);
		waitFor(() -> count(ptr.getRefreshableView()) == 18);
		assertEquals("2", last("/user/transaction").param("page"));
		// The wallet stays alive beneath the deals screen, so its withdrawal-record button can
		// still be clicked.
		click(wallet, R.id.user_fin_cash_record);
		UserFinanceRecordCashActivity cash = open(UserFinanceRecordCashActivity.class, started(wallet));
		ListView withdrawals = ((PullToRefreshListView) cash.findViewById(R.id.user_fin_crash_list)).getRefreshableView();
		waitFor(() -> count(withdrawals) == 1);
		assertEquals("100.00", text(row(withdrawals, 0), R.id.item_withdraw_money_no));
	}

	@Test
	public void withdrawalRecordsStartFromTheFirstPageOnEveryVisit() {
		loginAs("13800000001", "123456");
		for (int i = 0; i < 15; i++) {
			server.add("withdrawals", json("{'id': '" + (100 + i) + "', 'uid': '1', 'withdrawal': '100.00', 'balance': '0.00', 'title': '', 'type': '', 'status': '', 'add_time': " + (1700000000 + i) + "}"));
		}
		// Each visit must again load 15 rows and then exactly one more, the fixture's row. If the
		// page number carried over from the first visit, the second visit would start past page 1
		// and these counts would differ.
		for (int visit = 0; visit < 2; visit++) {
			UserFinanceRecordCashActivity records = open(UserFinanceRecordCashActivity.class, new Intent());
			PullToRefreshListView ptr = (PullToRefreshListView) records.findViewById(R.id.user_fin_crash_list);
			waitFor(() -> count(ptr.getRefreshableView()) == 15);
			drag(ptr, 400, 10);
			waitFor(() -> count(ptr.getRefreshableView()) == 16);
			// The screen is finished so that the next visit opens a fresh instance.
			records.finish();
		}
	}

	@Test
	public void dealRecordsStartFromTheFirstPageOnEveryVisit() {
		loginAs("13800000001", "123456");
		for (int i = 0; i < 15; i++) {
			server.add("transactions", json("{'id': '" + (100 + i) + "', 'uid': '1', 'type': '租金收入', 'money': '+10.00', 'balance': '0.00', 'description': '', 'add_time': " + (1700000000 + i) + "}"));
		}
		for (int visit = 0; visit < 2; visit++) {
			UserFinanceRecordDealActivity deals = open(UserFinanceRecordDealActivity.class, new Intent());
			PullToRefreshListView ptr = (PullToRefreshListView) deals.findViewById(R.id.user_fin_deal_list);
			waitFor(() -> count(ptr.getRefreshableView()) == 15);
			drag(ptr, 400, 10);
			waitFor(() -> count(ptr.getRefreshableView()) == 18);
			deals.finish();
		}
	}

	@Test
	public void cashScreenShowsEachChannelsBalance() {
		loginAs("13800000001", "123456");
		UserFinanceCashActivity cash = open(UserFinanceCashActivity.class, new Intent());
		// The poll waits for channel 3's balance before the test reads channels 1 and 2.
		waitFor(() -> text(cash, R.id.user_fin_cash_useable_3).length() > 0);
		assertEquals("100.00 元", text(cash, R.id.user_fin_cash_payed_1));
		assertEquals("350.00 元", text(cash, R.id.user_fin_cash_useable_1));
		assertEquals("0.00 元", text(cash, R.id.user_fin_cash_payed_2));
	}

	@Test
	public void bindCardRefusesAnEmptyNumberOrBankBeforeAnyRequest() {
		loginAs("13800000002", "654321");
		UserFinanceAddActivity add = open(UserFinanceAddActivity.class, new Intent());
		waitFor(() -> add.findViewById(R.id.user_fin_add_ok).isEnabled());
		// With the number empty, the first check to fail is the card number.
		click(add, R.id.user_fin_add_ok);
		assertEquals("请输入正确的银行卡号", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.user_fin_add_number)).setText("6217000010098765432");
		click(add, R.id.user_fin_add_ok);
		assertEquals("请选择所属银行", ShadowToast.getTextOfLatestToast());
		// Pending work is run first, so that any request sent by the clicks would be counted.
		settle();
		assertEquals(0, calls("/user/bindbank"));
		assertFalse(add.isFinishing());
	}

	@Test
	public void withdrawalIsRefusedBelowHundredLocallyAndAboveBalanceByTheServer() {
		loginAs("13800000001", "123456");
		UserFinanceActivity wallet = wallet();
		click(wallet, R.id.user_fin_cash);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_withdraw_money_et)).setText("99");
		((EditText) dialog.findViewById(R.id.dialog_withdraw_password_et)).setText("123456");
		// 99 is below the 100 minimum and is refused locally with a toast.
		dialog.findViewById(R.id.dialog_withdraw_ok_btn).performClick();
		assertEquals("您提现的金额不足100元。", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.dialog_withdraw_money_et)).setText("351");
		// 351 passes the local check but exceeds the 350.00 available, so the server refuses it.
		// Only this attempt reaches the server, which is why one call is counted.
		dialog.findViewById(R.id.dialog_withdraw_ok_btn).performClick();
		waitFor(() -> "提现金额超出可提现余额".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());
		assertEquals("350.00", server.userById("1").optString("balance"));
		assertEquals(1, calls("/user/dowithdrawal"));
	}

	@Test
	public void withdrawalNeedsADefaultCard() {
		loginAs("13800000001", "123456");
		// With the default flag removed from card 1, the user has no withdrawal card.
		server.find("cards", "id", "1").remove("default");
		UserFinanceActivity wallet = wallet();
		assertEquals("请设置提现银行卡  ", text(wallet, R.id.user_fin_bind_card_state));
		click(wallet, R.id.user_fin_cash);
		assertEquals("请先选择银行卡设为提现银行卡", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withdrawalDialogRefusesAnAmountTooLargeToReadAndOpensWhenTheBalanceFailed() {
		loginAs("13800000001", "123456");
		UserFinanceActivity wallet = wallet();
		click(wallet, R.id.user_fin_cash);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_withdraw_money_et)).setText("10000000000");
		((EditText) dialog.findViewById(R.id.dialog_withdraw_password_et)).setText("123456");
		dialog.findViewById(R.id.dialog_withdraw_ok_btn).performClick();
		assertEquals("请输入正确的金额。", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		settle();
		assertEquals(0, calls("/user/dowithdrawal"));
		// After this, requests to /user/finance fail, so the balance never loads on the new wallet
		// screen.
		failing("/user/finance");
		UserFinanceActivity again = open(UserFinanceActivity.class, new Intent());
		// The poll waits for loading to end rather than for the balance, since the balance will
		// not fill.
		waitFor(() -> !loading() && text(again, R.id.user_fin_bind_card_state).length() > 0);
		click(again, R.id.user_fin_cash);
		TextView card = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_withdraw_card_no_tv);
		// The dialog still opens and shows the default card even though the balance request
		// failed.
		assertEquals("6222020200112233445", card.getText().toString());
	}
}
