// Stand-in for the app's Play Store billing helper (package utils.billing): the store service
// cannot be reached here. See IabHelper for what the stand-in answers.
package com.mirimex.geoflyer3dmaps.utils.billing;

/**
 * Store listing of one product: its id, type ("inapp" or "subs"), title and price text.
 */
public class SkuDetails
{
	String mSku;
	String mItemType;
	String mTitle;
	String mPrice;

	SkuDetails(String sku, String itemType, String title, String price)
	{
		mSku = sku;
		mItemType = itemType;
		mTitle = title;
		mPrice = price;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getType()
	{
		return mItemType;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getPrice()
	{
		return mPrice;
	}

	@Override
	public String toString()
	{
		return "SkuDetails: " + mSku + " (" + mItemType + ") " + mTitle + " " + mPrice;
	}
}
