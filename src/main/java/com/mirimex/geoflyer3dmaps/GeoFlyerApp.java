/*
 * Holds process-wide state and helpers for the app. A static block loads the native libraries.
 * onCreate then stores the singleton, sets up the handler, crash handler, lifecycle callbacks,
 * language, path macros and the custom app object, in that order. Static helpers reach the
 * instance through getInstance and answer questions about the display, storage folders, version,
 * EULA state and network. The nested lifecycle callbacks keep the current activity and a
 * started-activity count. When that count crosses zero they fire the foreground/background
 * notifiers that AddListener and RemoveListener manage.
 */
package com.mirimex.geoflyer3dmaps;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

public class GeoFlyerApp extends Application {
	
	//load native libraries
	static {
        // gnustl_shared is loaded before the other two. For each of the other two, a failed
        // release load falls back to its "_dbg" variant. If gnustl_shared or a fallback fails, the
        // outer catch only logs, and any library after the failing one is not loaded.
        try {
    		System.loadLibrary("gnustl_shared");
        	try {
        		System.loadLibrary("GeoVistaLib");
        	} catch (Throwable t) {
        		System.loadLibrary("GeoVistaLib_dbg");
        	}
        	try {
        		System.loadLibrary("GeoFlyer3DMaps_Native");
        	} catch (Throwable t) {
        		System.loadLibrary("GeoFlyer3DMaps_Native_dbg");
        	}
        } catch (Throwable t) {
    		Log.e("load library error", t.toString());
    		Log.e("load library error", t.getMessage());
        }
	}
	
	/**
	 * Read once, when the class is initialised, from the platform Build fields.
	 */
	public static final String sManufacturer = Build.MANUFACTURER;
	public static final String sModel = Build.MODEL;
	public static final String sProduct = Build.PRODUCT;
	
	
	/**
	 * Assigned in onCreate, so getInstance and every static helper that uses it return or
	 * dereference null before then.
	 */
	private static GeoFlyerApp ThisApp = null;
	
	/**
	 * Its constructor is private, so only code inside GeoFlyerApp can create one. A method that
	 * takes a Friend can therefore only be given an instance made here, as in onCreate.
	 */
	public static final class Friend {
		private Friend() {}
	}

	/**
	 * Read in onActivityCreated. While it is false, an activity restored from saved state is
	 * finished and the task is restarted from LaunchActivity.
	 */
	public boolean mLauchedCorrectly = false;

	/**
	 * Null until the last step of onCreate. Init and the foreground/background hooks skip it while
	 * it is null.
	 */
	private BaseApp mCustomApp = null;
	
	public static BaseApp GetCustomApp() {
		return getInstance().mCustomApp;
	}

	@Override
	public void onCreate() {
		
        // Created first so the notifiers exist before any lifecycle callback or AddListener call
        // can reach them.
        mAppInBackgroundNotifier = new MyObservable();
        mAppDidBecomeActiveNotifier = new MyObservable();

		super.onCreate();
		mHandler = new Handler();
		// Set before the crash handler and the other helpers below run, since many of them go
		// through getInstance.
		ThisApp = this;
		
		MyUncaughtExceptionHandler.SetAsDefaultHandler();
		
		DeviceStatus.GetFreeSpaceSD();
		DeviceStatus.GetFreeSpaceInternalMemory();
		
		registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());
		
		// do init from JNI region
		C_InitJni();

		// GetBuildTimestamp already fills sBuildTimestamp itself; the assignment stores the same
		// value.
		sBuildTimestamp = GetBuildTimestamp();

        // The system locale's three-letter code picks the UI language. Spanish reports "spa" and
        // is renamed "esp" to match the list; any code outside the list, for example "por",
        // becomes "eng".
        String langId = Resources.getSystem().getConfiguration().locale.getISO3Language();
        if (langId.equals("spa"))
            langId = "esp";
        String[] lang = {
                "eng", "ita", "deu", "esp", "fra"
        };
        if (!Arrays.asList(lang).contains(langId))
            langId = "eng";
        LanguageMgr.SetCurrentLanguage(langId);
        
        String appid = getPackageName();
        AppStarter.SetAppId(appid);

        // The download and document folder paths are registered as macros with a trailing slash.
        AppStarter.SetAppMacro("$DOWNLOADS$", GetDownloadsDirectory());
        AppStarter.SetAppMacro("$DOCUMENTS$", GetDocumentsDirectory());
        
