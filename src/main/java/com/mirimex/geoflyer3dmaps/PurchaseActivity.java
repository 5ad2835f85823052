/*
 * Runs a purchase flow on its own screen and reports its lifecycle and result to one static
 * listener. LaunchPurchaseFlow accepts a listener only when none is registered, then starts this
 * activity from the app's current activity. The listener receives start, stop and activity-result
 * callbacks. FinishPurchaseFlow stores the result and purchase and finishes the activity.
 * onDestroy then hands both to the listener and clears it, so a new flow can begin.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mirimex.geoflyer3dmaps.utils.billing.IabResult;
import com.mirimex.geoflyer3dmaps.utils.billing.Purchase;

public class PurchaseActivity extends Activity
{
    interface PurchaseActivityListener
    {
        void onStarted(PurchaseActivity inActivity);
        void onResultReceived(PurchaseActivity inActivity, int inRequestCode, int inResultCode, Intent inData);
        void onStopped(PurchaseActivity inActivity);
        void onDismissedWithResult(PurchaseActivity inActivity, IabResult inResult, Purchase inPurchase);
    }

    IabResult mResult = null;
    Purchase mPurchase = null;
    /**
     * Static, so it outlives any one activity instance. While it is set, no new flow can be
     * launched.
     */
    static PurchaseActivityListener sListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When restored from saved state after an incorrect launch, the activity returns without
        // setting its layout.
        if (savedInstanceState != null)
        {
            if (!GeoFlyerApp.getInstance().mLauchedCorrectly)
                return;
        }

        setContentView(R.layout.activity_purchase);
    }

    protected void onStart()
    {
        super.onStart();
        if(sListener != null)
        {
            sListener.onStarted(this);
        }
    }

    protected void onPause()
    {
        super.onPause();
    }

    protected void onStop()
    {
        super.onStop();
        if(sListener != null)
        {
            sListener.onStopped(this);
        }
    }

    /**
     * Back presses are ignored, so the screen closes only by being finished, for example through
     * FinishPurchaseFlow.
     */
    public void onBackPressed()
    {}

    /**
     * Every result is forwarded unfiltered; the listener must check the request code itself.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(sListener != null)
        {
            sListener.onResultReceived(this, requestCode, resultCode, data);
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // If the activity is destroyed without FinishPurchaseFlow, the listener still gets its
        // callback, with a null result and a null purchase.
        if(mResult == null)
            Log.w("PurchaseActivity", "onDestroy called with null result");

        if(sListener != null)
            sListener.onDismissedWithResult(this, mResult, mPurchase);

        // Clearing the listener here is what lets LaunchPurchaseFlow succeed again. Until this
        // runs, further launches return false.
        sListener = null;
    }

    public static boolean LaunchPurchaseFlow(PurchaseActivityListener inListener)
    {
        if(sListener != null)
        {
            return false;
        }

        sListener = inListener;
        Intent intent = new Intent(GeoFlyerApp.getInstance().getCurrentActivity(), PurchaseActivity.class);
        GeoFlyerApp.getInstance().getCurrentActivity().startActivity(intent);
        return true;
    }

    /**
     * Stores the outcome on the activity, where onDestroy picks it up and delivers it after the
     * activity finishes.
     */
    public static void FinishPurchaseFlow(PurchaseActivity inActivity, IabResult inResult, Purchase inPurchase)
    {
        inActivity.mResult = inResult;
        inActivity.mPurchase = inPurchase;
        inActivity.finish();
    }
};
