package com.mirimex.geoflyer3dmaps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mirimex.geoflyer3dmaps.utils.WaitingDialog;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

//=================================================================
public class LocationDevice {
//-----------------------------------------------------------------
	
	public static final int   eGpsDisabled   			 = 0;
	public static final int   eGpsActive     			 = 1;
	public static final int   eGpsInactive   			 = 2;
	public static final int   eGpsCanceled   			 = 3;
	public static final int   eGpsNotAvailable			 = 4;
	public static final int   eGpsOutOfBounds			 = 5;
	public static final int   eGpsAppPermissionDenied    = 6;
	public static final int   eGpsDisabled_ICanFixForYou = 7; // wait for my resolution
	/**
	 * Codes from here up count as success, because InitGps and onGpsStatusChanged treat anything
	 * below eGpsAvailable as an error, so new error codes must stay below 8.
	 */
	public static final int   eGpsAvailable				 = 8; // after successful init
	public static final int   eGpsMaybeAvailable	     = 9; // maybe -> now we start waiting for it to know
	
	private static final int REQUEST_CHECK_SETTINGS = 1;

	private static LocationDevice sThis = null;
	private static long  sMinTimeMillis     = 1000; // 1 seconds
	private static float sMinDistanceMeters = 0.0f;
	private static float sMinAccuracyMeters = 35.0f;
	private static int   sPriority          = LocationRequest.PRIORITY_HIGH_ACCURACY;
	/**
	 * The status values are compared with <= and >=, so their numeric order must match the startup
	 * sequence of idle, started, enabled, fix.
	 */
	private static final int eStatusIdle	= 0;  // waiting for "startUpdates"
	private static final int eStatusStarted = 20; // called "startUpdates", waiting for first event
	private static final int eStatusGpsEnabled = 30; // received status after "enabled"
	private static final int eStatusGpsFix = 40;  // got the first location fix.
	
	//---------------------------------------------
	// Attributes
	//---------------------------------------------

	private long             mCppLocMgr   = 0;
	private WaitingDialog    mWaitingDlog = null;
	private int              mStatus	  = eStatusIdle;
	private Location         mLastLocation = null;
	private float			 mMagneticDeclination = 0.0f;
	private Location			mLastMagneticDeclinationPos = null;
	
	boolean			   mCountSatellites = true;
	private int 	   mSatellitesTotal = 0;
	private int 	   mSatellitesUsed  = 0;
	
	public LocationDevice(long inCppLocMgr)
	{
		super();
		mCppLocMgr = inCppLocMgr;
		Log.i ("LocationDevice", "LocationDevice created");
	}

	//---------------------------------------------
	/* -------------------
	   GetLocationDevice (static)

	   A static method ensuring single-instance access to the singleton LocationDevice.

	   may be called multiple times, with multiple arguments; only the first is used and
	   returned.
	 */
	public static synchronized LocationDevice GetLocationDevice(long inCppLocMgr)
	{
		// Only the first argument is used; later calls get the same instance whatever they pass.
		if (sThis == null) {
			sThis = new LocationDevice(inCppLocMgr);
		}
		return sThis;
	}


	//---------------------------------------------
	@Override
	protected void finalize ()
	{
		// Clears the service's reference to the device when this object is collected.
		synchronized (LocationService.class)
		{
			LocationService.sLocDev = null;
		}
	}

	//---------------------------------------------
	/* --------------------
	   onLocationResult
	 */
	public boolean onLocationResult (LocationResult locationResult) 
	{
		boolean retval = true;
		// Get a list of locations, do something with each
		for (Location location : locationResult.getLocations())
	    {
			// The result is false if any location was not forwarded; an empty list returns true.
			if (ProcessLocation (location) && retval)
			{
				retval = true;
			}
			else
			{
				retval = false;
			}
	    }
		return retval;
	}

