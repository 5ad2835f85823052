// Stand-in for the app's Play Store billing helper (package utils.billing): the store service
// cannot be reached here, so this answers as a store where nothing was bought. Setup succeeds,
// inventories hold no purchase, and a purchase flow ends with "user cancelled" and no purchase.
// Only a test may change that, through recordPurchase / recordProduct / clearPurchases.
package com.mirimex.geoflyer3dmaps.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Billing helper. Every asynchronous operation answers its listener on the main thread, and only
 * one of them runs at a time: starting another meanwhile throws IabAsyncInProgressException.
 * Operations other than startSetup throw IllegalStateException before setup or after dispose.
 */
public class IabHelper
{
	static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// What tests recorded, shared by all helpers: owned purchases, product listings and the last
	// purchase of each product (kept after consumption).
	private static final Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();
	private static final Map<String, SkuDetails> sProducts = new HashMap<String, SkuDetails>();
	private static final Map<String, PurchaseHistory> sHistories = new HashMap<String, PurchaseHistory>();
	private static int sTokenCount = 0;

	private final Handler mMainHandler;

	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	private boolean mDisposeAfterAsync = false;
	private IabResult mSetupResult = null;

	private final Object mAsyncLock = new Object();
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";

	// The purchase flow waiting for its answer, if any.
	private int mRequestCode = 0;
	private String mPurchasingSku = null;
	private String mPurchasingItemType = null;
	private String mPurchasingPayload = null;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Thrown when an asynchronous operation is asked for while another one is still running.
	 */
	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	/**
	 * The public key is accepted and not used: nothing is signed here.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Always succeeds; the listener is called before this returns.
	 */
	public void startSetup(OnIabSetupFinishedListener listener)
	{
		checkNotDisposed();
		if (mSetupDone)
			throw new IllegalStateException("IAB helper is already set up.");

		mSetupDone = true;
		mSetupResult = new IabResult(BILLING_RESPONSE_RESULT_OK);
		Log.d(TAG, "Setup done (billing stand-in, nothing bought).");

		// A helper that talks to the Play billing service can only answer after Android's
		// asynchronous service bind completes, so on a device this listener would be called later;
		// here it hears success before startSetup returns.
		if (listener != null)
			listener.onIabSetupFinished(mSetupResult);
	}

	public boolean needSetup()
	{
		return !mSetupDone;
	}

	/**
	 * Null until startSetup has run.
	 */
	public IabResult getSetupResult()
	{
		return mSetupResult;
	}

	/**
	 * Disposes now, or when the running asynchronous operation has answered.
	 */
	public void disposeWhenFinished()
	{
		synchronized (mAsyncLock)
		{
			if (mAsyncInProgress)
			{
				mDisposeAfterAsync = true;
				return;
			}
		}
		dispose();
	}

	private void dispose()
	{
		mSetupDone = false;
		mDisposed = true;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		queryInventoryAsync(false, null, null, listener);
	}

	/**
	 * The inventory holds every recorded purchase. With querySkuDetails it also holds a listing for
	 * each product id given and each owned product: the recorded one, or else one titled with the
	 * product id and an empty price.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
									final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException
	{
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");

		final Inventory inv = new Inventory();
		synchronized (sPurchases)
		{
			inv.mPurchaseMap.putAll(sPurchases);
			if (querySkuDetails)
			{
				for (Purchase p : sPurchases.values())
					inv.mSkuMap.put(p.mSku, listing(p.mSku, p.mItemType));
				if (moreItemSkus != null)
					for (String sku : moreItemSkus)
						inv.mSkuMap.put(sku, listing(sku, ITEM_TYPE_INAPP));
				if (moreSubsSkus != null)
					for (String sku : moreSubsSkus)
						inv.mSkuMap.put(sku, listing(sku, ITEM_TYPE_SUBS));
			}
		}

		answer(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inv);
			}
		});
	}

	/**
	 * The inventory holds the last purchase of every product recorded as bought, consumed or not.
	 */
	public void queryInventoryHistoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		checkSetupDone("queryInventoryHistory");
		flagStartAsync("refresh inventory history");

		final Inventory inv = new Inventory();
		synchronized (sPurchases)
		{
			inv.mHistoryMap.putAll(sHistories);
		}

