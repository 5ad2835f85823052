// Stand-in for the app's Play Store billing helper (package utils.billing): the store service
// cannot be reached here. See IabHelper for what the stand-in answers.
package com.mirimex.geoflyer3dmaps.utils.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Answer of an inventory query: owned purchases, product listings and purchase histories, each
 * by product id. A missing entry is null.
 */
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	Map<String, PurchaseHistory> mHistoryMap = new HashMap<String, PurchaseHistory>();

	Inventory()
	{
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public PurchaseHistory getPurchaseHistory(String sku)
	{
		return mHistoryMap.get(sku);
	}

	/**
	 * Whether the store answered this product with a test response instead of a real purchase.
	 * The stand-in has no test responses, so always false.
	 */
	public boolean isFakePurchase(String sku)
	{
		return false;
	}
}
