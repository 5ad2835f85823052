package com.mirimex.geoflyer3dmaps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

/**
 * Entry point for GPX content sent or opened from other apps. It runs the import through
 * GpxImporter and finishes when the results are dismissed.
 */
public class ImportGpxActivity extends Activity implements GpxImporter.GpxImporterListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this setup is skipped, mImporter stays null.
		if (savedInstanceState == null || GeoFlyerApp.getInstance().mLauchedCorrectly) {
			LaunchActivity.InitApp();
			setContentView(R.layout.activity_gpx_import);
			
			TextView tv = (TextView)findViewById(R.id.titleLabel);
			if (tv != null) {
				tv.setText(LanguageMgr.GetText("gpx_import", "messages_lan", "GPX Import"));
			}
			
			mImporter = new GpxImporter (this);
			mImporter.SetListener(this);
		}
	}

    @Override
    protected void onRestart() {
        super.onRestart();
		mIsRestarted = true;
    }

    
    @Override
    protected void onStart() {
    	super.onStart();
		// onRestart sets the flag, so the incoming intent is handled only on the first start and
		// not when the user returns to this activity.
		if (mIsRestarted == false) {
			// Use a small delay before processing the incoming intent
			final ImportGpxActivity activity = this;
			GeoFlyerApp.getInstance().getHandler().postDelayed(new Runnable() {
                public void run() {
                	String action = getIntent().getAction();
                	String uri = null;
        			// SEND reads EXTRA_STREAM and VIEW reads the data string. Any other action, or
        			// a SEND without a stream, leaves uri null and nothing is imported.
        			if (action.equals(Intent.ACTION_SEND)) {
        				Parcelable stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        				if (stream != null)
        					uri = stream.toString();
        			} else if(action.equals(Intent.ACTION_VIEW)) {
        				uri = getIntent().getDataString();
        			}
        			if (uri != null) {
						// Closes the activity through the normal dismiss path. It is handed to the
						// license check.
						Runnable theRun = new Runnable() {
							@Override
							public void run () {
								activity.onResultsUserDismiss();
							}
						};
						// The license type is re-read right before the permission check.
						LicenseMgr.GetLicenseMgr().ReadCurrentLicenseType();
						if (LicenseMgr.GetLicenseMgr().IsImportTracksRoutesAllowed("import_gpx_key", theRun)) {
							mImporter.ImportGpx(uri);
						}
        			}
                }
            }, 10);
		}
    }
    
    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onDestroy() {
    	mImporter = null;
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	// Override back button so that it does not follows its behavior,
    	// i.e. does not simply finish the activity. Instead do nothing and
    	// let user handle this activity through SO level. This way we allow
    	// users to come back to Android activity where they launched import
    	// request.
    }
    
	@Override
	public void onImportGpxFinish(boolean inSuccess) {
	}

	@Override
	public void onResultsUserDismiss() {
		// Posted to the app handler, so finish and startActivity run there whatever thread calls
		// this.
		GeoFlyerApp.getInstance().getHandler().post(new Runnable() {
            public void run() {
	        	String action = getIntent().getAction();
	    		if ( ! GeoFlyerApp.getInstance().mLauchedCorrectly &&
	    				action.equals(Intent.ACTION_SEND)) { 
					// Not launched from within GeoFlyer: start the home activity in a fresh task
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
					// CLEAR_TASK with NEW_TASK replaces the whole task, so back does not return to
					// this import screen.
					launchIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity (launchIntent);
				} else {
					TracksViewController.sFromImportGpxActivity = true;
				}
	        	
	        	finish();
            }
        });
	}

    /** Native interface */
    
    public static native boolean C_ImportGpx();
	
	/** Private members */
	
	GpxImporter mImporter = null;
	
	/**
	 * Set in onRestart and never reset.
	 */
	boolean mIsRestarted = false;
	
}
