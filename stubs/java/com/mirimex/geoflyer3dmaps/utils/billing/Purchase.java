// Stand-in for the app's Play Store billing helper (package utils.billing): the store service
// cannot be reached here. See IabHelper for what the stand-in answers.
package com.mirimex.geoflyer3dmaps.utils.billing;

/**
 * One owned product: its id and type, when it was bought, its token and the developer payload
 * given to the purchase flow.
 */
public class Purchase
{
	String mItemType;
	String mSku;
	long mPurchaseTime;
	String mToken;
	String mDeveloperPayload;

	Purchase(String itemType, String sku, long purchaseTime, String token, String developerPayload)
	{
		mItemType = itemType;
		mSku = sku;
		mPurchaseTime = purchaseTime;
		mToken = token;
		mDeveloperPayload = (developerPayload != null ? developerPayload : "");
	}

	public String getSku()
	{
		return mSku;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + mSku + " (" + mItemType + ") at " + mPurchaseTime;
	}
}
