// Stand-in for Google Play billing's IabHelper: no billing service is reached. It answers unpaid:
// setup succeeds, the inventory owns nothing, and a purchase flow ends at once with a failure and
// no purchase. Only a test's own call to addOwnedSkuForTest marks a SKU as owned.
package com.dorronor.hellocrayon.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	boolean mDebugLog = false;
	List<String> mOwnedSkus = new ArrayList<String>();

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		if (mDebugLog) Log.d("IAB", "Inventory owns " + mOwnedSkus);
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(mOwnedSkus));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(1, "Purchase of " + sku + " not paid"), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// No purchase activity is ever started, so no result is ours.
		return false;
	}

	public void dispose() {
		mOwnedSkus.clear();
	}

	// For tests only: the billing service would report this SKU as owned.
	public void addOwnedSkuForTest(String sku) {
		mOwnedSkus.add(sku);
	}
}
