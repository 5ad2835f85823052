/*
 * Bridges the native license logic and the in-app billing helper. Static entry points get the
 * singleton, queue a query, purchase or consume request, and report the outcome to the C_On...
 * native callbacks with an error name and a message. Every helper call goes through postAction.
 * Until the helper's asynchronous setup finishes, postAction holds back at most one action; after
 * that it posts to the application's handler. Purchases run inside PurchaseActivity, whose
 * lifecycle callbacks start the billing flow, forward the activity result and deliver the final
 * outcome. A stored continuation runnable lets native code resume a gated action later through
 * ContinueCallback.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.mirimex.geoflyer3dmaps.utils.billing.IabHelper;
import com.mirimex.geoflyer3dmaps.utils.billing.IabResult;
import com.mirimex.geoflyer3dmaps.utils.billing.Inventory;
import com.mirimex.geoflyer3dmaps.utils.billing.Purchase;
import com.mirimex.geoflyer3dmaps.utils.billing.PurchaseHistory;
import com.mirimex.geoflyer3dmaps.utils.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LicenseMgr
{
	/**
	 * Implemented in native code; the C_On... methods receive the final results of the checks,
	 * history queries and purchases started below.
	 */
	private native boolean	C_ValidateLicense(boolean inFreeTrialBuyChoice);
	private native   void	C_ReadCurrentLicenseType();
	private native boolean	C_IsFreeTrial();
	private native String	C_BuildDeveloperPayload(String inPurchaseId);
	private native boolean	C_IsFullFeatureAvailable(String inTitleId);
	private native boolean	C_IsImportTracksRoutesAllowed(String inTitleId);
	private	native boolean	C_VerifyDeveloperPayload(String inPayload, String inSignature);
	private native String	C_GetBase64EncodedPublicKey();
	private	native   void	C_OnSubscriptionChecked(Product[] pInfos, String inError, String inMsg);
	private	native   void	C_OnPerpetualLicenseChecked(Product inInfo, String inError, String inMsg);
	private	native   void	C_OnSubscriptionPurchase(Product inInfo, String inError, String inMsg);
	private	native   void	C_OnPerpetualLicensePurchase(Product inInfo, String inError, String inMsg);
	private	native   void	C_OnPurchaseHistoryChecked(History[] histories, String inError, String inMsg);
	private	native String	C_GetBuyPerpetualLicLabel();
	private	native String	C_GetBuySubscriptionLabel();

	static final String TAG = "LicenseMgr";

	// The helper object
	IabHelper mHelper;

	/**
	 * Passed to launchPurchaseFlow to tag the purchase activity result, which reaches the helper
	 * again through handleActivityResult.
	 */
	static final int RC_REQUEST = 10001; // request code for the purchase flow
	
	/**
	 * Action to resume after a gated check; set by HandleLicense and the Is... checks, and posted
	 * at most once by ContinueCallback.
	 */
	private Runnable mContinueRunnable = null;

	/**
	 * Created during class initialisation, and the constructor calls a native method, so the
	 * native library must already be loaded when this class is first touched.
	 */
	private	static	LicenseMgr sThis = new LicenseMgr();

	/**
	 * Guards mSetupFinished and mAfterSetupAction, which init, postAction and the setup listener
	 * read and write from different callbacks.
	 */
	private	final Object	mSetupLock	  = new Object();
	/**
	 * Single slot for an action requested before setup finished; postAction rejects a second
	 * request while this slot is occupied.
	 */
	private Runnable		mAfterSetupAction = null;
	/**
	 * False while a setup started by init is pending, so postAction defers work instead of posting
	 * it to the handler.
	 */
	private	boolean			mSetupFinished	  = false;
	
	/**
	 * Set when PurchaseActivity stops during a purchase and cleared when it is dismissed with a
	 * result; while it is set, onStarted does not launch a second billing flow.
	 */
	boolean mPurchaseInProgress	= false;

	// Checks the perpetual license and reports the result to the native side.
	public static void CheckPerpetualLicense(String inProductId, boolean inGetDetails)
	{
		final LicenseMgr This = GetLicenseMgr();
		
		// A one-element array lets the perpetual license share CheckLicense with the multi-id
		// subscription check.
		String productIDs[] = new String[1];
		productIDs[0] = inProductId;
		
		This.CheckLicense(productIDs, "inapp", inGetDetails,
						  new CheckLicenseListener()
						  {
							@Override
							public void onCheckLicenseDone(IabResult result, Product[] products)
							{
								// On success the array holds exactly one entry, for inProductId;
								// on failure it is null, so a null product goes to the native
								// side.
								Product product = (products != null ? products[0] : null);
								This.C_OnPerpetualLicenseChecked(product, This.resultToLicenseError(result), This.getResultMessage(result));
							}
						  });
	}
	
	// Buys the perpetual license and reports the result to the native side.
    public static void BuyPerpetualLicense(String inProductId)
    {
    	final LicenseMgr This = GetLicenseMgr();

    	// A null replacement list makes this a plain purchase, not a subscription upgrade.
    	This.BuyLicense(inProductId, "inapp", null, 
    					new BuyLicenseListener()
    					{
							@Override
							public void onBuyLicenseDone(IabResult result, Product product)
							{
								This.C_OnPerpetualLicensePurchase(product, This.resultToLicenseError(result), This.getResultMessage(result));
							}
    					});
    }


    // Get buy perpetual license label known by the API.
    public static String GetBuyPerpetualLicLabel()
    {
    	String lLabel = GetLicenseMgr().C_GetBuyPerpetualLicLabel();
    	
    	return lLabel;
    }

    // Get buy subscription label known by the API.
    public static String GetBuySubscriptionLabel()
    {
    	String lLabel = GetLicenseMgr().C_GetBuySubscriptionLabel();
    	
    	return lLabel;
    }


    // Checks the subscriptions and reports the result to the native side.
	public static void CheckSubscription(String[] inProductIds, boolean inGetDetails)
	{
		final LicenseMgr This = GetLicenseMgr();
		
		// The native side gets one Product per id, in the same order as inProductIds, or null when
		// the query failed.
		This.CheckLicense(inProductIds, "subs", inGetDetails, 
						  new CheckLicenseListener()
						  {
							@Override
							public void onCheckLicenseDone(IabResult result, Product[] infos)
							{
								This.C_OnSubscriptionChecked(infos, This.resultToLicenseError(result), This.getResultMessage(result));
							}
						  });
	}
	
	public  static void BuySubscription(String inProductId)
	{
    	final LicenseMgr This = GetLicenseMgr();
    	
    	This.BuyLicense(inProductId, "subs", null,
    					new BuyLicenseListener()
						{
							@Override
							public void onBuyLicenseDone(IabResult result, Product product)
							{
								This.C_OnSubscriptionPurchase(product, This.resultToLicenseError(result), This.getResultMessage(result));
							}
						});
	}
	
	public  static void ReplaceWithSubscription(String inNewProductId, String inOldProductId)
	{
    	final LicenseMgr This = GetLicenseMgr();
    	
    	// The old product is the single SKU to replace; the result reaches the same native
    	// callback as a fresh BuySubscription.
    	List<String> oldSkus = new ArrayList<String>();
    	oldSkus.add(inOldProductId);
    	
    	This.BuyLicense(inNewProductId, "subs", oldSkus,
    					new BuyLicenseListener()
						{
							@Override
							public void onBuyLicenseDone(IabResult result, Product product)
							{
								This.C_OnSubscriptionPurchase(product, This.resultToLicenseError(result), This.getResultMessage(result));
							}
						});
	}

	public static void CheckPurchaseHistory(String[] productIds)
	{
		final LicenseMgr This = GetLicenseMgr();
		
		// Reports one History per requested id, in order, or null when the query failed.
		This.CheckLicenseHistory(productIds, 
						  		 new CheckHistoryListener()
						  		 {
									@Override
									public void onCheckHistoryDone(IabResult result, History[] histories)
									{
										This.C_OnPurchaseHistoryChecked(histories, This.resultToLicenseError(result), This.getResultMessage(result));
									}
						  		 });
	}

	public static void OpenPlayStore()
	{
		// Does nothing when no activity is current.
		Activity act = GeoFlyerApp.getInstance().getCurrentActivity();
		if(act != null)
		{
			Uri uri = Uri.parse("market://details?id=" + act.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			// The store opens in its own task and is not kept in this app's back stack once the
			// user leaves it.
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
								Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
								Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
			try 
			{
				act.startActivity(goToMarket);
			} 
			catch (ActivityNotFoundException e) 
			{
				// Used when no app handles the market URI; this web fallback carries no flags, and
				// an exception from it is not caught.
				act.startActivity(new Intent(Intent.ACTION_VIEW, 
								           Uri.parse("http://play.google.com/store/apps/details?id="
								                     + act.getPackageName())));
			}
		}
	}

	public static void ContinueCallback()
	{
		LicenseMgr This = GetLicenseMgr();

		// Clearing the field before posting makes each stored runnable run at most once; later
		// calls do nothing until a new one is stored.
		Runnable theRun = This.mContinueRunnable;
		if(theRun != null)
		{
			This.mContinueRunnable = null;
			GeoFlyerApp.getInstance().getHandler().post(theRun);
		}
	}
	
    boolean verifyDeveloperPayload(Purchase inPurchase)
    {
    	return true;
    }

	public  static LicenseMgr GetLicenseMgr()
	{
		// Setup restarts on any call while the helper reports it needs setup, for example after
		// the first access.
		if (sThis.needSetup()) 
		{
			sThis.init();
		}
		return sThis;
	}

    private LicenseMgr()
	{
    	// The public key comes from native code; the helper starts unset-up until init runs.
    	String base64EncodedPublicKey = C_GetBase64EncodedPublicKey();
			
		mHelper = new IabHelper(GeoFlyerApp.getInstance(), base64EncodedPublicKey);
	}
	
	private void init() 
	{
		boolean savedStatus;

		synchronized (mSetupLock) 
		{
			// Resetting the flag before startSetup makes postAction defer actions until
			// mSetupDoneListener reports completion.
			savedStatus	   = mSetupFinished;
			mSetupFinished = false;
		}
		try 
		{
			mHelper.startSetup(mSetupDoneListener);
		}
		catch(IllegalStateException e)
		{
			synchronized (mSetupLock) 
			{
				// If startSetup throws, the earlier flag is put back, so actions are not deferred
				// forever waiting for a setup that never began.
				mSetupFinished = savedStatus;
			}
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
		}
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
    public interface CheckLicenseListener
    {
    	public abstract void onCheckLicenseDone(IabResult result, Product[] infos);
    }
    
	// Listener that's called when we finish querying the histories we own
    public interface CheckHistoryListener
    {
    	public abstract void onCheckHistoryDone(IabResult result, History[] histories);
    }

	// Callback for when a purchase is finished
    public interface BuyLicenseListener
    {
    	public abstract void onBuyLicenseDone(IabResult result, Product product);
    }
    
	public  void CheckLicense(final String[] 			 inProductIds, 
							  final String  			 inLicenseType,
							  final boolean 			 inGetDetails,
							  final CheckLicenseListener listener)
	{
		// The work runs on the handler, and only after setup has finished.
		boolean postAccepted = postAction(new Runnable()
		{
			@Override
			public void run()
			{
				try 
				{
					List<String> moreSubsSkus = null;
					List<String> moreInappSkus = null;
					if(inGetDetails)
					{
						// Compared by reference against the literals "inapp" and "subs" that this
						// class's callers pass; any other type leaves both extra SKU lists null.
						if(inLicenseType == "inapp")
						{
							moreInappSkus = new ArrayList<String>();
							moreInappSkus.addAll(Arrays.asList(inProductIds));
						}
						else if(inLicenseType == "subs")
						{
							moreSubsSkus = new ArrayList<String>();
							moreSubsSkus.addAll(Arrays.asList(inProductIds));
						}
					}

					// With inGetDetails false, no extra SKUs are requested and mProductInfo stays
					// unset.
					mHelper.queryInventoryAsync(inGetDetails, moreInappSkus, moreSubsSkus, new IabHelper.QueryInventoryFinishedListener() 
					                            {
													@Override
													public void onQueryInventoryFinished(IabResult 	result,
																						 Inventory 	inventory)
													{
														Log.d(TAG, "Query inventory finished.");
														
														if(mHelper != null)
														{
															IabResult theResult  = result;
															Product[] products	 = null;

															if(result.isSuccess()) 
															{
																// Results come back in request order: requesting ids
																// A and B yields products[0] for A and products[1]
																// for B, whatever the inventory holds.
																products = new Product[inProductIds.length];
																for(int i = 0; i < inProductIds.length; i++)
																{
																	products[i] = new Product();
																	products[i].mSku = inProductIds[i];
																	if(inGetDetails) products[i].mProductInfo = inventory.getSkuDetails(inProductIds[i]);
																	// An entry the inventory flags as a fake purchase
																	// gets no purchase info at all.
																	if(inventory.isFakePurchase(inProductIds[i])) 
																	{
																		products[i].mFake = true;
																	}
																	else
																	{
																		// Do we have the license or subscription?
																		Purchase license = inventory.getPurchase(inProductIds[i]);
																		// Stays null when the user does not own the product;
																		// the native side tells ownership from this field
																		// and mFake.
																		products[i].mPurchaseInfo = license;
																		if (license != null && !verifyDeveloperPayload(license)) products[i].mFake = true;
																		Log.d(TAG, "User " + ((license != null && !products[i].mFake) ? "HAS" : "DOES NOT HAVE") + " the license.");
																	}
																}
															}
															listener.onCheckLicenseDone(theResult, products);
														} // if mHelper != null
													}// onQueryInventory
												});
				} 
				catch (IabHelper.IabAsyncInProgressException e) 
				{
					// A query already running is reported as -1012, which resultToLicenseError
					// maps to eAnotherOperationInProgress.
					listener.onCheckLicenseDone(new IabResult(-1012), null);
				}
				catch (IllegalStateException e) 
				{
					// When the helper has no setup result to report, the listener is not called
					// for this exception.
					if(mHelper != null && mHelper.getSetupResult() != null)
						listener.onCheckLicenseDone(mHelper.getSetupResult(), null);
				}
			}
		});//post action
		
		// Rejected by postAction (no helper, or the single deferred slot is busy), so the caller
		// is told another operation is in progress.
		if(!postAccepted) listener.onCheckLicenseDone(new IabResult(-1012), null);
	}
    
    public  void CheckLicenseHistory(final String[] 			 inProductIds, 
									 final CheckHistoryListener listener)
    {
    	boolean postAccepted = postAction(new Runnable()
		{
			@Override
			public void run()
			{
				try 
				{
					// Unlike CheckLicense, this query takes no id list; each requested id is then
					// looked up in the returned inventory.
					mHelper.queryInventoryHistoryAsync(new IabHelper.QueryInventoryFinishedListener() 
					                            {
													@Override
													public void onQueryInventoryFinished(IabResult result, Inventory inventory)
													{
														Log.d(TAG, "Query inventory finished.");
														
														if(mHelper != null)
														{
															IabResult theResult = result;
															History[] histories = null;

															if(result.isSuccess()) 
															{
																histories = new History[inProductIds.length];
																for(int i = 0; i < inProductIds.length; i++)
																{
																	histories[i] = new History();
																	histories[i].mSku = inProductIds[i];
																	if(inventory.isFakePurchase(inProductIds[i])) 
																	{
																		histories[i].mFake = true;
																	}
																	else
																	{
																		// Do we have the license or subscription?
																		PurchaseHistory purchHistory = inventory.getPurchaseHistory(inProductIds[i]);
																		histories[i].mHistoryInfo = purchHistory;
																		Log.d(TAG, "User " + ((purchHistory != null && !histories[i].mFake) ? "HAS" : "DOES NOT HAVE") + " the license.");
																	}
																}
															}
															listener.onCheckHistoryDone(theResult, histories);
														} // if mHelper != null
													}// onQueryInventory
												});
				} 
				catch (IabHelper.IabAsyncInProgressException e) 
				{
					listener.onCheckHistoryDone(new IabResult(-1012), null);
				}
				catch (IllegalStateException e) 
				{
					if(mHelper != null && mHelper.getSetupResult() != null)
						listener.onCheckHistoryDone(mHelper.getSetupResult(), null);
				}
			}
		});//post action
		
		if(!postAccepted) listener.onCheckHistoryDone(new IabResult(-1012), null);
    }
    
	public  void BuyLicense(final String 				inPurchaseId,
							final String  				inLicenseType,
							final List<String> 			inSkuToReplace,
							final BuyLicenseListener 	listener)
	{
		boolean postAccepted = postAction(new Runnable()
		{
			@Override
			public void run()
			{
				// PurchaseActivity hosts the billing flow; its listener drives the purchase
				// through its start, stop, result and dismissal.
				boolean accepted = PurchaseActivity.LaunchPurchaseFlow(
										new PurchaseActivity.PurchaseActivityListener()
										{
											@Override
											public void onStarted(PurchaseActivity inCaller)
											{
												// A restart of PurchaseActivity after onStopped does
												// not launch the billing flow again.
												if(!mPurchaseInProgress)
												{
													final PurchaseActivity theActivity = inCaller;
													// The native side builds the developer payload from
													// the purchase id, and it is sent with the purchase
													// request.
													String payload = C_BuildDeveloperPayload(inPurchaseId);
													try 
													{
														mHelper.launchPurchaseFlow(theActivity, inPurchaseId, inLicenseType, inSkuToReplace,
																				   RC_REQUEST,
																				   new IabHelper.OnIabPurchaseFinishedListener()
																				   {
																					@Override
																					public void onIabPurchaseFinished(IabResult result,
																							 						  Purchase purchase)
																					{
																						Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
																						
																						if(mHelper != null)
																						{
																						    IabResult theResult;
																						    
																						    // A successful result is overridden when the payload
																						    // check fails (-1003, mapped to eSigningVerifyError)
																						    // or the returned SKU differs from the requested one
																						    // (-1013, mapped to eInvalidPurchaseError); the
																						    // payload check comes first.
																						    if(result.isSuccess() && !verifyDeveloperPayload(purchase)) 
																						    {
																						    	theResult = new IabResult(-1003);
																						    }
																						    else if(result.isSuccess() && !purchase.getSku().equals(inPurchaseId)) 
																						    {
																						    	theResult = new IabResult(-1013);
																						    }
																						    else
																						    {
																						    	theResult = result;
																						    }
																						    // Hands the final result and purchase to the
																						    // activity, which completes the flow.
																						    PurchaseActivity.FinishPurchaseFlow(theActivity, theResult, purchase);
																						} // if mHelper != null
																					}
																				   },
																				   payload);
													}catch(IabHelper.IabAsyncInProgressException e)
													{
														// A billing operation already running ends the flow
														// at once with -1012 and no purchase.
														IabResult result = new IabResult(-1012);
														PurchaseActivity.FinishPurchaseFlow(theActivity, result, null);
													}
													catch(IllegalStateException e)
													{
														// As in CheckLicense, the flow is ended only when a
														// setup result is available.
														if(mHelper != null && mHelper.getSetupResult() != null)
															PurchaseActivity.FinishPurchaseFlow(theActivity, mHelper.getSetupResult(), null);
													}
												}
											}
											@Override
											public void onStopped(PurchaseActivity inCaller){mPurchaseInProgress = true;}
											@Override
											public void onResultReceived(PurchaseActivity inCaller, int requestCode, int resultCode, Intent data)
											{
												// Forwarded to the helper through
												// handleActivityResult, which posts it to the
												// handler.
												handleActivityResult(requestCode, resultCode, data);
											}
											@Override
											public void onDismissedWithResult(PurchaseActivity inCaller, IabResult inResult, Purchase inPurchase)
											{
												mPurchaseInProgress = false;
												// The product always carries the requested id, even
												// when inPurchase is null after a failure or
												// cancellation.
												Product product = new Product();
												product.mSku 	      = inPurchaseId;
												product.mPurchaseInfo = inPurchase;
												listener.onBuyLicenseDone(inResult, product);
											}
										});// PurchaseActivity.LaunchPurchaseFlow
				// PurchaseActivity refused to start, so no product is reported.
				if(!accepted)
				{
					listener.onBuyLicenseDone(new IabResult(-1012), null);
				}
			}// run
		});//post action
		
		if(!postAccepted) listener.onBuyLicenseDone(new IabResult(-1012), null);
	}
	
	/**
	 * Runs through postAction like every other helper call; its return value is ignored.
	 */
	public  void handleActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Pass on the activity result to the helper for handling.
		postAction(new Runnable()
		{
			@Override
			public void run() 
			{
				if(mHelper != null)
				{
					try
					{
						mHelper.handleActivityResult(requestCode, resultCode, data);
					}
					catch(IllegalStateException e)
					{
						if(mHelper != null && mHelper.getSetupResult() != null)
							Log.d(TAG, mHelper.getSetupResult().getMessage());
					}
				}
			}
		});

    }
	
	public boolean HandleLicense(boolean inFreeTrialBuyChoice, Runnable inRun)
	{
		// Stored before the native check so native code can later resume through ContinueCallback.
		mContinueRunnable = inRun;
		return C_ValidateLicense(inFreeTrialBuyChoice);
	}
	
	public boolean IsFreeTrial()
	{
		return C_IsFreeTrial();
	}
	
	public boolean IsStartOfflineAvailable(boolean inShowDialog)
	{
		String titleId = "";
		// The title id is set only when a dialog should be shown; otherwise the native check gets
		// an empty id.
		if(inShowDialog) 
		{
			titleId = "start_offline_key";
		}
		return C_IsFullFeatureAvailable(titleId);
	}

	public boolean IsFullFeatureAvailable(String inTitleId, Runnable inRunnable)
	{
		// Stored first because the native call may need it; it is kept only when the feature is
		// not available.
		mContinueRunnable = inRunnable;
		boolean res = C_IsFullFeatureAvailable(inTitleId);
		if(res) mContinueRunnable = null;

		return res;
	}
	
	public boolean IsImportTracksRoutesAllowed(String inTitleId, Runnable inRunnable)
	{
		mContinueRunnable = inRunnable;
		// Same pattern as IsFullFeatureAvailable: the runnable survives only when the native check
		// denies the import.
		boolean res = C_IsImportTracksRoutesAllowed(inTitleId);
		if(res) mContinueRunnable = null;

		return res;
	}
	
	public void ReadCurrentLicenseType()
	{
		C_ReadCurrentLicenseType();
	}
	
	public boolean needSetup()
	{
		return mHelper.needSetup();
	}
	
	// We're being destroyed. It's important to dispose of the helper here!
	protected void finalize()throws Throwable
	{
		Log.d(TAG, "Destroying helper.");
		// Disposes the helper once its pending work ends and drops the reference, so the
		// callbacks' null checks skip later results.
		if (mHelper != null) 
		{
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
		super.finalize();		
	}
	
	// Throw an action in the queue but only if the setup is done and otherwise store it into mAfterSetupAction,
    // if post action has already actions stored, reject it and return false
    private boolean postAction(Runnable action)
    {
		boolean postAccepted = false;
		// Without a helper nothing is queued and false is returned.
		if(mHelper != null)
		{
			synchronized(mSetupLock)
			{
				if(!mSetupFinished)
				{
					// Only one action can wait for setup; a second one is rejected and the state
					// is left unchanged.
					if(mAfterSetupAction != null) return postAccepted;
					mAfterSetupAction = action;
					postAccepted	  = true;
				}
			}
			
			// Setup already finished: post the action straight to the application handler.
			if(!postAccepted)
			{
				GeoFlyerApp.getInstance().getHandler().post(action);
				postAccepted = true;
			}
		} 

		return postAccepted;
    }
    
	// Listener that's called when we finish setup
    IabHelper.OnIabSetupFinishedListener mSetupDoneListener = new IabHelper.OnIabSetupFinishedListener() 
													          {
														          public void onIabSetupFinished(IabResult result) 
														          {
														              Log.d(TAG, "Setup finished.");
														              // Results that arrive after the helper was disposed
														              // are ignored.
														              if(mHelper != null)
														              {
															              synchronized(mSetupLock)
															              {
															            	  // Setting the flag and taking the deferred action
															            	  // under one lock means postAction sees either a
															            	  // pending slot or a finished setup, never a lost
															            	  // action.
															            	  mSetupFinished = true;
															            	  if(mAfterSetupAction != null)
															            	  {
															            		  GeoFlyerApp.getInstance().getHandler().post(mAfterSetupAction);
															            		  mAfterSetupAction = null;
															            	  }
															              }
														              }
														          } // onIabSetupFinished
													          };// mSetupDoneListener
	
	/**
	 * Turns a billing result into the name of a native CLicenseMgr error value, matched by string
	 * on the native side; a null result or an unlisted code gives eGenericError.
	 */
	@NonNull
	private String resultToLicenseError(IabResult result)
	{
		String lLicenseError;
		
		if(result == null)
		{
			lLicenseError = "CLicenseMgr::eGenericError";
		}
		else
		{
			int respCode = result.getResponse();
			// Both 1 and -1005 map to eUserCancelled; the codes this class creates itself map as
			// follows: -1012 to eAnotherOperationInProgress, -1003 to eSigningVerifyError, -1013
			// to eInvalidPurchaseError.
			if(respCode == 0)
			{
				lLicenseError = "CLicenseMgr::eNoError";
			}
			else if(respCode == 1 ||
					respCode == -1005)
			{
				lLicenseError = "CLicenseMgr::eUserCancelled";
			}
			else if(respCode == 2)
			{
				lLicenseError = "CLicenseMgr::eNetworkError";
			}
			else if(respCode == 3 ||
					respCode == -1009 ||
					respCode == -1011)
			{
				lLicenseError = "CLicenseMgr::eBillingNotAvailable";
			}
			else if(respCode == 6)
			{
				lLicenseError = "CLicenseMgr::eBillingFatalError";
			}
			else if(respCode == 5 ||
					respCode == -1003)
			{
				lLicenseError = "CLicenseMgr::eSigningVerifyError";
			}
			else if(respCode == 7)
			{
				lLicenseError = "CLicenseMgr::eAlreadyOwnedError";
			}
			else if(respCode == -1013)
			{
				lLicenseError = "CLicenseMgr::eInvalidPurchaseError";
			}
			else if(respCode == 4)
			{
				lLicenseError = "CLicenseMgr::eProductNotAvailable";
			}
			else if(respCode == -1002 ||
					respCode == -1006 ||
					respCode == -1008)
			{
				lLicenseError = "CLicenseMgr::eResponseDataError";
			}
			else if(respCode == -1012)
			{
				lLicenseError = "CLicenseMgr::eAnotherOperationInProgress";
			}
			else if(respCode == -1004 ||
					respCode == -1001)
			{
				lLicenseError = "CLicenseMgr::eOperationRemoteError";
			}
			else if(respCode == -1007 ||
					respCode == -1010 ||
					respCode == 8)
			{
				lLicenseError = "CLicenseMgr::eInvalidConsumptionError";
			}
			else
			{
				lLicenseError = "CLicenseMgr::eGenericError";
			}
		}

		return lLicenseError;
	}
    
	@NonNull
	private String getResultMessage(IabResult result)
	{
		// A null result gives an empty message, so the native callbacks always receive a non-null
		// string.
		return (result == null ? "" : result.getMessage());
	}


	// Consumes the purchased perpetual license.
	public static void ConsumePerpetualLicense(String inProductId) {
		// Gets the singleton, and through it setup, before consuming.
		final LicenseMgr This = LicenseMgr.GetLicenseMgr();
		This.ConsumeProduct(inProductId);
	}

	public void ConsumeProduct(final String inProductId) {
		// Runs after setup through postAction; no result reaches the native side, and errors are
		// only printed.
		postAction(new Runnable() {
			@Override
			public void run() {
				try {
					// Queries owned items without product details, only to find the purchase to
					// consume.
					mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							Log.d(TAG, "Query inventory finished.");

							if(mHelper != null) {
								if(result.isSuccess()) {
									Purchase gasPurchase = inv.getPurchase(inProductId);
									// Nothing happens when the product is not owned or the query
									// failed.
									if(gasPurchase != null) {
										try {
											mHelper.consumeAsync(gasPurchase, new IabHelper.OnConsumeFinishedListener() {
												@Override
												public void onConsumeFinished(Purchase purchase, IabResult result) {
													Log.d(TAG, "Consume Finished Successfully");
												}
											});
										} catch (IabHelper.IabAsyncInProgressException e) {
											e.printStackTrace();
										} catch (IllegalStateException e) {
											e.printStackTrace();
										}

									}
								}
							} // if mHelper != null
						}// onQueryInventory
					});
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
    /**
     * Per-product result passed to the native check and purchase callbacks; mSku is always the
     * requested id, while the other fields depend on the query outcome.
     */
    class Product 
    {
    	String		 mSku;							// Product Id
        boolean		 mFake;							// Is true for a fake purchase
        Purchase 	 mPurchaseInfo;					// Purchase info encapsulated in an object
        SkuDetails 	 mProductInfo;					// Product info encapsulated in an object
    };
	
    /**
     * Per-product purchase history entry passed to C_OnPurchaseHistoryChecked; mHistoryInfo is
     * null when the inventory has no history for mSku.
     */
    class History 
    {
    	String				 mSku;					// Product Id
    	boolean				 mFake;					// Is true for a fake purchase
    	PurchaseHistory 	 mHistoryInfo;			// Purchase history info encapsulated in an object
    };
};
