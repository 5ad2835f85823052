/*
 * Runs a started service that gets position fixes from the Google Play fused location provider and
 * passes them, along with status codes, to whatever LocationDevice is held in the static sLocDev
 * field. onStartCommand merges settings from Intent extras with values kept in the default
 * SharedPreferences. On the first start it checks location settings and then requests updates. On
 * later starts it reapplies only the parameters that changed. Each fix goes through
 * DispatchLocationResult. A fix that no device accepts is appended to a tab-separated point file,
 * which DispatchSavedPoints replays and deletes the next time onStartCommand finds a device
 * registered. Instance state is guarded by the instance monitor and sLocDev by the class lock, and
 * every path takes the instance monitor before the class lock.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Vector;

/**
 * mStatus is either eStatusIdle or eStatusStarted. The asynchronous callbacks check it first and
 * do nothing once it is idle, so task results that arrive after shutdownGpsService or after a
 * failed check are dropped.
 */
public class LocationService extends Service {
    /**
     * The code only tests mStatus with != eStatusIdle or >= eStatusStarted, so any new
     * intermediate status must keep to that ordering.
     */
    public static final int eStatusIdle = 0;
    public static final int eStatusStarted = 20;
    /**
     * The same four keys are used for Intent extras, for reading SharedPreferences and for writing
     * them back, so a value sent once by Intent is still in effect after a sticky restart with a
     * null Intent.
     */
    public static final String kForegroundKey = "foreground ";
    public static final String kMinTimeMillisKey = "minTimeMillis";
    public static final String kMinDistanceMetersKey = "minDistanceMeters";
    public static final String kPriorityKey = "priority";

    /**
     * This field receives fixes and status codes and is never assigned in this class. It is read
     * only under the LocationService.class lock, and while it is null, fixes received in the
     * started state go to the point file.
     */
    public static LocationDevice sLocDev = null;
    /**
     * GetLogFilePath advances this counter to build numbered log names. Because it is static, it
     * keeps counting across service instances in the same process.
     */
    public static int count = 0;

    /**
     * Binding returns this plain Binder, which exposes no methods, so clients can only control the
     * service through start Intents.
     */
    private final IBinder mBinder = new Binder();

    /**
     * GetFusedLocationProviderClient creates this client lazily and leaves it null while Play
     * services is unavailable. mStatus becomes eStatusStarted only after it is non-null, so code
     * that requires a started status can use it directly.
     */
    private FusedLocationProviderClient mFusedLocationClient = null;
    /**
     * One callback instance is passed both to requestLocationUpdates and to removeLocationUpdates,
     * so removal cancels exactly the registered request. Both handlers forward to synchronized
     * methods of the service.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            LocationService.this.onLocationAvailability(locationAvailability);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            LocationService.this.onLocationResult(locationResult);
        }
    };

    private int mStatus = eStatusIdle;
    /**
     * Newest fix seen, judged by Location.getTime(); DispatchLocationResult replaces it only with
     * a strictly later fix.
     */
    private Location mLastLocation = null;

    /**
     * Starts with defaults of zero interval, zero distance, high accuracy and no foreground until
     * the first onStartCommand replaces it.
     */
    private ConfigParam mConfigParam = new ConfigParam();

    /**
     * Does not start the location service. Used for initialization.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the service is no longer used: stops location updates and deletes the point file.
     */
    @Override
    public void onDestroy() {
        shutdownGpsService();
        DeletePointFile();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Point reception starts here.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With START_STICKY the system may restart the service with a null Intent, and the else
        // branch below covers that case by rebuilding the parameters from SharedPreferences.
        int retval = START_STICKY;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GeoFlyerApp.getInstance());
        // The saved values are read over fresh defaults and are used only for the comparison below
        // and for the null-Intent case.
        ConfigParam savedConfigParam = GetConfigParameter(prefs, new ConfigParam());
        ConfigParam newConfigParam;
        if (intent != null) {
            // Extras override the in-memory parameters rather than the saved ones, and only keys
            // that are present change anything. For example, an Intent carrying only the priority
            // key keeps the current interval, distance and foreground values.
            newConfigParam = GetConfigParameter(intent, mConfigParam);
            // SharedPreferences is written only when the merged values differ from what is stored,
            // so repeated identical starts cause no writes.
            if (!newConfigParam.equals(savedConfigParam)) {
                SaveConfigParameter(newConfigParam, prefs);
            }
        }
        else {
            newConfigParam = new ConfigParam(savedConfigParam);
        }

