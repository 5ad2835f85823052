/*
 * Splash activity that runs the app's start sequence. It fades in a launch image, initialises
 * AppStarter once per process, and, unless the EULA is skipped or unchanged, waits for
 * EulaActivity to return OK. It then starts an update check. The update status is polled on the
 * main-thread Handler, which drives a waiting dialog; error paths show a Retry dialog that
 * restarts from StartApp. After an update it refreshes the configuration and handles the license,
 * then AppStarter's launch-done callback opens the activity named by "link::launch", falling back
 * to HomeActivity when that class cannot be found.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;

public class LaunchActivity extends Activity {
    /**
     * Static flag, so AppStarter.Init runs only once per process, even when this activity is
     * created again.
     */
    static boolean sAppStarterInited = false;
    
    // Debug
    Process _gdbProcess;
    
	/**
	 * Main-thread handler for the delayed EULA display and the update-status polling loop; it is
	 * created in onCreate and must exist before StartApp runs.
	 */
	private Handler mHandler;
    
	/**
	 * Fetched lazily through getUiController and cleared in onDestroy.
	 */
	UiController mUiController;
	/**
	 * Time when the update check started; used only to log the elapsed milliseconds on each poll.
	 */
	private long mUpdTime;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (!isTaskRoot()) {
            // Android launched another instance of the root activity into an existing task
            //  so just finish()ing this one.
            if ( getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
                // Finishes only when both the launcher category and the MAIN action match; any
                // other intent reaching a non-root instance carries on with normal setup.
                if (getIntent().getAction() != null && 
                                    getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                    this.finish();
                    return;
                }
            }
        }
        
		// A restored state in a process without a proper launch (mLauchedCorrectly false) skips
		// all setup. A fresh launch sets the flag, so later restores in the same process are
		// accepted.
		if ( null == savedInstanceState || GeoFlyerApp.getInstance().mLauchedCorrectly) {
			GeoFlyerApp.getInstance().mLauchedCorrectly = true;
			
			// Install the exception handler.
			MyUncaughtExceptionHandler.SetAsDefaultHandler(this);
			
			setContentView(R.layout.activity_launch);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			
			mHandler = new Handler();
			
			ImageView myView = (ImageView) findViewById(R.id.launchView);
			Animation viewAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			myView.startAnimation(viewAnim);
	
			// Must run before StartApp, which calls into AppStarter.
			InitApp();
			
			// Skip the EULA if it was already accepted.		
			if (AppConfig.GetBool("skipEula") || !GeoFlyerApp.getInstance().IsEulaVersionChanged()) {
				StartApp();
			}
			else {
				// Wait to show the dialog to not disturb the splash screen.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onShowEula();
					}
				}, 1500);
			}			
		}
	}


    @Override
	protected void onDestroy() {
    	// Only releases the cached controller reference.
    	mUiController = null;
		
		super.onDestroy();
	}
    
    
	/**
	 * Static so it can be called without an instance; after the first call the flag makes it a
	 * no-op.
	 */
	static void InitApp() {
		if (!sAppStarterInited) { 	
			AppStarter.Init("");
			sAppStarterInited = true;
		}
	}
	
	
	/**
	 * Entry point for the launch sequence and for every Retry button. It starts the update check
	 * with cached data when MapLauncher reports a resumable state. "gf::eNoError" schedules the
	 * first status poll after 300 ms; each known error code maps to a fixed English message in an
	 * alert, and unknown codes get a generic one.
	 */
	protected void StartApp() {
		String msg;
    	
    	// Clean all  cache directory.
    	CleanExportCacheDir();
    	
    	boolean useCache = MapLauncher.GetMapLauncher().ResumeAvailable();
		String result = AppStarter.StartCheckUpdate(useCache);
    	if (result.equals("gf::eNoError")) {
    		mUpdTime = System.currentTimeMillis();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onCheckUpdate();
				}
			}, 300);
    	}
    	else {
    		if      (result.equals("gf::eAuxResDirectoryNotFoundError")) {
    			msg = "Cannot find the aux resource directory";
    		}
    		else if (result.equals("gf::eInvalidConfigFile")) {
    			msg = "The mainEntry URL is not available";
    		}
    		else if (result.equals("gf::eCreateDirectoryErr")) {
    			msg = "Cannot create the directory for the main entry file";
    		}
    		else if (result.equals("gf::eErrorStateErr")) {
    			msg = "The updater is in an error state";
    		}
    		else {
    			msg = "Cannot start the app because of an error.";
    		}
    		String title = "App Starter Error";
    		
    		getUiController().AlertBox(title, msg);
    	}
    }

	
	@Override
	protected void onStart() {
        super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	
	@Override
	protected void onResume() {
        super.onResume();
    }

	
	/////////////////////////////////////////////////
	// EULA Stuff
	private void onShowEula() {
		// Request code 0 is what onActivityResult matches to route the EULA answer.
		Intent intent = new Intent(this, EulaActivity.class);
        startActivityForResult(intent, 0);
	}
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OK from the EULA starts the app and cancel closes the launcher; any other result code
		// leaves the activity waiting.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				StartApp();
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		}
	}

	
	@SuppressWarnings("unused")
	private void onSplashReady() {
		
	}
	
	
	/**
	 * Obtains the controller with argument 0L on first use and caches it for later calls.
	 */
	private UiController getUiController() {
		if (mUiController == null) {
		    mUiController = UiController.GetUiController(0L);
		}
		
		return mUiController;
	}
     
    
    /**
     * Polling state machine. eChecking and eUpdating reschedule it every 50 ms. eNeedUpdate runs
     * DoUpdate and re-reads the status at once. eUpdated hands off to OnUpdateDone.
     * eCannotCheckUpdate continues the launch without updating. eError shows a Retry dialog. Any
     * other status ends polling with no action.
     */
    private void onCheckUpdate() {
        String status = AppStarter.GetUpdateStatus();
        Log.i("onCheckUpdate", "status=" + status + " - ms from start: " + (System.currentTimeMillis() - mUpdTime));
       
        
        // Shows the dialog once while checking; later polls find it visible and skip this.
        if (!getUiController().IsWaitingDialogVisible() && status.equals("eChecking")) {
        	String msg = LanguageMgr.GetText("downloading_files_key", "app_gui_lan", "Downloading Configuration Files...");
        	getUiController().ShowWaitingDialog(msg, true, false, false);
	   	}
   

    	if (status.equals("eChecking") || status.equals("eUpdating")) {
    		// Still busy: poll the status again shortly.
    		mHandler.postDelayed(new Runnable() {
 				@Override
 				public void run() {
 					onCheckUpdate();
 				}
 			}, 50);
    	}
    	else if (status.equals("eNeedUpdate")) {
    		String msg = LanguageMgr.GetText("updating_key", "app_gui_lan", "Updating...");
    		// Reuses an open waiting dialog, otherwise opens one, so a single dialog covers both
    		// checking and updating.
    		if (getUiController().IsWaitingDialogVisible()) {
    			getUiController().UpdateWaitingDlog(msg, false);
    		}
        	else {
        		getUiController().ShowWaitingDialog(msg, true, false, false);
        	}
    		
    		// DoUpdate is called synchronously, and the next status is read by direct recursion,
    		// not through the Handler delay.
    		AppStarter.DoUpdate();
			onCheckUpdate();
    	}
    	else if (status.equals("eUpdated")) {
    		getUiController().DismissWaitingDialog();
			// Runs OnUpdateDone on a later message-loop pass instead of inside this poll.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OnUpdateDone();
				}
			});
    	}
    	else if (status.equals("eCannotCheckUpdate")) {
    		Log.i("onCheckUpdate", "status = eCannotCheckUpdate ");
    		String err = AppStarter.GetLastError();
    		Log.i("onCheckUpdate", "last error = " + err);
    		getUiController().DismissWaitingDialog();
    		// A failed check does not block startup: the launch continues without an update.
    		OnLaunchActivityDone();
    	}
    	else if (status.equals("eError")) {
    		getUiController().DismissWaitingDialog();
			Log.i("onCheckUpdate", "status = eError ");
			String err = AppStarter.GetLastError();
			Log.i("onCheckUpdate", "last error = " + err);
    		String errorText = "Error:\n" + err;
    		
    		String msg;
    		// Only gf::eNetworkErr selects the no-connection key; every other error uses the
    		// network-error key, though both fall back to the same English text.
    		if(err.equals("gf::eNetworkErr")){
    			msg = LanguageMgr.GetText("first_exec_no_connection_key", "app_gui_lan", "Connection Error.");
    		}
    		else{
    			msg = LanguageMgr.GetText("first_exec_network_error_key", "app_gui_lan", "Connection Error.");
    		}
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		// Not cancelable, so Retry, which restarts StartApp, is the only button.
    		builder.setCancelable(false);
        	builder.setTitle(LanguageMgr.GetText("start_error_key", "app_gui_lan", "Start Error"));
        	builder.setMessage(msg);
        	builder.setInverseBackgroundForced(true);
        	builder.setPositiveButton(LanguageMgr.GetText("retry_btn_key", "app_gui_lan", "Retry"), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        			StartApp();
        		}
        	});
        	
        	AlertDialog alert;
        	alert = builder.create();
        	alert.show();
    	}
    }
    
    
    /**
     * Runs after a successful update. A null custom app counts as success. If UpdateConfiguration
     * fails, a non-cancelable Retry dialog restarts from StartApp. Otherwise HandleLicense
     * receives OnLaunchActivityDone as its continuation, and ContinueCallback is called right away
     * when HandleLicense returns true.
     */
    private void OnUpdateDone() {
        final BaseApp customApp = GeoFlyerApp.GetCustomApp();
        if (customApp != null && !customApp.UpdateConfiguration()) {
        	assert(false);
        	String msg = LanguageMgr.GetText("update_resource_failure_txt", "sititracks_lan",
        			"An error occurred during resource data update because of a configuration error");
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setCancelable(false);
	        builder.setTitle(LanguageMgr.GetText("start_error_key", "app_gui_lan", "Start Error"));
	        builder.setMessage(msg);
	        builder.setInverseBackgroundForced(true);
	        builder.setPositiveButton(LanguageMgr.GetText("retry_btn_key", "app_gui_lan", "Retry"), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	        		dialog.dismiss();
	        		StartApp();
	        	}
	        });
	        
	        AlertDialog alert;
	        alert = builder.create();
	        alert.show();
        }
        else {
        	if (LicenseMgr.GetLicenseMgr().HandleLicense(false, new Runnable() {
        		@Override
				public void run() {
        			OnLaunchActivityDone();
        		}
        	})) {
        		LicenseMgr.GetLicenseMgr().ContinueCallback();
        	}
        }
    }
    
    
    private void OnLaunchActivityDone() {
        // Navigation is deferred to the callback handed to AppStarter.
        AppStarter.OnLaunchActivityDone(new Runnable() {
        	@Override
			public void run() {
	            GoNextActivity();
	    	}
        });
    }
    
    
    private void GoNextActivity() {
        // The config value must be a fully qualified class name. Both branches finish this
        // activity after starting the next one, so the launcher leaves the back stack.
        String nextActStr = AppConfig.GetString("link::launch");
        try {
            Class<?> kls = Class.forName(nextActStr);
            
            Intent intent = new Intent(this, kls);
            startActivity(intent);
            
            finish();
            
        } catch (ClassNotFoundException e) {
            Log.i("OnLaunchActivityDone", "unable to find class " + nextActStr);
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }
    
    
    /**
     * Returns false when no export cache directory is reported or any deletion fails; the
     * directory itself is kept because inDeletePath is false.
     */
    private boolean CleanExportCacheDir() {
    	File cachePath = GeoFlyerApp.getInstance().GetCacheExportVectDirectory();
    	if (cachePath != null) {
			return CleanDirectory(cachePath, false);
    	}
    	
    	return false;
    }
    
    
    /**
     * Depth-first delete that stops at the first failed deletion and returns false; a missing path
     * also returns false. The top path is removed only when inDeletePath is true. Example: cache
     * holding a.bin and sub/b.bin, with false, deletes a.bin, b.bin and sub but keeps cache.
     */
    private boolean CleanDirectory(File path, boolean inDeletePath) {
   	 	if (path.exists()) {
   	 		File[] files = path.listFiles();
   	 		for (int i=0; i<files.length; i++) {
   	 			if (files[i].isDirectory()) {
   	 				if ( !CleanDirectory(files[i], true))
   	 					return false;
   	 			}
   	 			else {
   	 				if (!files[i].delete())
   	 					return false;
   	 			}
   	 		}
   	 		
   	 		return (!inDeletePath || path.delete());
   		}
   	 	
   	 	return false;
	 }
    
    
    // Only resets the debug server process handle.
    private void startGdbServer() {
        _gdbProcess = null;
    }
    
}