	//---------------------------------------------
	/* -----------------------------------------------------------------
	   ProcessLocation

	   This method is called whenever we get a gps location.

	   The C++ layer passes *all* events received. Typically, we might want to filter out
	   events we are not interested in (e.g. ones with horrible accuracy); however, note that
	   if we only tell location manager to send us updates with mMinDistanceFilter and
	   minimum horizontal accuary... loc mgr might withold events that satisfy our
	   conditions until some other event occur, that defies them (because now i have two
	   accurate positions; i can tell that i have traveller mMinDistanceFilter)...

	   So - always forward even nasty events; the C++ layer should decide what to do
	   with them. 
	 */
	public boolean ProcessLocation (Location location)
	{
		double  gpsX, gpsY, gpsH;
		float   gpsS, gpsB, gpsHA;
		double  gpsT;

		gpsX  = location.getLongitude();
		gpsY  = location.getLatitude();
		// Milliseconds since the epoch become seconds as a double, e.g. 1500 ms gives 1.5.
		gpsT  = ((double)location.getTime()) / 1000.0;
		gpsH  = location.getAltitude();

		gpsS  = location.getSpeed(); 
		gpsB  = location.getBearing();
		gpsHA = location.getAccuracy();
		
		int numSatellites = 0;
		Bundle bundle = location.getExtras();
		// The satellite count is read only when mCountSatellites is set and the fix carries
		// extras; otherwise 0 is sent.
		if (bundle != null && mCountSatellites)
		{
			if (bundle.containsKey("satellites"))
			{
				numSatellites = bundle.getInt("satellites");
			}
		}
		
		WaitingDialog wd = null;
		
		synchronized (LocationDevice.class)
		{
			// While idle a location is dropped without reaching the C++ layer, yet reported as
			// accepted.
			if (mStatus == eStatusIdle)
			{
				return true; // at this stage we allow updates too much. 
							 // later we will know better.
			}
		
			mLastLocation = location;
			mSatellitesUsed = numSatellites;
		
			// First fix: the C++ layer gets this fix, then eGpsActive, and then the same fix once
			// more from the final call of the method.
			if (mStatus <= eStatusGpsEnabled)
			{ // startup sequence
        		// diff is the age of the fix in milliseconds, used only for the log.
        		long time = System.currentTimeMillis();
        		long diff = time - location.getTime();

                Date theDate = new Date(location.getTime());
                String formattedDate;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
                // The logged time is in UTC, not in the device's local zone.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                formattedDate = sdf.format(theDate);
        		Log.i ("LocationDevice", "GPS_EVENT_FIRST_FIX: time=" + formattedDate + " lat=" + gpsY + " lon=" + gpsX + " - " + diff + " ms ago.");
        		
        		if (mCppLocMgr != 0)
        		{        		
        			C_OnGpsUpdate_2 (gpsX, gpsY, gpsH, gpsHA, 0, gpsT, gpsS, gpsB, numSatellites);        		
        			C_OnGpsInit_2 (eGpsActive);
        		}
        		mStatus = eStatusGpsFix;        		
			}
			
			// The dialog is taken under the lock so only one caller can get it, and it is
			// dismissed outside the lock by posting to the GUI thread.
			wd = AcquireWaitingDlog();
		}
		DismissWaitingDlog (wd, true);
		
		// Returns false when no C++ location manager is attached.
		return C_OnGpsUpdate_2 (gpsX, gpsY, gpsH, gpsHA, 0, gpsT, gpsS, gpsB, numSatellites);        		
	}
	