        GetOsInfo();
        GetDeviceInfo();
		
		// Runs last, so the custom app is built after the language, app id and macros are set.
		mCustomApp = BaseApp.CreateCustomApp(new Friend());
	}
	
	public static boolean IsStartOfflineEnabled()
	{
		return C_IsStartOfflineEnabled();
	}
	
	/**
	 * Forwards the launch arguments to the custom app; does nothing if it was not created.
	 */
	public void Init(String inLauchArguments)
	{
		if (mCustomApp != null)
			mCustomApp.Init(inLauchArguments);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize ();
	}
	
	/**
	 * Prints the stack trace and ends the process with exit status 1.
	 */
	public void handleUncaughtException (Thread thread, Throwable e) {
		e.printStackTrace();
		System.exit(1); // kill off the crashed app
	}
	
	/**
	 * Returns a device dependent ID
	 * @return the Android ID, or the hardware serial if none is available
	 */
	public static String getDeviceId_2() {
		// Uses the secure ANDROID_ID setting and falls back to Build.SERIAL when that is null or
		// empty.
		String outString = Settings.Secure.getString(GeoFlyerApp.getInstance().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (outString == null || outString.length() == 0)
				outString = Build.SERIAL;
		return outString;
	}

	// Check for Android ADB Enabled or Disabled
	public boolean IsUsbDebuggingEnabled() {
		// Reads the setting through the current activity's content resolver, so it answers false
		// whenever no activity is resumed. From API 17 it reads Settings.Global, and before that
		// Settings.Secure.
		int adb = 0;
		Activity a = getCurrentActivity();
		if (a != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				adb = Settings.Global.getInt(a.getContentResolver(), 
						Settings.Global.ADB_ENABLED, 0);
			}
			else {
				adb = Settings.Secure.getInt(a.getContentResolver(), 
						Settings.Secure.ADB_ENABLED, 0);
			}
		}
		return (adb != 0);
	}

    public GeoFlyerApp() {
    }

    public static GeoFlyerApp getInstance() {
    	return ThisApp;
    }

	public static boolean IsOrientationPortrait() {
        return getInstance().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean IsOrientationLandscape() {
        return getInstance().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Combines the configuration orientation with the display rotation. For example, a portrait
	 * configuration at ROTATION_180 gives REVERSE_PORTRAIT. A landscape configuration at
	 * ROTATION_270 gives REVERSE_LANDSCAPE.
	 */
	public static int GetScreenOrientation() {
		int theRot = GetDisplayRotation();
		int outOrient;
		if(GeoFlyerApp.IsOrientationPortrait())
		{
			if (theRot == Surface.ROTATION_0 || theRot == Surface.ROTATION_270)
				outOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else
				outOrient = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
		else
		{
			if (theRot == Surface.ROTATION_0 || theRot == Surface.ROTATION_90)
				outOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			else
				outOrient = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}
		return outOrient;
	}

	public static int GetDisplayRotation() {
		Display display = ((WindowManager) getInstance().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		return display.getRotation();
	}

	/**
	 * When inIncludeOrient is false in landscape, the axes are swapped so the size is always given
	 * in portrait terms; for example, 1920x1080 becomes 1080x1920.
	 */
	public static Point GetDisplaySize(boolean inIncludeOrient) {
		Display display = ((WindowManager) getInstance().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		if (!inIncludeOrient && IsOrientationLandscape())
			screenSize = new Point(screenSize.y, screenSize.x);
		return screenSize;
	}
	
    /**
     * Keeps the first two letters of the stored three-letter code, so "eng" gives "en", "deu"
     * gives "de" and "esp" gives "es". A null code gives "en".
     */
    public static String GetCurrentLanguage() {
    	String lang = LanguageMgr.GetCurrentLanguage();
    	if (lang != null)
    		lang = lang.substring(0, 2);
    	else
    		lang = "en";
    	return lang;
    }

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Posts to mHandler, which onCreate creates on the thread that runs it, so the runnable is
	 * queued there rather than run at once.
	 */
	public void runOnUiThread(Runnable inRunnable) {
		mHandler.post(inRunnable);
	}
	
	/**
	 * Cached after the first call; it is the absolute path of the app's internal files directory.
	 */
	public String GetLocalDirectory() {
		if (mLocalDir == null) {
			mLocalDir = GetAppDataDir();
		}
		return mLocalDir;
	}
	
	private String mLocalDir = null;
	private String mBackupDir = null;
	private String mTmpDataDir = null;
	private String mNoBackupDir = null;
	private String mExternalDir = null;

	/**
	 * Creates the sub-folder under the app cache directory if it is missing and returns null when
	 * that creation fails.
	 */
	public File GetCacheDirectory(String folderName) {
		File f = new File(getCacheDir(), folderName);
		boolean success = true;
		if (!f.exists()) {
			success = f.mkdirs();
		}

		if (!success)
			f = null;
		
		return f;
	}
	
	public File GetCacheExportVectDirectory() {
		return GetCacheDirectory("exported_vect");
	}
	
    /**
     * The FileProvider authority is read from a string resource. FileProvider throws
     * IllegalArgumentException for a file outside the paths configured for that provider.
     */
    public Uri GetContentUri(File inFile) {
        String authority = (String) this.getResources().getText(R.string.app_fileprovider);
        return FileProvider.getUriForFile(GeoFlyerApp.this,
                authority, inFile);
    }

	/**
	 * Prefers a folder named by GetAppDirName at the root of external storage. If it cannot be
	 * created, the internal "backup" folder is used instead; either result is cached.
	 */
	public String GetExternalDirectory() {
		if (mExternalDir == null) {
			boolean success = true;
			String folder_main = GetAppDirName();
			File f = new File(Environment.getExternalStorageDirectory(), folder_main);
			if (!f.exists()) {
				success = f.mkdirs();
			}
			if (!success)
				mExternalDir = GetAppDataDirectory(true);
			else
				mExternalDir = f.getAbsolutePath();
		}
		return mExternalDir;
	}	
	
	/**
	 * The first call creates both "backup" and "nobackup" under the local directory and caches
	 * both paths together. Later calls only pick one of the two.
	 */
	public String GetAppDataDirectory(boolean inBackupDir) {
		if (mBackupDir == null || mNoBackupDir == null) {
			String localDir = GetLocalDirectory();
			File bckDir = new File(localDir, "backup/");
			File nobckDir = new File(localDir, "nobackup/");
			bckDir.mkdir();
			nobckDir.mkdir();
			mBackupDir = bckDir.getAbsolutePath();
			mNoBackupDir = nobckDir.getAbsolutePath();
		}
		return (inBackupDir ? mBackupDir : mNoBackupDir);
	}

	/**
	 * Creates "temp" under the local directory on first use and caches its path.
	 */
	public String GetAppTempDataDirectory() {
		if (mTmpDataDir == null) {
			String localDir = GetLocalDirectory();
			File tmpDir = new File(localDir, "temp/");
			tmpDir.mkdir();
			mTmpDataDir = tmpDir.getAbsolutePath();
		}
		return mTmpDataDir;
	}
	
	/**
	 * If the display lookup throws, the untouched DisplayMetrics value is returned.
	 */
	public static int GetDpiDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		try {
			WindowManager theWinMgr = (WindowManager)ThisApp.getSystemService(Context.WINDOW_SERVICE);
			theWinMgr.getDefaultDisplay().getMetrics(metrics);
		} catch (Throwable t) {}
		return metrics.densityDpi;
	}

	/**
	 * Scales by density relative to 160 dpi and rounds. For example, 10 dp at 480 dpi gives
	 * 10*480/160 = 30 px, and 3 dp at 200 dpi gives 3.75, rounded to 4.
	 */
	public static int Dp2Pixels(int inDp) {
		double out;
		double res = GetDpiDensity();
		out = inDp * res / 160.;
		return (int)Math.round(out);
	}

	public int GetDoubleTapDist() {
		ViewConfiguration conf = ViewConfiguration.get(this);
		return conf.getScaledDoubleTapSlop();
	}

	public int GetSingleTapDist() {
		ViewConfiguration conf = ViewConfiguration.get(this);
		return conf.getScaledTouchSlop();
	}

	/**
	 * Empty until GetBuildTimestamp succeeds once; an empty value makes the next call try again.
	 */
	private static String sBuildTimestamp = "";

	/**
	 * Returns the timestamp of when this .apk was built, in UTC.
	 * @return The timestamp (as a String in format "yyyy-MM-dd HH:mm:ss" followed by "Z")
	 */
	public String GetBuildTimestamp() {
		// A non-empty cache is returned as is. Otherwise BuildConfig.buildTime is formatted in UTC
		// with a trailing "Z". If that throws, the result stays empty.
		String outBuild;
		if (sBuildTimestamp.length() > 0)
			outBuild = sBuildTimestamp;
		else {
			try {
				Date buildDate = BuildConfig.buildTime;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				sBuildTimestamp = sdf.format(buildDate) + "Z";
				Log.i("MyProgram", "This .apk was built on " + sBuildTimestamp);
			} catch (Exception e) {}
			outBuild = sBuildTimestamp;
		}
		return outBuild;
	}
	
	/**
	 * Returns the package's versionName, or "" after showing a toast when the package lookup
	 * fails.
	 */
	public String GetVersionAsString() {
		String outVersion = "";
		String packageName = this.getPackageName();
		try {
			PackageManager packManager = getPackageManager();
			PackageInfo pi = packManager.getPackageInfo(packageName, 0);
			outVersion =  pi.versionName;
			String app_name = (String)this.getResources().getText(R.string.app_label);
			Log.d("", app_name);
		} catch (NameNotFoundException e) {
			Toast toast = Toast.makeText(this, "Error in retrieving Package info.", Toast.LENGTH_SHORT);  
			toast.show();
			e.printStackTrace();
		}
		return outVersion;
	}
	
	/**
	 * Falls back to "GeoFlyer3DMaps" when the resource string is empty.
	 */
	public static String GetAppName() {
		String outString = GeoFlyerApp.getInstance().getResources().getString(R.string.app_name);
		if (outString == null || outString.length() == 0)
			outString = "GeoFlyer3DMaps";
		return outString;
	}

	public static String GetAppDirName()
	{
		String outString = GeoFlyerApp.getInstance().getResources().getString(R.string.app_dir);
		if (outString == null || outString.length() == 0)
			outString = "GeoFlyer3DMaps";
		return outString;
	}

	public static String GetAppVersion() {
		return getInstance().GetVersionAsString();
	}
	
	/**
	 * Gives "Android", the release string, then the SDK level in parentheses.
	 */
	public static String GetOsInfo() {
		String outString = "Android " + Build.VERSION.RELEASE + 
							" (" + Build.VERSION.SDK_INT + ")";
		if (outString == null || outString.length() == 0)
			outString = "";
		return outString;
	}
	
	public static String GetDeviceInfo() {
		String outString = Build.MANUFACTURER + " - " +
                            Build.MODEL;
		if (outString == null || outString.length() == 0)
			outString = "";
		return outString;
	}
    public static String GetSystemLanguage() {
        return Resources.getSystem().getConfiguration().locale.getISO3Language();
	}
	
	public static String GetAppDataDir() {
		File theDir = GeoFlyerApp.getInstance().getFilesDir();
		return theDir.getAbsolutePath();
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static File GetSdAppDataDirectoryRef() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;
        File[] dirList = GeoFlyerApp.getInstance().getExternalFilesDirs(null);
        for (File f : dirList) {
            if (!Environment.isExternalStorageEmulated(f)) {
                String state = Environment.getExternalStorageState(f);
                boolean available = state.equals(Environment.MEDIA_MOUNTED);
                if (available)
                    return f;
            }
        }
        return null;
    }

    /**
     * The app counts as installed on SD only from KitKat, when DeviceStatus reports an SD card,
     * and when its APK source path does not start with "/data/app". A failed lookup leaves the
     * answer false.
     */
    public static boolean IsAppOnSd() {
        boolean isOnSd = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DeviceStatus.IsSdAvailable()) {
            PackageManager m = GeoFlyerApp.getInstance().getPackageManager();
            String s = GeoFlyerApp.getInstance().getPackageName();
            try {
                PackageInfo p = m.getPackageInfo(s, 0);
                isOnSd = !p.applicationInfo.sourceDir.startsWith("/data/app");
            } catch (Exception e) {
                Log.e("GeoFlyerApp", "Unable to get package info");
            }
        }
        return isOnSd;
    }

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static String GetSdAppDirectory() {
		String outDir = "";
		int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= Build.VERSION_CODES.KITKAT && DeviceStatus.IsSdAvailable()) {
			if (apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
				File[] dirList = GeoFlyerApp.getInstance().getExternalFilesDirs(null);
				for (File f : dirList) {
					if (f != null && !Environment.isExternalStorageEmulated(f)) {
						outDir = f.getAbsolutePath();
						break;
					}
				}
			}
			else
				if (!Environment.isExternalStorageEmulated())
					outDir = GeoFlyerApp.getInstance().getExternalFilesDir(null).getAbsolutePath();
		}
		return outDir;
	}

	/**
	 * A stored value of 0 means no EULA version was ever saved, so the answer is true. Otherwise
	 * the manifest meta-data "eula_version" is compared with it: stored 2 and manifest 3 gives
	 * true, while manifest 2 gives false. A failed package lookup leaves the answer true.
	 */
	public boolean IsEulaVersionChanged() {
	    final String EULA_PREFIX = "eula_version";

		boolean changed = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int prevEulaVers = prefs.getInt(EULA_PREFIX, 0);
    	if(prevEulaVers > 0)
    	{
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
                int eulaVers = ai.metaData.getInt("eula_version");
                changed = (eulaVers > prevEulaVers);
            } catch (NameNotFoundException e) {
                String s = "Error in retrieving Package info.";
                Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
                toast.show();
                e.printStackTrace();
            }
    	}
    	else
    	{
    		changed = true;
    	}
		return changed;
	}
	
	/**
	 * Stores the manifest's EULA version with a synchronous commit. After this,
	 * IsEulaVersionChanged returns false until the manifest value rises above the stored one.
	 */
	public void UpdateEulaVersion() {
	    final String EULA_PREFIX = "eula_version";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            int eulaVers = ai.metaData.getInt("eula_version");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(EULA_PREFIX, eulaVers);
            editor.commit();
        } catch (NameNotFoundException e) {
            String s = "Error in retrieving Package info.";
            Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
            toast.show();
            e.printStackTrace();
        }
	}
	
    /**
     * Observable.notifyObservers does nothing unless setChanged was called first, and it clears
     * that flag. That is why MyObservable exposes setChanged and why each notification needs both
     * calls in this order.
     */
    public void appWillEnterForeground() {
    	Log.d("", "appWillEnterForeground");
    	mAppDidBecomeActiveNotifier.setChanged();
    	mAppDidBecomeActiveNotifier.notifyObservers();
    	
    	if (mCustomApp != null)
    		mCustomApp.AppWillEnterForeground();
    }

    public void appWillEnterBackground() {
    	Log.d("", "appWillEnterBackground");
    	mAppInBackgroundNotifier.setChanged();
    	mAppInBackgroundNotifier.notifyObservers();

    	if (mCustomApp != null)
    		mCustomApp.AppWillEnterBackground();
    }
    
    /**
     * Registered in onCreate. These callbacks keep mCurrentActivity and mActivityCount up to date
     * and drive the foreground/background notifications.
     */
    private static final class MyActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {
    	
    	@Override
    	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    		Log.d("", "onActivityCreated: " + activity.getLocalClassName());
            // A non-null savedInstanceState means the system recreated the activity. If
            // LaunchActivity never set mLauchedCorrectly in this process, the activity is
            // finished. When it was the task root, LaunchActivity is started in a cleared new
            // task.
            if (savedInstanceState != null && !getInstance().mLauchedCorrectly) {
                Log.e("", "onActivityCreated: Application not correctly launched (passing through the LaunchActivity).");
                activity.finish();
                if (activity.isTaskRoot()) {
                    Log.e("", "onActivityCreated: Restart from LaunchActivity");
                    Intent reLaunchMain = new Intent(activity, LaunchActivity.class);
                    reLaunchMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(reLaunchMain);
                }
            }
    	}

    	@Override
    	public void onActivityDestroyed(Activity activity) {
    		Log.e("", "onActivityDestroyed: " + activity.getLocalClassName());
    		clearReferences(activity);
    	}

    	@Override
    	public void onActivityPaused(Activity activity) {
    		Log.d("", "onActivityPaused: " + activity.getLocalClassName());
    	}

    	/**
    	 * Records the resumed activity as current. If it is the target set by setTargetActivity,
    	 * the pending runnable runs once and the target is cleared. If another activity resumes
    	 * while a target is pending, that activity is finished, so the activities above the target
    	 * close one at a time until the target resumes.
    	 */
    	@Override
    	public void onActivityResumed(Activity activity) {
    		Log.d("", "onActivityResumed: " + activity.getLocalClassName());
    		GeoFlyerApp.getInstance().mCurrentActivity = activity;
    		if (GeoFlyerApp.getInstance().mTargetActivity == activity) {
    			if (GeoFlyerApp.getInstance().mTargetRunnable != null) {
                    GeoFlyerApp.getInstance().mTargetRunnable.run();
                    GeoFlyerApp.getInstance().mTargetRunnable = null;
                }
    	    	GeoFlyerApp.getInstance().mTargetActivity = null;
    		} else {
    			if (GeoFlyerApp.getInstance().mTargetActivity != null)
                    GeoFlyerApp.getInstance().mCurrentActivity.finish();
    		}
    	}

    	@Override
    	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    		Log.d("", "onActivitySaveInstanceState: " + activity.getLocalClassName());
    	}

    	/**
    	 * Foreground is signalled only on the 0 to 1 step. When activity A opens B, B starts
    	 * (count 2) before A stops (count 1), so no background event fires during the switch.
    	 */
    	@Override
    	public void onActivityStarted(Activity activity) {
            if (ThisApp.mActivityCount == 0)
                ThisApp.appWillEnterForeground();
            ++ThisApp.mActivityCount;
    		Log.d("", "onActivityStarted: " + activity.getLocalClassName() +
                    " - count: " + ThisApp.mActivityCount);
    	}
		
    	@Override
    	public void onActivityStopped(Activity activity) {
            // Background is signalled only when the count drops back to zero.
            --ThisApp.mActivityCount;
    		Log.d("", "onActivityStopped: " + activity.getLocalClassName() +
                    " - count: " + ThisApp.mActivityCount);
            if (ThisApp.mActivityCount == 0)
                ThisApp.appWillEnterBackground();
    	}

    	/**
    	 * The reference is cleared only when the destroyed activity is still the current one, so
    	 * destroying an older activity does not drop a newer one.
    	 */
    	private static void clearReferences(Activity activity) {
    		Activity currActivity = getInstance().getCurrentActivity();
    		if (currActivity != null && currActivity.equals(activity))
    			getInstance().mCurrentActivity = null;
    	}
    }
    
    private Activity mCurrentActivity = null;
    private Activity mTargetActivity = null;
    private Runnable mTargetRunnable = null;

	public Activity getCurrentActivity(){
		return mCurrentActivity;
	}
    
	/**
	 * Pairs a target activity with a runnable that onActivityResumed runs when that activity next
	 * resumes.
	 */
	public void setTargetActivity(Activity inTarget, Runnable inTargetRunnable) {
		mTargetActivity = inTarget;
        mTargetRunnable = inTargetRunnable;
	}

	public Activity getTargetActivity() {
		return mTargetActivity;
	}
	
    /**
     * Shared by the lifecycle callbacks and by IncrementActivityCount/DecrementActivityCount,
     * which move the zero points where the foreground and background events fire.
     */
    private int mActivityCount = 0;

	/**
	 * If the public Documents lookup throws, a "Documents" folder under the external storage root
	 * is used and created if missing. In both cases a trailing slash is ensured, so
	 * ".../Documents" becomes ".../Documents/".
	 */
	public static String GetDocumentsDirectory() {
		File theDir;
		try {
			theDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		} catch (Throwable t) {
			// fall back to a "Documents" folder in the external storage root
			theDir = new File(Environment.getExternalStorageDirectory(), "Documents");
			if (!theDir.exists())
				theDir.mkdir();
		}
		String outPath = theDir.getAbsolutePath();
		if (outPath.charAt(outPath.length() - 1) != '/')
			outPath = outPath + "/";
		return outPath;
	}

	public static String GetDownloadsDirectory() {
		File theDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		String outPath = theDir.getAbsolutePath();
		if (outPath.charAt(outPath.length() - 1) != '/')
			outPath = outPath + "/";
		return outPath;
	}

	// names of the lifecycle events listeners can register for
    public static final String kAppHasGoneInBackground = "AppHasGoneInBackground";
    public static final String kAppDidBecomeActive = "AppDidBecomeActive";

    private MyObservable mAppInBackgroundNotifier;
    private MyObservable mAppDidBecomeActiveNotifier;

    // class necessary in order to obtain the setChanged method
    public class MyObservable extends Observable {
    	
    	@Override
    	public void setChanged() {
    		super.setChanged();
    	}
    };
    
    /**
     * On each notification, the stored no-argument method is called on the listener by reflection.
     * An exception thrown by that method is rethrown as a RuntimeException with the same cause.
     * Other reflection failures are only logged.
     */
    public class ListenerObject implements Observer {

    	public Object mListener;
    	public String mEventName;
    	public Method mMethod;

		@Override
		public void update(Observable inBroadcaster, Object inData) {
			try {
				mMethod.invoke(mListener);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			} catch (Exception e) {
				Log.e("ListenerActivity", "Method not found");
			}
		}
    };
    
    /**
     * Clears FLAG_NOT_TOUCHABLE on the calling thread. DisableUserInteraction instead posts its
     * change to the activity's UI thread. Both do nothing when no activity is current.
     */
    public static void EnableUserInteraction() {
    	final Activity currActivity = GeoFlyerApp.getInstance().getCurrentActivity();
		if (currActivity != null) {
			currActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
    }
    
    public static void DisableUserInteraction() {
    	final Activity currActivity = GeoFlyerApp.getInstance().getCurrentActivity();
		if (currActivity != null) {
			currActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				}
			});
		}
    }
    
    /**
     * Returns null for an event name other than the two constants, or when getMethod finds no
     * public no-argument method with that name. The returned object is the handle RemoveListener
     * needs.
     */
    public ListenerObject AddListener(Object inListener, String inEventName, String inMethodName) {
    	Observable b;
    	if (kAppHasGoneInBackground.equals(inEventName))
    		b = mAppInBackgroundNotifier;
    	else if (kAppDidBecomeActive.equals(inEventName))
    		b = mAppDidBecomeActiveNotifier;
    	else
    		return null;
    	ListenerObject listn;
    	try {
    		listn = new ListenerObject();
    		listn.mListener = inListener;
    		listn.mEventName = inEventName;
    		listn.mMethod = inListener.getClass().getMethod(inMethodName);
    		b.addObserver(listn);
    	} catch (Exception e) {
    		listn = null;
    	}
    	return listn;
    }

    /**
     * The event name stored in the handle chooses the notifier. The call returns false for null or
     * an unknown event, and true after deleting from the matching notifier.
     */
    public boolean RemoveListener(ListenerObject inListenerObj) {
    	boolean outRes = false;
    	if (inListenerObj != null) {
    		String inEventName = inListenerObj.mEventName;
    		Observable b;
    		if (kAppHasGoneInBackground.equals(inEventName))
    			b = mAppInBackgroundNotifier;
    		else if (kAppDidBecomeActive.equals(inEventName))
    			b = mAppDidBecomeActiveNotifier;
    		else
    			return false;
    		b.deleteObserver(inListenerObj);
    		outRes = true;
    	}
    	return outRes;
    }
    
    /**
     * Raising the count without a matching start keeps the app counted as in the foreground until
     * DecrementActivityCount balances it.
     */
    public void IncrementActivityCount() {
    	++mActivityCount;
    }

    public void DecrementActivityCount() {
    	--mActivityCount;
    }
    
	/**
	 * finishAffinity closes the current activity and those below it in its task that share its
	 * affinity. With no current activity, the process exits with status 0.
	 */
	public static void ExitApp() {
        if (ThisApp.mCurrentActivity != null)
            ThisApp.mCurrentActivity.finishAffinity();
        else
            System.exit(0);
	}

    /**
     * Any active network, connected or not, counts as reachable; no active network gives false.
     */
    public static boolean IsNetworkReachable()
    {
        ConnectivityManager connectMgr = (ConnectivityManager) getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeInfo = connectMgr.getActiveNetworkInfo();
        if(activeInfo != null)
        	return true;
        else
            return false;
    }
    
    // -------------------------------------------------------------------------------------------
    // define here all the C_xxxx native functions
    private native boolean C_InitJni();
    private static native boolean C_IsStartOfflineEnabled();
	// end -------------------------------------------------------------------------------------

	private Process _gdbProcess = null;
	/**
	 * Created in onCreate and shared by getHandler and runOnUiThread.
	 */
	private Handler mHandler;
	
	private void startGdbServer() {
		_gdbProcess = null;
	}
}
