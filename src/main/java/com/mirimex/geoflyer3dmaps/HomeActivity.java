package com.mirimex.geoflyer3dmaps;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.mirimex.geoflyer3dmaps.media.SoundMgr;

/**
 * Hosts the home, help and credits fragments in main_content and switches between them from the
 * tab bar through SetContents.
 */
public class HomeActivity extends FragmentActivity {

    private HomeFragment mHomeFragment = null;	
    private HelpFragment mHelpFragment = null;
    private CreditsFragment mCreditsFragment = null;
    /**
     * Tab button to re-select when returning from settings. -1 means nothing is pending.
     */
    private int mSettingsPrevId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// On a recreation without mLauchedCorrectly set, all setup is skipped, including
		// setContentView.
		if (savedInstanceState == null || GeoFlyerApp.getInstance().mLauchedCorrectly) {

			setContentView(R.layout.activity_main);
			
		    // Initialize audio manager
		    SoundMgr.getInstance().Init();

		    MapLauncher.GetMapLauncher().SetDelegate(this);
	    
		    CheckUpdateAgent.GetCheckUpdateAgent().MakeActive();
		    
		    if (MapLauncher.GetMapLauncher().ResumeAvailable()) {
		    	MapLauncher.GetMapLauncher().ResumeMap();
		    }
		    
			if (findViewById(R.id.main_content) != null) {
				
				// Create the initial content
		        if (savedInstanceState == null) {
		            // Create a new Fragment to be placed in the activity layout
		            mHomeFragment = new HomeFragment();

		            // In case this activity was started with special instructions from an
		            // Intent, pass the Intent's extras to the fragment as arguments
		            mHomeFragment.setArguments(getIntent().getExtras());

		            FragmentTransaction ft = getFragmentManager().beginTransaction();
		            ft.add(R.id.main_content, mHomeFragment, "home");
		            ft.commit();
		        }
			}
		}
    }
    
    @Override
    protected void onDestroy() {
	    CheckUpdateAgent.GetCheckUpdateAgent().MakeInactive();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @SuppressWarnings("unused")
	public void onHomeButton (View view) {
    	Log.i ("MyProgram", "Home button");
    };
    
    @Override
    public void onConfigurationChanged(Configuration inNewConfig){
    	// Super class that will check for rotation change
    	super.onConfigurationChanged (inNewConfig);
    }

	@Override
	public void onResume() {
		super.onResume();
	    // Set only when settings was opened, and cleared here so the button is restored once.
	    if (mSettingsPrevId != -1) {
	    	// Re-active button that was selected previously to going to settings, i.e. credits
	    	TabBarFragment tabBar = (TabBarFragment)getFragmentManager().findFragmentById(R.id.tab_bar_fragment);
	    	tabBar.SetCurrentButton(mSettingsPrevId);
	    	mSettingsPrevId = -1;

	    }
	}
	
    /**
     * inId is the pressed tab button. inPrevId is the button selected before and is kept only for
     * settings, which opens a separate activity instead of replacing the content. Unknown ids
     * change nothing except clearing mSettingsPrevId.
     */
    public void SetContents(int inId, int inPrevId) {
    
    	FragmentManager fm = getFragmentManager();
    	
        FrameLayout layout = (FrameLayout)findViewById(R.id.main_content);
        mSettingsPrevId = -1;
        switch (inId) {
        case R.id.helpButton:
            // Fragments are cached and reused, so HelpFragment keeps its WebView state between tab
            // switches.
            if (mHelpFragment == null) {
            	mHelpFragment = new HelpFragment();
            }
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.main_content, mHelpFragment, "help");
            ft.commit();
            break;
        case R.id.homeButton:
            if (mHomeFragment == null) {
            	mHomeFragment = new HomeFragment();
            }
            FragmentTransaction ft2 = fm.beginTransaction();
            ft2.replace(R.id.main_content, mHomeFragment, "home");
            ft2.commit();
            // Now verify if update is required
    	    CheckUpdateAgent.GetCheckUpdateAgent().VerifyAndLauchForcedUpdate();
            break;
        case R.id.settingsButton:
        	Intent intent = new Intent(this, SettingsViewController.class);
        	startActivity(intent);
        	mSettingsPrevId = inPrevId;
        	break;
        case R.id.creditsButton:
            if (mCreditsFragment == null) {
            	mCreditsFragment = new CreditsFragment();
            }
            FragmentTransaction ft3 = fm.beginTransaction();
            ft3.replace(R.id.main_content, mCreditsFragment, "credits");
            ft3.commit();
            break;
        default: break;
        };
    }
    
	public void onStartOnline(View inButtView) {
    	MapLauncher.GetMapLauncher().StartMap(false);
	}

	public void onStartOffline(View inButtView) {
    	MapLauncher.GetMapLauncher().StartMap(true);
	}
    
	@Override
	public void onBackPressed() {
		// If credits page, then jump to home page, else check in help if history, if can go back then go back
		// else jump to home page
		FragmentManager fm = getFragmentManager();
        TabBarFragment tabBar = (TabBarFragment)fm.findFragmentById(R.id.tab_bar_fragment);
        Fragment theFrag = fm.findFragmentById(R.id.main_content);
        
        // Compared by identity with the cached instances. A fragment restored by the system after
        // recreation does not match, so back falls through to the default behaviour.
        if (theFrag == mHelpFragment) {
			HelpFragment hf = (HelpFragment)theFrag;
			if (! hf.goBack()) {
				tabBar.SetCurrentButton(R.id.homeButton);
			}
		} else if (theFrag == mCreditsFragment) {
			tabBar.SetCurrentButton(R.id.homeButton);
		} else {
			super.onBackPressed();	
		}
	}
}