	//---------------------------------------------
	/* --------------------------------------------
	   StartUpdates
	 */
	public void StartUpdates (final boolean inShowWaiting)
	{
		// We don't know yet whether we can start up.
		// Once we find out that we do have a problem,
		// the error code is reported to the C++ layer.
		//
		if (LocationService.IsGooglePlayServicesAvailable (true) == false)
		{
			C_OnGpsInit_2 (eGpsNotAvailable);
		}
		else
		{
			synchronized (LocationDevice.class)
			{
				// Any status from started upward means updates are already running or starting.
				if (mStatus >= eStatusStarted)
				{
					// already started; just ignore all second/third/fourth calls.
					return;
				}
				// The status is set before posting, so a second call arriving before the runnable
				// runs is already ignored.
				mStatus = eStatusStarted;
							
				final GeoFlyerApp theApp    = GeoFlyerApp.getInstance();
				final LocationDevice device = this;
				
				//We always post things in the GUI thread.
				//The C++ side will always call us from another thread (C++ TeTaskThread)
				//Also the C++ side will assume that whatever it sends us is processed synchronously.
				//Therefore we have no choice but synchronize it here by 
				//always calling theApp->getHandler()->post().
				theApp.getHandler().post(new Runnable() {
					// InitGps runs on the GUI thread under the same lock, so ResetStatus is called
					// with false here.
					public void run() {
						synchronized (LocationDevice.class)
						{
							if (!InitGps())
							{
								//InitGps already called C_OnGpsInit_2
								ResetStatus (false);
							}
							else
							{
					    		synchronized(LocationService.class)
					    		{
					    			// The device is published before startService so that the
					    			// service finds it when it starts.
					    			LocationService.sLocDev = device;
					    		}
					
					    		Intent locIntent = new Intent(theApp, LocationService.class);
					    		locIntent.putExtra("minTimeMillis",     sMinTimeMillis);
					    		locIntent.putExtra("minDistanceMeters", sMinDistanceMeters);
					    		locIntent.putExtra("priority",          sPriority);
					    		locIntent.putExtra("foreground ",		true);
					    		
					    		ComponentName service = theApp.startService(locIntent);
					    				
					    		// A null result means no service was started, and the status is
					    		// reset so that a later StartUpdates can try again.
					    		if (service == null) 
					    		{
									//the service could not be started (probably don't even have 'location' or 'foregound' permissions)
									ResetStatus (false);
									C_OnGpsInit_2 (eGpsAppPermissionDenied);
					    		}
					    		else 
					    		{					
									// At most one dialog exists at a time, and it is shown only
									// when the caller asked for one.
									if (mWaitingDlog == null && inShowWaiting)
									{
										Runnable cancelCmd = new Runnable() {
							                public void run() {
							                	OnCancelFindLocation();
							                }
									    }; 	
									    mWaitingDlog = new WaitingDialog(theApp.getCurrentActivity(), theApp.getHandler(), false);
							            mWaitingDlog.SetTxtMessage (LanguageMgr.GetText ("loc_retrieving", "iphone_gui_lan", "Retrieving GPS position..."));
							            mWaitingDlog.SetupButton (LanguageMgr.GetText ("cancel_key", "app_gui_lan", "Cancel"), cancelCmd);
							            mWaitingDlog.show();
									}		
					    		}
							}
						}
					}
				});
			}
		}
	}
		
	//---------------------------------------------
	/* -------------------------------------------
	   onGpsStatusChanged
	 */
	public void onGpsStatusChanged (int inGpsCode)
	{
		synchronized (LocationDevice.class)
		{
			switch (mStatus)
			{
				case eStatusIdle:
					// just ignore statuses for now
					break;
				case eStatusStarted:
				case eStatusGpsEnabled:
					// During startup any code below eGpsAvailable aborts the start: the dialog
					// goes, the status returns to idle and the code is passed on.
					if (inGpsCode < eGpsAvailable)
					{
						// apparently this is not a "GPS enabled" event.
						// We treat this as an error.
						DismissWaitingDlog (AcquireWaitingDlog(), true);
						ResetStatus (true);
						C_OnGpsInit_2 (inGpsCode);
					}
					else
					{						
						// we were started (startUpdates), we were waiting for an event.
						// we got it...			
						mStatus = eStatusGpsEnabled;	
					}
					break;
				case eStatusGpsFix:
					// After the first fix, error codes are only forwarded; the status stays at
					// eStatusGpsFix and the last location is kept.
					if (inGpsCode < eGpsAvailable)
					{
						C_OnGpsInit_2 (inGpsCode);
					}
					break;
			}
		}
	}

