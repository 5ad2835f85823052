// Stand-in for the app's Play Store billing helper (package utils.billing): the store service
// cannot be reached here. See IabHelper for what the stand-in answers.
package com.mirimex.geoflyer3dmaps.utils.billing;

/**
 * The most recent purchase of a product, kept even after the purchase was consumed.
 */
public class PurchaseHistory
{
	String mItemType;
	String mSku;
	long mPurchaseTime;
	String mToken;

	PurchaseHistory(Purchase purchase)
	{
		mItemType = purchase.mItemType;
		mSku = purchase.mSku;
		mPurchaseTime = purchase.mPurchaseTime;
		mToken = purchase.mToken;
	}

	public String getItemType()
	{
		return mItemType;
	}

	public String getSku()
	{
		return mSku;
	}

	public long getPurchaseTime()
	{
		return mPurchaseTime;
	}

	public String getToken()
	{
		return mToken;
	}

	@Override
	public String toString()
	{
		return "PurchaseHistory: " + mSku + " (" + mItemType + ") at " + mPurchaseTime;
	}
}
