/*
 * Drives the home screen against the harness's StubServer: the banner page count must match the
 * server's banner list, each tile must start its screen, the order and owner tiles must need a
 * login first, the update check must end with no alert dialog, and a failed car count must still
 * clear the loading dialog.
 */
package cn.dalrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen: the server's banner, the tiles, and the update check. */
public class HomeTest extends AppHarness {

	/**
	 * Clicks a tile and gives the class name of the screen it started, so each assertion pairs one
	 * tile with one target.
	 */
	private String opens(MainNewActivity home, int tile) {
		click(home, tile);
		return started(home).getComponent().getClassName();
	}

	@Test
	public void bannerShowsTheServersItems() {
		final MainNewActivity home = open(MainNewActivity.class, new Intent());
		final ViewPager pager = (ViewPager) home.findViewById(R.id.main_viewpager);
		// The pager's adapter may still be unset right after opening, so the pages are counted
		// only once it exists.
		waitFor(() -> pager.getAdapter() != null);
		assertEquals(server.list("banners").length(), pager.getAdapter().getCount());
	}

	@Test
	public void eachTileOpensItsScreenAndOrderAndOwnerAskForALogin() {
		MainNewActivity home = open(MainNewActivity.class, new Intent());
		assertEquals(MainActivity.class.getName(), opens(home, R.id.main_renter));
		assertEquals(UserCenterNewActivity.class.getName(), opens(home, R.id.main_more));
		assertEquals(WebViewActivity.class.getName(), opens(home, R.id.main_discover));
		assertEquals(LoginActivity.class.getName(), opens(home, R.id.main_order));
		assertEquals(LoginActivity.class.getName(), opens(home, R.id.main_owner));
		// The same home screen is reused: after logging in, the order and owner tiles lead to
		// their own screens instead of the login screen.
		loginAs("13800000001", "123456");
		assertEquals(OrderManageNewActivity.class.getName(), opens(home, R.id.main_order));
		assertEquals(OwnerCarManagerActivity.class.getName(), opens(home, R.id.main_owner));
	}

	@Test
	public void updateCheckOffersNothingForTheAppsOwnVersion() {
		open(MainNewActivity.class, new Intent());
		waitFor(() -> last("/user/upgrade").answered);
		settle();
		assertNull("the seed's newest version is the app's own", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aFailedCarCountForTheOwnerTileClosesTheLoadingDialog() {
		loginAs("13800000001", "123456");
		failing("/car/list");
		MainNewActivity home = open(MainNewActivity.class, new Intent());
		click(home, R.id.main_owner);
		// Exactly one /car/list call is expected, and the loading dialog must be gone even though
		// that call failed.
		waitFor(() -> calls("/car/list") == 1 && answered("/car/list") && !loading());
	}
}