	//---------------------------------------------
	/* ----------------------------------------
	   GetLastLocation

	   Returns a copy of the last received location, or null.
   */
	@Nullable
	public static Location GetLastLocation()
	{
		synchronized (LocationDevice.class)
		{
			if (sThis != null && sThis.mLastLocation != null)
			{
				// A copy is returned, so callers cannot change the stored location.
				return new Location (sThis.mLastLocation); 
			}
			else
			{
				return null;
			}
		}
	}

	// ---------------------------------------------
	public boolean InitGps ()
	{
		int gpsInitCode;
		
		LocationRequest locReq = LocationService.GetLocationRequest (sMinTimeMillis, sMinDistanceMeters, sPriority);
		boolean success;
		
		gpsInitCode = LocationService.IsLocationDeviceAvailable (locReq);
		
		// Any code from eGpsAvailable upward lets startup continue; lower codes are reported to
		// the C++ layer here.
		if (gpsInitCode >= eGpsAvailable)
		{
			success = true;
		}
		else
		{
			success = false;
			C_OnGpsInit_2 (gpsInitCode);
		}
		return success;
	}

	//---------------------------------------------
	private void OpenGpsSettings ()
	{
		Activity currAct = GeoFlyerApp.getInstance().getCurrentActivity();
		// Without a current activity no settings screen is opened.
		if (currAct != null)
		{
	
			currAct.startActivity (new Intent (android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
	}

	//---------------------------------------------
	private void OpenGpsPermission ()
	{
		Activity currAct = GeoFlyerApp.getInstance().getCurrentActivity();
		if (currAct != null)
		{
	
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The "package:" URI opens the details screen of this app.
			intent.setData(Uri.parse("package:" + currAct.getPackageName()));
			currAct.startActivity (intent);
		}
	}

	//---------------------------------------------
	private void OpenSolveLocationPermission ()
	{
		LocationRequest locReq;
		synchronized (LocationDevice.class)
		{
			// The static settings are read under the lock, so the request is built from one
			// consistent set of values.
			locReq = LocationService.GetLocationRequest (sMinTimeMillis, sMinDistanceMeters, sPriority);
		}
		GeoFlyerApp theApp = GeoFlyerApp.getInstance();
		Task<LocationSettingsResponse> locSet = LocationServices.getSettingsClient (theApp)
							 .checkLocationSettings (LocationService.GetLocationSettingsRequest (locReq));
		
		
		locSet.addOnFailureListener (
			new OnFailureListener() 
			{
			    @Override
			    public void onFailure(@NonNull Exception e)
			    {
			        if (e instanceof ResolvableApiException)
			        {
			        	// Location settings are not satisfied, but this can be fixed
			        	// by showing the user a dialog.
			        	try
			        	{
			        		// Show the dialog by calling startResolutionForResult().
			        		ResolvableApiException resolvable = (ResolvableApiException) e;
			        		Activity currActivity = GeoFlyerApp.getInstance().getCurrentActivity();
			        		// The user's choice is delivered to that activity's onActivityResult
			        		// with REQUEST_CHECK_SETTINGS as request code.
			        		resolvable.startResolutionForResult (currActivity, REQUEST_CHECK_SETTINGS);
			        		
			        	} 
			        	catch (IntentSender.SendIntentException sendEx)
			        	{
			        		// Ignore the error.
			        	}
			        }
			    }
		});
	}
	
	//---------------------------------------------
	public void SetDistanceFilter (float inDistFilterMeters)
	{
		// The setters below write static fields that are read when updates start, so a change
		// applies from the next StartUpdates.
		sMinDistanceMeters = inDistFilterMeters;
	}

	//---------------------------------------------
	public void SetAccuracy (float inAccuracyMeters)
	{
		sMinAccuracyMeters = inAccuracyMeters;
	}

	//---------------------------------------------
	public void SetAccuracyType (int inAccuracyType)
	{
		sPriority = inAccuracyType;
	}

	//---------------------------------------------
	/* ----------------------------------------------
	   SetMinUpdTime
	 */
	public void SetMinUpdTime (int inMinUpdTimeSeconds)
	{
		// Seconds become milliseconds, e.g. 5 gives 5000; the product is computed as an int, so
		// inputs must stay at or below 2147483 seconds.
		sMinTimeMillis = inMinUpdTimeSeconds * 1000; 
	}

	//---------------------------------------------
	/* -----------------------------------------
	   StopUpdates
     */
	public void StopUpdates ()
	{
		synchronized (LocationDevice.class)
		{
			if (mStatus >= eStatusStarted)
			{
				final GeoFlyerApp theApp = GeoFlyerApp.getInstance();
				
				theApp.getHandler().post(new Runnable() {
					public void run() {
						synchronized(LocationService.class) 
			    		{
							LocationService.sLocDev = null;
			    		}			

			    		theApp.stopService(new Intent (theApp, LocationService.class));
						
						WaitingDialog wd = AcquireWaitingDlog();
						DismissWaitingDlog (wd, false);
					}
				});	
				
				// The status is reset at once under the lock, while the service stop and the
				// dialog dismissal run later on the GUI thread.
				ResetStatus (false);						
			}
		}
	}
	
	//---------------------------------------------
	/* -----------------------------------------
	   OnCancelFindLocation

	   This handler is called when user cancels the "Waiting for the GPS location"
	   dialog box.
     */
	private void OnCancelFindLocation ()
	{
		Log.i ("LocationDevice", "OnCancelFindLocation");
		synchronized (LocationDevice.class)
		{			
			// The dialog is dismissing itself, so only the reference is dropped here.
			mWaitingDlog = null;
			if (mStatus >= eStatusStarted)
			{
				synchronized (LocationService.class)
				{
					LocationService.sLocDev = null;
				}
				GeoFlyerApp theApp = GeoFlyerApp.getInstance();
				theApp.stopService(new Intent (theApp, LocationService.class));
				ResetStatus (false);
			}
		}
		// This runs outside the lock, after the status was reset.
		if (GeoFlyer3dSurface.sFlyer3dSurface != null)
		{
			// only if the 3d surface still exists,
			// call back and tell the client (we were canceled).
			C_OnGpsInit_2 (eGpsCanceled);
		}
	}

	//---------------------------------------------
	/* ------------------------------------------
	   ReleaseLocationDevice
	 */
	public static void ReleaseLocationDevice (LocationDevice inLocDevice)
	{
		synchronized (LocationDevice.class)
		{
			if (inLocDevice.mCppLocMgr != 0)
			{
				GeoFlyerApp theApp = GeoFlyerApp.getInstance();
				WaitingDialog wd = inLocDevice.AcquireWaitingDlog();
				
				theApp.getHandler().post(new Runnable() {
					public void run() {
						synchronized (LocationDevice.class)
						{
							synchronized(LocationService.class) 
				    		{
								LocationService.sLocDev = null;
				    		}
							
							// This runs later on the GUI thread and uses sThis, not inLocDevice;
							// false dismisses directly because this already runs on the GUI
							// thread.
							sThis.DismissWaitingDlog (wd, false);
				    		theApp.stopService(new Intent (theApp, LocationService.class));
				    	}
					}
				});
				
				// From here on C_OnGpsInit_2 and C_OnGpsUpdate_2 do nothing, so no native call
				// follows the release.
				inLocDevice.mCppLocMgr = 0;
				sThis.ResetStatus (false);
			}
		}		
	}
	
	private static final float sMagneticDeclCalcInterval = 1000.0f; // 1 km

	// ---------------------------------------------
	/* -------------------------------------------------------------
	   GetMagneticDeclination (static)
	 
	   Notice that since the calculation is expensive we have to do caching.
        
	   Calucate ONLY if the location of the device has change more than some predefined
	   interval (a calculation for nearly the same position will not have a
	   *significant* effect).
	 */
	public static float GetMagneticDeclination()
	{
		float outAngle = 0.0f;
		Location loc = LocationDevice.GetLastLocation();
        if (loc != null && sThis != null)
        {
			
			synchronized (LocationDevice.class)
			{
				// Recomputed only on the first call or after moving more than 1000 m; a move of
				// 999 m reuses the cached value.
				if (sThis.mLastMagneticDeclinationPos == null || 
					sThis.mLastMagneticDeclinationPos.distanceTo (loc) > sMagneticDeclCalcInterval )
				{
					// The field is evaluated for the current time, not for the time of the fix.
					GeomagneticField gmf = new GeomagneticField((float) loc.getLatitude(),
					                                            (float) loc.getLongitude(),
					                                            (float) loc.getAltitude(),
					                                            System.currentTimeMillis() );				
					// loc is the copy from GetLastLocation, so later updates cannot change the
					// cached position.
					sThis.mLastMagneticDeclinationPos = loc;
					sThis.mMagneticDeclination = gmf.getDeclination();				
				}
				outAngle = sThis.mMagneticDeclination;
			}
        }
        return outAngle;
	}

	// ---------------------------------------------
	private void ResetStatus (boolean inSync)
	{
		// With inSync false the caller must already hold the LocationDevice.class lock; every call
		// in this class with false comes from inside such a block.
		if (inSync)
		{
			synchronized (LocationDevice.class)
			{
		        mStatus	= eStatusIdle;
		        mLastLocation = null;
			}
		}
		else
		{
	        mStatus	= eStatusIdle;
	        mLastLocation = null;
		}
	}
	
	// ---------------------------------------------
	/* -------------------------------------------------------------
	   AcquireWaitingDlog

	   Remove the member variable; Just leave the caller with the last ref to
	   the object. Then call dismiss (ourselves).

	   Notice - the odds are that only ONE THREAD (the GUI thread) will
	   always be doing this... so we probably don't need the safe-guard.
	 */
	private WaitingDialog AcquireWaitingDlog()
	{
		WaitingDialog retval = mWaitingDlog;
		mWaitingDlog = null;
		return retval;
	}
	//-----------------------------
	/* -------------------------------------------------
	   DismissWaitingDlog
	*/
	private void DismissWaitingDlog (final WaitingDialog inWd, boolean inGuiThread)
	{
		if (inWd != null)
		{
			// True posts the dismissal to the GUI thread; false dismisses directly, so the caller
			// must already be on the GUI thread.
			if (inGuiThread)
			{
				final GeoFlyerApp theApp = GeoFlyerApp.getInstance();
				theApp.getHandler().post(new Runnable() {
					public void run() {
						inWd.dismiss();
					}
				});
			}
			else
			{
				inWd.dismiss();
			}
		}
	}	
	//---------------------------------------------
	/* -------------------------------------
	   C_OnGpsInit_2 (private)
	 */
	private void C_OnGpsInit_2 (int inResult)
	{
		// Without a C++ location manager the result is dropped.
		if (mCppLocMgr != 0)
		{
			C_OnGpsInit (mCppLocMgr, inResult);
		}
	}

	private native void C_OnGpsInit (long inCppLocMgr, int inResult);
	
	//---------------------------------------------
	// -------------------------------------
	/* C_OnGpsUpdate_2 (private)

	   returns false if there is no C++ location manager.
	 */
	private boolean C_OnGpsUpdate_2 (double inLongitude, 
									 double inLatitude,
     								 double inHeight,
     								 float  inHorzAccuracy,
     								 float  inVertAccuracy,
	   								 double inTimestamp,
     								 float  inSpeed,
     								 float  inCourse,
     								 int    inSatelliteCount)
	{
		boolean retval;
		if (mCppLocMgr == 0)
		{
			retval = false;
		}
		else
		{
			C_OnGpsUpdate (mCppLocMgr, inLongitude, inLatitude, inHeight, inHorzAccuracy, inVertAccuracy,
						   inTimestamp, inSpeed, inCourse, inSatelliteCount);
			retval = true;
		}
		return retval;
	}
	private native void C_OnGpsUpdate (long   inCppLocMgr,
                					   double inLongitude, 
			                           double inLatitude,
			                           double inHeight,
			                           float  inHorzAccuracy,
			                           float  inVertAccuracy,
			                           double inTimestamp,
			                           float  inSpeed,
			                           float  inCourse,
			     						 int    inSatelliteCount);
}
