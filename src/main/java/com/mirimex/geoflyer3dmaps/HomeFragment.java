/*
 * Builds the home screen: a version label, a WebView showing the current language's home.htm from
 * the news resource directory, and localized start buttons. The resolved page URL is kept in
 * mCurrPage, so later view recreations skip the file lookup. When offline start is disabled, only
 * the online button stays in the button group.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class HomeFragment extends Fragment {
	
	private String mCurrPage = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.home_fragment, container, false);
		
		// Set version number
		TextView tv = (TextView)v.findViewById(R.id.versionNumber);
		if (tv != null) {
			tv.setText ("v. " + GeoFlyerApp.getInstance().GetVersionAsString());
		}
		
		WebView wv = (WebView)v.findViewById(R.id.homeWebView);
		
		// The lookup runs only while no page is known, so a missing file is retried on the next
		// view creation.
		if (mCurrPage == null) {
			String langId = LanguageMgr.GetCurrentLanguage();
			String resDir = ResourceMgr.GetResourcePath("news");
			if (resDir.length() > 0) {
				resDir = resDir + "/" + langId + "/home.htm";
				File startFile = new File(resDir);
				if (startFile.exists()) {
					mCurrPage = "file:///" + startFile.getAbsolutePath();
				}
			}
		}
		
		if (wv != null) {
			wv.setBackgroundColor(Color.TRANSPARENT);
			
			// JavaScript and DOM storage are enabled only when there is a page to load.
			if (mCurrPage != null) {
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setDomStorageEnabled(true);
				wv.loadUrl (mCurrPage);
	
			}
			
		}
		
		Button startOnlineButt = (Button)v.findViewById(R.id.startOnlineButt);
		if (startOnlineButt != null) {
			startOnlineButt.setText (LanguageMgr.GetText("start_online_key", "app_gui_lan", "Start Online"));
		}
		
		Button startOfflineButt = (Button)v.findViewById(R.id.startOfflineButt);
		
		if (startOfflineButt != null) {
			if (GeoFlyerApp.IsStartOfflineEnabled()) {
				startOfflineButt.setText (LanguageMgr.GetText("start_offline_key", "app_gui_lan", "Start Offline"));
			} else {
				// Offline start not available: keep only the online button
				LinearLayout theLayout = (LinearLayout)v.findViewById(R.id.startButtonGroup);
				if (startOnlineButt != null && theLayout != null) {
					// Clearing the group first detaches the online button, so it can be re-added
					// without a parent conflict; every other child is dropped.
					theLayout.removeAllViews();
					theLayout.addView(startOnlineButt);
				}
			}
		}
		
		return v;
	}

}
