/*
 * Shows a WebView's load progress on an optional progress bar, hiding the bar once progress passes
 * 95 and showing it otherwise. With no bar set, progress updates are ignored.
 */
package com.mirimex.geoflyer3dmaps;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class MyWebChromeClient extends WebChromeClient
{
    public void setProgressBar(ProgressBar inProgressBar)
    {
        mProgress = inProgressBar;
    }

    public void onProgressChanged(WebView view, int progress)
    {
        if(mProgress != null)
        {
            mProgress.setProgress(progress);

            if (progress > 95)
                mProgress.setVisibility(View.INVISIBLE);
            else
                mProgress.setVisibility(View.VISIBLE);
        }
    }

    ProgressBar mProgress;
}
