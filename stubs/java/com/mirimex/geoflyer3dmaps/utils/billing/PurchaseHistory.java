// Stand-in for the app's Play Store billing helper (package utils.billing): the store service
// cannot be reached here. See IabHelper for what the stand-in answers.
package com.mirimex.geoflyer3dmaps.utils.billing;

/**
 * The most recent purchase of a product, kept even after the purchase was consumed.
 */
public class PurchaseHistory
{
	final Purchase mPurchase;

	PurchaseHistory(Purchase purchase)
	{
		mPurchase = purchase;
	}

	@Override
	public String toString()
	{
		return "PurchaseHistory: " + mPurchase;
	}
}
