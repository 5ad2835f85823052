/*
 * Shows a localized title and a WebView holding the help start page for the current language. In
 * onDestroyView the WebView history is saved into a Bundle, and the next onCreateView restores it
 * instead of reloading. A reused fragment instance therefore returns to the page the user last
 * viewed. goBack lets the host step back through that history.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

public class HelpFragment extends Fragment {
	
	private String mCurrPage = null;
	private Bundle mWebViewState = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.help_fragment, container, false);
		
		TextView tv = (TextView)v.findViewById(R.id.titleLabel);
		if (tv != null) {
			tv.setText (LanguageMgr.GetText("help_key", "app_gui_lan", "Help"));
		}
		
		WebView wv = (WebView)v.findViewById(R.id.helpView);
		if (wv != null) {
			wv.setBackgroundColor(Color.TRANSPARENT);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setDomStorageEnabled(true);
			// Only the first view creation loads the start page; later ones restore the saved
			// history.
			if (mWebViewState == null) {
				LoadStartPage(wv);
			} else {
				wv.restoreState(mWebViewState);
			}
		}
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		WebView wv = (WebView)getView().findViewById(R.id.helpView);
		// Save state
		mWebViewState = new Bundle();
		wv.saveState(mWebViewState);
		super.onDestroyView();
	}

	/**
	 * Returns true only when the WebView had a previous page to go back to.
	 */
	public boolean goBack() {
		WebView wv = (WebView)getView().findViewById(R.id.helpView);
		boolean wentBack = false;
		if (wv.canGoBack()) {
			wv.goBack();
			wentBack = true;
		}
		return wentBack;
	}

	private void LoadStartPage(WebView wv) {
		String currPage = null;
		String langId = LanguageMgr.GetCurrentLanguage();
		String resDir = ResourceMgr.GetResourcePath("help");
		// An empty help resource path, or a missing index.html, leaves the WebView blank.
		if (resDir.length() > 0) {
			// Path is <help dir>/<language id>/index.html; for language "en" it ends
			// "/en/index.html".
			resDir = resDir + "/" + langId + "/index.html";
			File startFile = new File(resDir);
			if (startFile.exists()) {
				currPage = "file:///" + startFile.getAbsolutePath();
				wv.loadUrl (currPage);
			}
		}

	}
}