        // The old parameters are kept so the started branch can compare them field by field and
        // redo only what changed.
        ConfigParam oldConfigParam = mConfigParam;
        mConfigParam = newConfigParam;

        if (mStatus >= eStatusStarted) {
            synchronized (LocationService.class) {
                if (sLocDev != null) {
                    // A device may have registered since the last start, so it is sent the
                    // available status again and given any fixes saved while no device was
                    // present.
                    NotifyGpsStatusChanged(LocationDevice.eGpsAvailable);
                    DispatchSavedPoints();
                }
            }

            if (!oldConfigParam.equals(mConfigParam)) {
                // A change to the foreground flag alone toggles the notification without touching
                // the location request.
                if (oldConfigParam.mForeground != mConfigParam.mForeground) {
                    PutServiceInForeground(mConfigParam.mForeground);
                }

                // Only interval, distance or priority changes lead to a new request. Calling
                // requestLocationUpdates again with the same callback replaces the earlier request
                // instead of adding a second one.
                if (!oldConfigParam.PlayServEquals(mConfigParam)) {
                    LocationRequest locReq = mConfigParam.GetLocationRequest();
                    mFusedLocationClient.requestLocationUpdates(locReq, mLocationCallback, Looper.getMainLooper())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    LocationService.this.OnRequestLocationUpdatesComplete(task);
                                }
                            });
                }
            }
        } else {
            // A null client means Google Play services is unavailable. The status stays idle and
            // eGpsNotAvailable is reported.
            if (GetFusedLocationProviderClient() == null) {
                NotifyGpsStatusChanged(LocationDevice.eGpsNotAvailable);
            } else {
                // The status is set before the asynchronous settings check, because
                // OnCheckLocationSettingsComplete ignores results that arrive while the status is
                // idle.
                mStatus = eStatusStarted;

                if (mConfigParam.mForeground) {
                    PutServiceInForeground(true);
                }

                synchronized (LocationService.class) {
                    if (sLocDev != null) {
                        // No status is sent here. The device learns the outcome from the settings
                        // check, or later from onLocationAvailability.
                        DispatchSavedPoints();
                    }
                }

                GeoFlyerApp theApp = GeoFlyerApp.getInstance();
                final LocationRequest locReq = mConfigParam.GetLocationRequest();
                // Updates are requested only after this check maps to eGpsAvailable.
                LocationServices.getSettingsClient(theApp).checkLocationSettings(GetLocationSettingsRequest(locReq))
                        .addOnCompleteListener(
                                new OnCompleteListener<LocationSettingsResponse>() {
                                    @Override
                                    public void onComplete(Task<LocationSettingsResponse> task) {
                                        LocationService.this.OnCheckLocationSettingsComplete(task, locReq);
                                    }
                                });
            }
        }

        return retval;
    }

    /**
     * Any code other than eGpsAvailable returns the service to idle, so only a new onStartCommand
     * starts it again.
     */
    private synchronized void OnCheckLocationSettingsComplete(Task<LocationSettingsResponse> task, LocationRequest inReq) {
        // If shutdownGpsService ran while the check was pending, the status is idle and the result
        // is discarded, so no request is registered after a stop.
        if (mStatus != eStatusIdle) {
            int gpsInitCode = LocationService.LocationSettingsResponse_2_MyGpsInitCode(task, inReq);
            if (gpsInitCode != LocationDevice.eGpsAvailable) {
                mStatus = eStatusIdle;
                NotifyGpsStatusChanged(gpsInitCode);
            } else { // Now location settings are ok: request location updates
                // Updates are delivered on the main looper, so mLocationCallback runs on the main
                // thread and then takes this instance's monitor.
                mFusedLocationClient.requestLocationUpdates(inReq, mLocationCallback, Looper.getMainLooper())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                   @Override
                                                   public void onComplete(@NonNull Task<Void> task) {
                                                       LocationService.this.OnRequestLocationUpdatesComplete(task);
                                                   }
                                               }
                        );
            }
        }
    }

    /**
     * A failed request puts the service back to idle and reports eGpsAppPermissionDenied. A
     * successful one reports nothing here.
     */
    private synchronized void OnRequestLocationUpdatesComplete(@NonNull Task<Void> task) {
        // A failure that arrives after a stop is ignored, because the service is already idle.
        if (mStatus != eStatusIdle) {
            if (!task.isSuccessful()) {
                mStatus = eStatusIdle;
                NotifyGpsStatusChanged(LocationDevice.eGpsAppPermissionDenied);
            }
        }
    }

    /**
     * Stops location updates.
     */
    public synchronized void shutdownGpsService() {
        // Repeated calls do nothing, and updates are removed only if a client was ever created.
        if (mStatus != eStatusIdle) {
            mStatus = eStatusIdle;

            if (mFusedLocationClient != null) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
        }
    }

    /**
     * A new point was received.
     */
    private synchronized void onLocationResult(LocationResult locationResult) {
        // Live fixes update mLastLocation and are saved to the point file when no device accepts
        // them; replayed fixes use different flags in DispatchSavedPoints.
        DispatchLocationResult(locationResult, true, true);
    }

    /**
     * Provider ON, OFF.
     */
    public synchronized void onLocationAvailability(LocationAvailability locationAvailability) {
        if (mStatus != eStatusIdle) {
            // An available provider is reported straight away. An unavailable one starts a
            // settings re-check to find out why before anything is reported.
            if (locationAvailability.isLocationAvailable()) {
                NotifyGpsStatusChanged(LocationDevice.eGpsAvailable);
            } else {
                LocationRequest locReq = mConfigParam.GetLocationRequest();
                GeoFlyerApp theApp = GeoFlyerApp.getInstance();
                LocationServices.getSettingsClient(theApp).checkLocationSettings(GetLocationSettingsRequest(locReq))
                        .addOnCompleteListener(
                                new OnCompleteListener<LocationSettingsResponse>() {
                                    @Override
                                    public void onComplete(Task<LocationSettingsResponse> task) {
                                        LocationService.this.OnRecheckLocationSettingsComplete(task, locReq);
                                    }

                                });
            }
        }
    }

    /**
     * Unlike the start-time check, this re-check never changes mStatus, so the registered updates
     * stay in place and resume if the settings are restored. Only codes other than eGpsAvailable
     * are reported.
     */
    private synchronized void OnRecheckLocationSettingsComplete(Task<LocationSettingsResponse> task, LocationRequest locReq) {
        if (mStatus != eStatusIdle) {
            int gpsInitCode = LocationService.LocationSettingsResponse_2_MyGpsInitCode(task, locReq);
            if (gpsInitCode != LocationDevice.eGpsAvailable) {
                NotifyGpsStatusChanged(gpsInitCode);
            }
        }
    }

    /// STATIC UTILITY
    public static boolean IsGpsAvailable() {
        // This tests whether GPS hardware exists; IsGpsEnabled tests whether the user has the GPS
        // provider switched on, and the code in LocationSettingsResponse_2_MyGpsInitCode uses the
        // two to tell those cases apart.
        return GeoFlyerApp.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Is the GPS provider enabled?
     */
    public static boolean IsGpsEnabled() {
        return ((LocationManager) GeoFlyerApp.getInstance().getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Are Google Play services available? Optionally shows the error dialog.
     */
    public static boolean IsGooglePlayServicesAvailable(boolean inShowDialog) {
        GeoFlyerApp theApp = GeoFlyerApp.getInstance();
        GoogleApiAvailability gApiAval = GoogleApiAvailability.getInstance();
        int gPlayErr = gApiAval.isGooglePlayServicesAvailable(theApp);
        boolean retVal = (gPlayErr == ConnectionResult.SUCCESS);
        // Dialogs need a UI thread and an Activity, so showing one is posted to the application's
        // handler and attached to the application's current activity.
        if (!retVal && inShowDialog) {
            // A way to show the dialog from a service:
            theApp.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    GoogleApiAvailability gApiAval = GoogleApiAvailability.getInstance();
                    Dialog dialog = gApiAval.getErrorDialog(theApp.getCurrentActivity(), gPlayErr, 1);
                    // getErrorDialog returns null for errors the user cannot resolve, in which
                    // case nothing is shown.
                    if (dialog != null) {
                        dialog.show();
                    }
                }
            });
        }
        return retVal;
    }

    /**
     * This blocks the caller for 100 ms and then reads the task without waiting further. It
     * returns eGpsMaybeAvailable if the check has not completed by then, and eGpsNotAvailable if
     * Play services is missing, which may also show the error dialog.
     */
    public static int IsLocationDeviceAvailable(LocationRequest inLocReq) {
        int retval = LocationDevice.eGpsAvailable;

        if (!IsGooglePlayServicesAvailable(true)) {
            retval = LocationDevice.eGpsNotAvailable;
        } else {
            GeoFlyerApp theApp = GeoFlyerApp.getInstance();
            final Task<LocationSettingsResponse> locSetResp =
                    LocationServices.getSettingsClient(theApp).checkLocationSettings(GetLocationSettingsRequest(inLocReq));

            SystemClock.sleep(100);

            // getResult throws on an incomplete task, so an unfinished check is reported as
            // eGpsMaybeAvailable instead of being converted.
            if (locSetResp == null || !locSetResp.isComplete()) {
                retval = LocationDevice.eGpsMaybeAvailable;
            } else {
                retval = LocationSettingsResponse_2_MyGpsInitCode(locSetResp, inLocReq);
            }
        }

        return retval;
    }

    /**
     * Tools.
     */
    public static LocationRequest GetLocationRequest(long inMinTimeMillis, float inMinDistanceMeters, int inPriority) {
        LocationRequest locReq = new LocationRequest();
        // Interval and fastest interval are both the minimum time. For example, 1000 ms asks for
        // fixes about once a second and accepts them no faster than that.
        locReq.setInterval(inMinTimeMillis);
        locReq.setFastestInterval(inMinTimeMillis);
        locReq.setPriority(inPriority);
        // The smallest-displacement filter is set to zero.
        locReq.setSmallestDisplacement(0.0F);
        return locReq;
    }

    /**
     * Tools.
     */
    @NonNull
    public static LocationSettingsRequest GetLocationSettingsRequest(LocationRequest inLocReq) {
        return new LocationSettingsRequest.Builder().addLocationRequest(inLocReq).build();
    }

    // How does getResult work? If not successful, it raises an ApiException.
    public static int LocationSettingsResponse_2_MyGpsInitCode(Task<LocationSettingsResponse> inLocSetResp, LocationRequest inLocReq) {
        // A successful task leaves eGpsAvailable. SETTINGS_CHANGE_UNAVAILABLE with high accuracy
        // gives eGpsNotAvailable without GPS hardware and eGpsDisabled when GPS is off, otherwise
        // it stays eGpsAvailable. With any other priority it gives eGpsAppPermissionDenied.
        // RESOLUTION_REQUIRED gives eGpsDisabled_ICanFixForYou, and every other status code gives
        // eGpsAppPermissionDenied.
        int retval = LocationDevice.eGpsAvailable;
        try {
            // Tasks.getResult(Class) rethrows a failure of the given ApiException type, and throws
            // IllegalStateException if the task has not completed. The completion callbacks only
            // call this after completion, and IsLocationDeviceAvailable checks isComplete first.
            inLocSetResp.getResult(ApiException.class);
            // All location settings are satisfied. You can initialize location requests here.
        } catch (ApiException exception) {
            int reqCode = exception.getStatusCode();
            if (reqCode == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
                boolean locHighAcc = (inLocReq.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY);
                if (locHighAcc) {
                    if (!IsGpsAvailable()) {
                        retval = LocationDevice.eGpsNotAvailable;
                    } else if (!IsGpsEnabled()) {
                        retval = LocationDevice.eGpsDisabled;
                    }
                } else {
                    retval = LocationDevice.eGpsAppPermissionDenied;
                }
            } else if (reqCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                retval = LocationDevice.eGpsDisabled_ICanFixForYou;
            } else {
                retval = LocationDevice.eGpsAppPermissionDenied;
            }
        }

        return retval;
    }


    /**
     * Tools.
     */
    @Nullable
    private synchronized FusedLocationProviderClient GetFusedLocationProviderClient() {
        // The client is created only once Play services reports success. Until then null is
        // returned, the error dialog may be shown, and the next call tries again.
        if (mFusedLocationClient == null) {
            if (!LocationService.IsGooglePlayServicesAvailable(true)) {
                return null;
            }

            GeoFlyerApp theApp = GeoFlyerApp.getInstance();
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(theApp);
        }
        return mFusedLocationClient;
    }

    /**
     * Tools.
     */
    private void NotifyGpsStatusChanged(final int inStatus) {
        // This takes only the class lock. Every caller already holds the instance monitor, which
        // keeps the instance-then-class lock order used throughout this service.
        synchronized (LocationService.class) {
            if (sLocDev != null) {
                sLocDev.onGpsStatusChanged(inStatus);
            }
        }
    }

    /**
     * Tools.
     */
    private synchronized void DispatchLocationResult(Location location, boolean inUpdateLastLocation, boolean inSaveNotDispatched) {
        // Wraps a single fix in a one-element LocationResult so it follows the same path as
        // batches; a null location is ignored.
        if (location != null) {
            Vector<Location> locList = new Vector<Location>();
            locList.add(location);
            DispatchLocationResult(LocationResult.create(locList), inUpdateLastLocation, inSaveNotDispatched);
        }
    }

    /**
     * Tools.
     */
    private synchronized void DispatchLocationResult(LocationResult locationResult, boolean inUpdateLastLocation, boolean inSaveNotDispatched) {
        List<Location> locList = locationResult.getLocations();
        if (locList.size() == 0) {
            // Nothing to dispatch.
        } else {
            if (inUpdateLastLocation) {
                // The last element of the batch is taken as the newest. For example, with
                // mLastLocation at time 5000 and a batch ending at 4000, the stored fix stays at
                // 5000, so older replayed points do not overwrite a newer live fix.
                Location newLastLoc = locList.get(locList.size() - 1);
                if (mLastLocation == null || newLastLoc.getTime() > mLastLocation.getTime()) {
                    mLastLocation = newLastLoc;
                }
            }

            // While idle, fixes are neither delivered nor saved; only mLastLocation may change.
            if (mStatus != eStatusIdle) {
                synchronized (LocationService.class) {
                    boolean dispatched = false;
                    if (sLocDev != null) {
                        // The device's return value reports whether it took the batch, and only a
                        // false result, or having no device, leads to saving.
                        dispatched = sLocDev.onLocationResult(locationResult);
                    }

                    // Replayed points are passed with saving turned off, so a rejected replay is
                    // not written back, and DispatchSavedPoints deletes the file afterwards.
                    if (inSaveNotDispatched && !dispatched) {
                        SaveToPointFile(locationResult);
                    }
                }
            }
        }
    }

    /**
     * LocationService parameters can be set and stored in an Intent or in a SharedPreferences via Bundle objects.
     */
    private ConfigParam GetConfigParameter(Intent inIntent, ConfigParam inDefaultParam) {
        // The defaults are copied first, so an Intent with no extras, or with only some keys,
        // keeps the default values for the missing fields.
        ConfigParam retval = new ConfigParam(inDefaultParam);

        if (inIntent != null) {
            Bundle extBundle = inIntent.getExtras();
            if (extBundle != null) {
                retval.mMinTimeMillis = extBundle.getLong(kMinTimeMillisKey, retval.mMinTimeMillis);
                retval.mMinDistanceMeters = extBundle.getFloat(kMinDistanceMetersKey, retval.mMinDistanceMeters);
                retval.mPriority = extBundle.getInt(kPriorityKey, retval.mPriority);
                retval.mForeground = extBundle.getBoolean(kForegroundKey, retval.mForeground);
            }
        }

        return retval;
    }

    /**
     * LocationService parameters can be set and stored in an Intent or in a SharedPreferences via Bundle objects.
     */
    private ConfigParam GetConfigParameter(SharedPreferences inPref, ConfigParam inDefaultParam) {
        // Same merge as the Intent overload: each key missing from the preferences keeps the value
        // from inDefaultParam.
        ConfigParam retval = new ConfigParam(inDefaultParam);

        if (inPref != null) {
            retval.mMinTimeMillis = inPref.getLong(kMinTimeMillisKey, retval.mMinTimeMillis);
            retval.mMinDistanceMeters = inPref.getFloat(kMinDistanceMetersKey, retval.mMinDistanceMeters);
            retval.mPriority = inPref.getInt(kPriorityKey, retval.mPriority);
            retval.mForeground = inPref.getBoolean(kForegroundKey, retval.mForeground);
        }

        return retval;
    }

    /**
     * LocationService parameters can be set and stored in an Intent or in a SharedPreferences via Bundle objects.
     */
    private void SaveConfigParameter(ConfigParam inConfigParam, SharedPreferences inPref) {
        if (inConfigParam != null && inPref != null) {
            SharedPreferences.Editor editor = inPref.edit();

            editor.putLong(kMinTimeMillisKey, inConfigParam.mMinTimeMillis);
            editor.putFloat(kMinDistanceMetersKey, inConfigParam.mMinDistanceMeters);
            editor.putInt(kPriorityKey, inConfigParam.mPriority);
            editor.putBoolean(kForegroundKey, inConfigParam.mForeground);

            // commit writes synchronously, so the values are stored before onStartCommand goes on.
            editor.commit();
        }
    }

    /**
     * Put a service in Foreground.
     */
    private void PutServiceInForeground(boolean inForeground) {
        if (inForeground) {
            // The notification is ongoing, and startForeground needs it to keep the service in the
            // foreground; stopForeground(true) also removes it.
            Notification notification = new Notification.Builder(this)
                    .setContentTitle(GeoFlyerApp.GetAppName())
                    .setTicker(GeoFlyerApp.GetAppName())
                    .setContentText(LanguageMgr.GetText("tracking_position_key", "app_gui_lan", "Tracking your position"))
                    .setSmallIcon(R.drawable.foreground_gpsrec_icon)
                    .setOngoing(true)  // non rimovibile
                    .setPriority(Notification.PRIORITY_HIGH)  // handle notifications from the lowest to the highest in terms of priority: PRIORITY_MIN, PRIORITY_LOW, PRIORITY_DEFAULT, PRIORITY_HIGH, or PRIORITY_MAX.
                    .build();
            startForeground(101, notification);
        } else {
            stopForeground(true);
        }
    }

    /**
     * To recover points in case a fix is generated before the service is dispatched to a LocationDevice
     */
    private String GetPointFilePath() {
        GeoFlyerApp theApp = GeoFlyerApp.getInstance();
        // The file name is fixed, so every service instance shares one point file in the app's
        // external directory.
        return theApp.GetExternalDirectory() + "/LocationService.txt";
    }

    /**
     * To recover points in case a fix is generated before the service is dispatched to a LocationDevice
     */
    private void DeletePointFile() {
        String filepath = GetPointFilePath();
        File file = new File(filepath);
        // delete returns false when there is no file, which is not treated as an error.
        if (file.delete()) {
        }
    }

    /**
     * Path of the debug log file.
     */
    String mLogFilePath = GetLogFilePath();

    /**
     * Tries LocationServiceLog_1.txt, _2 and so on, and returns the first name that does not exist
     * yet. For example, with _1 and _2 present and count at 0, it returns _3 and leaves count at
     * 3. The field initializer runs it each time a service instance is constructed.
     */
    private String GetLogFilePath() {
        boolean fileFound = false;
        GeoFlyerApp theApp = GeoFlyerApp.getInstance();
        String retval;
        do {
            count++;
            retval = theApp.GetExternalDirectory() + "/LocationServiceLog_" + count + ".txt";
            File file = new File(retval);
            fileFound = file.exists();
        }
        while (fileFound);
        return retval;
    }

    /**
     * Appends one line to the log file. Any I/O failure is swallowed, so logging cannot interrupt
     * location handling.
     */
    private void LogToFile(String inPreString) {
        try {
            String filepath = mLogFilePath;
            FileOutputStream fileout = new FileOutputStream(filepath, true);
            OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);

            String buf = inPreString + "\n";
            outputWriter.write(buf);

            outputWriter.close();
        } catch (Exception e) {
        }
    }

    private void LogToFile(@NonNull LocationResult locationResult, @NonNull String inPreString) {
        List<Location> locList = locationResult.getLocations();

        if (locList.size() == 0) {
            // Nothing to log.
        } else {
            String filepath = "";
            try {
                filepath = mLogFilePath;
                File file = new File(filepath);
                boolean fileExists = file.exists();

                FileOutputStream fileout = new FileOutputStream(filepath, true);
                OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);

                String buf;
                // The header is written only when the file is created, so later appends add rows
                // without repeating it.
                if (!fileExists) {
                    buf = "v1.0\nCustom\tTime\tLong\tLat\tAltitude\tAccuracy\tBearing\tSpeed\tProvider\tExtra\n";
                    outputWriter.write(buf);
                }

                // Each fix becomes one tab-separated row in header order, tagged with the caller's
                // prefix in the Custom column.
                for (Location location : locationResult.getLocations()) {
                    buf = new String();

                    buf += inPreString + "\t";

                    buf += location.getTime() + "\t";

                    buf += String.format("%1$.7f", location.getLongitude()) + "\t";
                    buf += String.format("%1$.7f", location.getLatitude()) + "\t";
                    buf += location.getAltitude() + "\t";
                    buf += location.getAccuracy() + "\t";

                    buf += location.getBearing() + "\t";
                    buf += location.getSpeed() + "\t";
                    buf += location.getProvider() + "\t";  // GPS or FUSED
                    Bundle bu = location.getExtras();
                    if (bu != null) {
                        buf += bu.toString() + "\t";
                    } else {
                        buf += "noExtra\t";
                    }

                    buf += "\n";
                    outputWriter.write(buf);
                }

                outputWriter.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * To recover points in case a fix is generated before the service is dispatched to a LocationDevice
     */
    private void SaveToPointFile(LocationResult locationResult) {
        List<Location> locList = locationResult.getLocations();

        // An empty batch creates no file, so DispatchSavedPoints finds a point file only when at
        // least one fix was saved.
        if (locList.size() == 0) {
            // Nothing to save.
        } else {
            try {
                String filepath = GetPointFilePath();
                File file = new File(filepath);
                boolean fileExists = file.exists();
                FileOutputStream fileout = new FileOutputStream(filepath, true);
                OutputStreamWriter outputWriter = new OutputStreamWriter(fileout);

                String buf;
                if (!fileExists) {
                    // This header is exactly two lines, which matches LoadFromPointFile skipping
                    // its first two lines; the two must change together.
                    buf = "v1.0\nLongitude\tLatitude\tTime\tAltitude\tSpeed\tBearing\tHAccuracy\tVAccuracy\tSatellites\n";
                    outputWriter.write(buf);
                }

                for (Location location : locationResult.getLocations()) {
                    buf = new String();

                    // Locale.US keeps a decimal point that the Locale.US Scanner in
                    // LoadFromPointFile can parse. The other numbers use Java's locale-independent
                    // toString through concatenation.
                    buf += String.format(Locale.US, "%1$.7f", location.getLongitude()) + "\t";
                    buf += String.format(Locale.US, "%1$.7f", location.getLatitude()) + "\t";
                    buf += location.getTime() + "\t";
                    buf += location.getAltitude() + "\t";
                    buf += location.getSpeed() + "\t";
                    buf += location.getBearing() + "\t";
                    buf += location.getAccuracy() + "\t";
                    // These placeholder columns keep rows at nine fields, and the loader reads
                    // them and discards them.
                    buf += "0.0" + "\t";  // NOTE: Vertical accuracy is not recorded.
                    buf += "0" + "\n";

                    outputWriter.write(buf);
                }

                outputWriter.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * To recover points in case a fix is generated before the service is dispatched to a LocationDevice
     */
    private boolean LoadFromPointFile(LocationResult locationResult) {
        // Returns true whenever the file exists, even if it holds no rows or a row fails to parse.
        // Fixes are added to the list returned by locationResult.getLocations(), which is cleared
        // first.
        boolean retval = false;

        List<Location> locList = locationResult.getLocations();
        locList.clear();

        FileInputStream inputStream = null;
        try {
            String filepath = GetPointFilePath();

            File file = new File(filepath);
            if (file.exists()) {
                retval = true;

                inputStream = new FileInputStream(filepath);

                Location loc;
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                int lineCount = 0;
                while ((line = r.readLine()) != null) {
                    lineCount++;
                    if (lineCount > 2) {
                        // A malformed row throws, which ends the loop through the catch below; the
                        // rows already parsed stay in the list.
                        Scanner s = new Scanner(line).useLocale(Locale.US);

                        // The provider name "buffered_data" marks replayed fixes, so they can be
                        // told apart from live ones.
                        loc = new Location("buffered_data");

                        // Longitude Latitude Time Altitude Speed Bearing HAccuracy VAccuracy Satellites
                        loc.setLongitude(s.nextDouble());  // Longitude
                        loc.setLatitude(s.nextDouble());  // Latitude
                        loc.setTime(s.nextLong());  // Time
                        loc.setAltitude(s.nextDouble());  // Altitude
                        loc.setSpeed(s.nextFloat());  // Speed
                        loc.setBearing(s.nextFloat());  // Bearing
                        loc.setAccuracy(s.nextFloat());  // HAccuracy
                        s.nextDouble();  // VAccuracy
                        s.nextInt();  // Satellites

                        locList.add(loc);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // The stream is closed in finally so it is released whether parsing finished, threw
            // early or the file was missing.
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {}
        }

        return retval;
    }

    /**
     * To recover points in case a fix is generated before the service is dispatched to a LocationDevice
     */
    private boolean DispatchSavedPoints() {
        // The lock is released before the file is read. DispatchLocationResult checks sLocDev
        // again under the lock, and with saving off, points that find no device are dropped.
        synchronized (LocationService.class) {
            if (sLocDev == null)
                return false;
        }

        Vector<Location> locList = new Vector<Location>();
        LocationResult locationResult = LocationResult.create(locList);
        boolean retval = LoadFromPointFile(locationResult);
        if (retval) {
            // Replayed fixes may update mLastLocation, but with saving off they are never written
            // back to the file being consumed.
            DispatchLocationResult(locationResult, true, false);
        }

        // The file is deleted even when nothing could be loaded, so a damaged file is not retried
        // on every start.
        DeletePointFile();

        return retval;
    }

    /**
     * ConfigParam is a utility class that handle the configuration parameters of the LocationService.
     */
    private class ConfigParam {
        // GPS (PlayServices) basic configuration params.
        public long mMinTimeMillis = 0;
        /**
         * The distance is stored, compared and persisted, but GetLocationRequest sets the smallest
         * displacement to zero whatever this value is.
         */
        public float mMinDistanceMeters = 0;
        public int mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;

        // LocationService configuration params.
        public boolean mForeground = false;  // put process in foreground

        ConfigParam() {
        }

        /**
         * Copying field by field gives each caller its own instance, so changing the merged result
         * never alters mConfigParam or the defaults it came from.
         */
        ConfigParam(ConfigParam inO) {
            mMinTimeMillis = inO.mMinTimeMillis;
            mMinDistanceMeters = inO.mMinDistanceMeters;
            mPriority = inO.mPriority;

            mForeground = inO.mForeground;
        }

        /**
         * Compares only the fields that feed the LocationRequest, so onStartCommand re-requests
         * updates only when one of them differs.
         */
        public boolean PlayServEquals(ConfigParam other) {
            boolean retval = true;

            if (this == other)
                retval = true;
            else if (other == null)
                retval = false;
            else if (mMinTimeMillis != other.mMinTimeMillis ||
                    mMinDistanceMeters != other.mMinDistanceMeters ||
                    mPriority != other.mPriority) {
                retval = false;
            }

            return retval;
        }

        /**
         * Equal when all four fields match. The class check also rejects other types, so
         * onStartCommand writes preferences only on a real difference.
         */
        @Override
        public boolean equals(Object obj) {
            boolean retval = true;

            if (this == obj)
                retval = true;
            else if (obj == null || getClass() != obj.getClass())
                retval = false;
            else {
                ConfigParam other = (ConfigParam) obj;
                if (!PlayServEquals(other) || mForeground != other.mForeground) {
                    retval = false;
                }
            }

            return retval;
        }

        /**
         * Builds a new request from the current fields each time, so the result reflects the
         * values at the moment of the call.
         */
        public LocationRequest GetLocationRequest() {
            return LocationService.GetLocationRequest(mMinTimeMillis, mMinDistanceMeters, mPriority);
        }
    }  // END private class ConfigParam {}
}
