/*
 * Shows a localized credits page in a WebView. The start page is index.html under the credits
 * resource path and the current language. Its URL is kept in mCurrPage across view recreation, so
 * the last visited page comes back. goBack lets the host use a back press on the WebView history
 * first.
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

public class CreditsFragment extends Fragment
{
    private String mCurrPage = null;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
			      Bundle savedInstanceState )
    {
    	// It is essential the root result content is assigned to a variable; ...this variable is returned at the bottom
	View v = inflater.inflate(R.layout.credits_fragment, container, false);
	TextView tv = (TextView)v.findViewById(R.id.titleLabel);
	if (tv != null)
	    tv.setText(LanguageMgr.GetText("credits_key", "app_gui_lan", "Credits"));
	WebView wv = (WebView)v.findViewById(R.id.creditsView);
	// mCurrPage is null until a page has been found. For example, credits path ".../credits" and
	// language "en" give ".../credits/en/index.html", which is used only if that file exists.
	if (mCurrPage  == null)
	{
	    String langId = LanguageMgr.GetCurrentLanguage();
	    String resDir = ResourceMgr.GetResourcePath("credits");
	    if (resDir.length() > 0)
	    {
		resDir = resDir + "/" + langId + "/index.html";
		File startFile = new File(resDir);
		if (startFile.exists())
		    mCurrPage = "file:///" + startFile.getAbsolutePath();
	    }
	}

	if (wv != null)
	{
	    wv.getSettings().setJavaScriptEnabled(true);
	    wv.getSettings().setDomStorageEnabled(true);
	    wv.setBackgroundColor(Color.TRANSPARENT);
	    if (mCurrPage != null)
		wv.loadUrl(mCurrPage);
	}

	return v;
    }

    @Override
    public void onDestroyView()
    {
	WebView wv = (WebView)this.getView().findViewById(R.id.creditsView);
	// Storing the current URL here is what makes the next onCreateView reopen the same page
	// instead of the start page.
	mCurrPage = wv.getUrl();
	super.onDestroyView();
    }

    public boolean goBack()
    {
	boolean retval = false;
	WebView wv = (WebView)this.getView().findViewById(R.id.creditsView);
	if (wv.canGoBack())
	{
	    wv.goBack();
	    retval = true;
	}    
	return retval;
    }


};
