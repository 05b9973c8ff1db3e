// Stand-in for Google Play billing's Inventory: the SKUs owned when the inventory was queried.
package com.dorronor.hellocrayon.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	List<String> mOwnedSkus;

	Inventory(List<String> ownedSkus) {
		mOwnedSkus = new ArrayList<String>(ownedSkus);
	}

	public List<String> getAllOwnedSkus() {
		return mOwnedSkus;
	}

	public boolean hasPurchase(String sku) {
		return mOwnedSkus.contains(sku);
	}
}
