/*
 * Upgrade screen for the lite version: onCreate sets the button labels from LicenseMgr and
 * LanguageMgr and loads a per-language HTML page into a WebView. Each exit finishes the activity,
 * then posts a license command string to the app handler for GeoFlyerApp's custom app to execute.
 * The two buy buttons post after 50 ms. Continue, back and the action-bar home button all go
 * through Continue and post at once.
 */
package com.mirimex.geoflyer3dmaps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

public class LiteInfoActivity extends AppCompatActivity
{
  WebView mWebView;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Any exception while building the screen is logged and shown as a long toast instead of being
    // rethrown, leaving the activity open with whatever was already set up.
    try
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_lite_info);
      
      String label = LicenseMgr.GetBuyPerpetualLicLabel();
      
      Button butt = (Button)findViewById(R.id.buy_perm_lic_butt);
      // An empty label from LicenseMgr keeps the button's layout text.
      if (butt != null && label.length() > 0)
        butt.setText(label);
      
      label = LicenseMgr.GetBuySubscriptionLabel();
  
      Button butt1 = (Button)findViewById(R.id.buy_subscr_butt);
      if (butt1 != null && label.length() > 0)
        butt1.setText(label);
  
      Button butt2 = (Button)findViewById(R.id.continue_lite_butt);
      if (butt2 != null)
        butt2.setText(LanguageMgr.GetText("continue_lite_version_key", "app_gui_lan", "Continue Lite Version"));
  
      mWebView =(WebView)findViewById(R.id.webView);
      if (mWebView != null)
      {
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        
        LoadInfoPage();
      }
    }
    catch (Exception e)
    {
      Log.e(this.getClass().getSimpleName(), e.getMessage());
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }
  
  }
  
  @Override
  public void onBackPressed()
  {
    Log.i(this.getClass().getSimpleName(), "onBackPressed");
    // Back never closes the screen directly; it takes the same route as the continue button.
    Continue();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    ActionBar ab = getSupportActionBar();
    if (ab != null)
    {
      ab.setDisplayShowTitleEnabled(true);
      ab.setTitle(LanguageMgr.GetText("upgrade_to_full_version_key", "app_gui_lan", "Upgrade to Full Version"));
    }
    
    super.onCreateOptionsMenu(menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result;
    int id = item.getItemId();
    switch (id)
    {
      // The action-bar home arrow is treated as back, so it also ends in Continue.
      case android.R.id.home:
        onBackPressed();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    
    return result;
  }
  
  private void LoadInfoPage()
  {
	  String langId = LanguageMgr.GetCurrentLanguage();

	  String resDir = ResourceMgr.GetResourcePath("lite_info");
	  if (resDir.length() > 0)
	  {
	  	// For example, a resource dir of /res/lite_info and language en give
	  	// /res/lite_info/en/info.html; if the dir is empty or the file is missing, nothing is
	  	// loaded.
	  	resDir += "/" + langId + "/info.html";

	  	File startFile = new File(resDir);
	  	if (startFile.exists())
	  	{
	  		String currPage = "file:///" + startFile.getAbsolutePath();
	  		mWebView.loadUrl(currPage);
	  	}
	  }
	  
  }
  
  public void onBuyPermanentLicense(View v)
  {
    // The activity is finished first; the purchase command runs on the app handler 50 ms later.
    finish();

    GeoFlyerApp.getInstance().getHandler().postDelayed(new Runnable()
    {
      public void run()
      {
        GeoFlyerApp.GetCustomApp().ExecuteMenuCommand("CLicenseMgr::BuyPerpetualLicense");
      }
    }, 50);
  }
  
  public void onBuySubscription(View v)
  {
    finish();

    GeoFlyerApp.getInstance().getHandler().postDelayed(new Runnable()
    {
      public void run()
      {
        GeoFlyerApp.GetCustomApp().ExecuteMenuCommand("CLicenseMgr::BuySubscription");
      }
    }, 50);
  }

  public void onContinue(View v)
  {
    Continue();
  }
  
  public void Continue()
  {
    // Unlike the buy actions, the continue callback is posted with no delay.
    finish();

		GeoFlyerApp.getInstance().getHandler().post(new Runnable()
		{
			public void run()
			{
        GeoFlyerApp.GetCustomApp().ExecuteMenuCommand("CLicenseMgr::ContinueCallback");
			}
		});
  }
}
