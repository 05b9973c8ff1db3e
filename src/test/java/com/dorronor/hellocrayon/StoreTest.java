/*
 * Exercises the billing helper, whose flows end unpaid unless a test adds an owned SKU, along with
 * the rate-app prompt and checkUpdate. Purchase state reaches the engine as VF lines. Ownership
 * flags, the run count and the rate answer are read back from the stored properties.
 */
package com.dorronor.hellocrayon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

// In-app purchases on the billing stand-in (unpaid), the rate-app prompt and checkUpdate
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	HelloCrayon act;

	@Before
	public void launch() {
		// Clears stored properties before launch, so counters and flags from an earlier test do
		// not carry over.
		PropertyUtil.getInstance().clearAll();
		act = HelloCrayonHost.launch(Environment.MEDIA_MOUNTED).get();
	}

	static String stored(String key) {
		return PropertyUtil.getInstance().getProperty(key);
	}

	@Test
	public void inventoryFlagsStoredAndStoredFlagFallback() {
		// Launch has already queried the inventory and told the engine.
		assertTrue(HelloCrayonHost.vfLines().contains("onCallbackIAPItemStateChange()"));
		assertEquals(0, actFrameVfJni.getIAPItemFlag("pen"));
		assertEquals(1, actFrameVfJni.canPurchaseIAPItem("pen"));

		act.mHelper.addOwnedSkuForTest("pen");
		ShadowLog.clear();
		// A restore queries the inventory again; an owned SKU is stored as "YES" and reported as
		// purchased.
		actFrameVfJni.restoreIAPItems();
		HelloCrayonHost.idle();
		assertTrue(HelloCrayonHost.vfLines().contains("onCallbackIAPItemStateChange()"));
		assertTrue(HelloCrayonHost.vfLines().contains("onCallbackIAPItemPurchased()"));
		assertEquals("YES", stored("pen"));
		assertEquals(1, actFrameVfJni.getIAPItemFlag("pen"));
		assertEquals(0, actFrameVfJni.canPurchaseIAPItem("pen"));

		// With no inventory the flag falls back to the stored value: 1 for pen and 0 for brush,
		// which was never stored.
		act.mIABInventory = null;
		assertEquals(1, actFrameVfJni.getIAPItemFlag("pen"));
		assertEquals(0, actFrameVfJni.getIAPItemFlag("brush"));
	}

	@Test
	public void purchaseEndsUnpaidAndEngineIsTold() {
		actFrameVfJni.requestIAPData();
		HelloCrayonHost.idle();
		// Before the engine is initialised, the request gets no answer.
		assertFalse(HelloCrayonHost.vfLines().contains("onCallbackIAPRequest()"));

		HelloCrayonHost.surfaceChanged(act, 800, 480);
		ShadowLog.clear();
		actFrameVfJni.requestIAPData();
		actFrameVfJni.purchaseIAPItem("pen");
		actFrameVfJni.getIAPItemPrice("pen");
		HelloCrayonHost.idle();
		// The price line comes first although it was asked for last, so the request and purchase
		// answers reach the engine later; the purchase is reported even though it ended unpaid.
		assertEquals(List.of("onGetIAPItemPrice(1.00 USD)", "onCallbackIAPRequest()", "onCallbackIAPItemPurchased()"),
				HelloCrayonHost.vfLines());
		// The unpaid purchase leaves pen purchasable.
		assertEquals(1, actFrameVfJni.canPurchaseIAPItem("pen"));
	}

	static List<AlertDialog> rateDialogs() {
		List<AlertDialog> found = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "Rate and Review".equals(shadowOf((AlertDialog) d).getTitle()))
				found.add((AlertDialog) d);
		return found;
	}

	@Test
	public void rateAppAskedWhenCountReachesThreeUntilRated() {
		HelloCrayonHost.surfaceChanged(act, 800, 480);
		assertEquals("0", stored("exe_count"));
		actFrameVfJni.checkRateApp();
		actFrameVfJni.checkRateApp();
		assertEquals("2", stored("exe_count"));
		assertTrue(rateDialogs().isEmpty());

		actFrameVfJni.checkRateApp();
		assertEquals(1, rateDialogs().size());
		// The third call shows the prompt and resets the count to 0.
		assertEquals("0", stored("exe_count"));
		rateDialogs().get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HelloCrayonHost.idle();
		assertEquals("YES", stored("rate_app"));
		Intent market = shadowOf(act).getNextStartedActivity();
		// Agreeing stores "YES" and opens the store page for this package.
		assertEquals(Uri.parse("market://details?id=com.dorronor.hellocrayon"), market.getData());

		for (int n = 0; n < 4; n++)
			actFrameVfJni.checkRateApp();
		assertEquals(1, rateDialogs().size());
	}

	@Test
	public void checkUpdateOnlyFirstTime() {
		// checkUpdate returns 1 only on its first call.
		assertEquals(1, actFrameVfJni.checkUpdate());
		assertEquals(0, actFrameVfJni.checkUpdate());
	}
}