		answer(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inv);
			}
		});
	}

	/**
	 * No store dialog is shown. The flow answers shortly on the main thread, or earlier through
	 * handleActivityResult with requestCode: successfully with the recorded purchase of sku (its
	 * type and payload then become itemType and extraData), otherwise with "user cancelled" and no
	 * purchase. The skus to replace are not used.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
								   int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException
	{
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");

		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchasingItemType = itemType;
		mPurchasingPayload = extraData;
		mPurchaseListener = listener;
		Log.d(TAG, "Purchase flow for " + sku + " (" + itemType + ")");

		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				finishPurchaseFlow(false);
			}
		});
	}

	/**
	 * Returns false unless a purchase flow started with requestCode is still waiting; that flow
	 * then answers at once, as "user cancelled" when resultCode is not RESULT_OK.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		checkSetupDone("handleActivityResult");
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		finishPurchaseFlow(resultCode != Activity.RESULT_OK);
		return true;
	}

	/**
	 * Forgets the recorded purchase (the history keeps it). Answers "item not owned" if it was not
	 * recorded.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
	{
		checkSetupDone("consume");
		flagStartAsync("consume");

		boolean owned;
		synchronized (sPurchases)
		{
			owned = (purchase != null && sPurchases.remove(purchase.getSku()) != null);
		}

		final IabResult result = new IabResult(owned ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED);
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onConsumeFinished(purchase, result);
			}
		});
	}

	//--------------------------------------------------
	// Test hooks: only tests call these; the app never does.

	/**
	 * Records sku as bought: inventories own it and a purchase flow for it succeeds.
	 */
	public static void recordPurchase(String sku)
	{
		synchronized (sPurchases)
		{
			sTokenCount++;
			Purchase p = new Purchase(ITEM_TYPE_INAPP, sku, System.currentTimeMillis(), "token-" + sTokenCount, "");
			sPurchases.put(sku, p);
			sHistories.put(sku, new PurchaseHistory(p));
		}
	}

	/**
	 * Records the listing answered for sku when details are queried.
	 */
	public static void recordProduct(String sku, String title, String price)
	{
		synchronized (sPurchases)
		{
			sProducts.put(sku, new SkuDetails(sku, ITEM_TYPE_INAPP, title, price));
		}
	}

	/**
	 * Forgets everything recorded: purchases, histories and listings.
	 */
	public static void clearPurchases()
	{
		synchronized (sPurchases)
		{
			sPurchases.clear();
			sHistories.clear();
			sProducts.clear();
		}
	}

	//--------------------------------------------------

	private static SkuDetails listing(String sku, String itemType)
	{
		SkuDetails recorded = sProducts.get(sku);
		if (recorded != null)
			return new SkuDetails(sku, itemType, recorded.mTitle, recorded.mPrice);

		return new SkuDetails(sku, itemType, sku, "");
	}

	/**
	 * Runs once per flow, on the main thread; a flow already answered is left alone.
	 */
	private void finishPurchaseFlow(boolean userCancelled)
	{
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (listener == null)
			return;
		mPurchaseListener = null;

		Purchase purchase = null;
		if (!userCancelled)
		{
			synchronized (sPurchases)
			{
				Purchase recorded = sPurchases.get(mPurchasingSku);
				if (recorded != null)
				{
					purchase = new Purchase(mPurchasingItemType, recorded.mSku, recorded.mPurchaseTime,
											recorded.mToken, mPurchasingPayload);
					sPurchases.put(purchase.mSku, purchase);
					sHistories.put(purchase.mSku, new PurchaseHistory(purchase));
				}
			}
		}

		IabResult result = new IabResult(purchase != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_USER_CANCELED);
		Log.d(TAG, "Purchase flow for " + mPurchasingSku + " finished: " + result);

		flagEndAsync();
		if (!mDisposed)
			listener.onIabPurchaseFinished(result, purchase);
	}

	/**
	 * Posts inAnswer to the main thread; the operation counts as running until then.
	 */
	private void answer(final Runnable inAnswer)
	{
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				flagEndAsync();
				if (!mDisposed)
					inAnswer.run();
			}
		});
	}

	private void checkNotDisposed()
	{
		if (mDisposed)
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	private void checkSetupDone(String operation)
	{
		if (!mSetupDone)
		{
			Log.e(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException
	{
		synchronized (mAsyncLock)
		{
			if (mAsyncInProgress)
				throw new IabAsyncInProgressException("Can't start async operation (" + operation
						+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
			mAsyncOperation = operation;
			mAsyncInProgress = true;
		}
	}

	private void flagEndAsync()
	{
		boolean disposeNow;
		synchronized (mAsyncLock)
		{
			mAsyncOperation = "";
			mAsyncInProgress = false;
			disposeNow = mDisposeAfterAsync;
			mDisposeAfterAsync = false;
		}
		if (disposeNow)
			dispose();
	}
}
