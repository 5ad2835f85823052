/*
 * WebView client that gives stored HTTP credentials for one host and realm, asks the user whether
 * to continue after an SSL error, and passes URL loading decisions to an optional delegate. If the
 * user cancels an SSL warning before any page has finished loading, the owning activity is
 * finished. When the app reports USB debugging enabled, each finished page's HTML is passed to a
 * JavaScript-bridged object.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.support.annotation.NonNull;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient
{
    protected Activity mActivity = null;
    /**
     * Holds the last button pressed in the SSL dialog, read by the dismiss listener. The starting
     * value 0 matches neither the positive nor the negative button constant.
     */
    private int mButtonClicked = 0;
    /**
     * Set by onPageFinished and not reset in this class. It decides whether cancelling an SSL
     * warning finishes the activity.
     */
    private boolean mInitialPageLoaded = false;
    protected long mCppDelegate = 0;

    protected String mHost;
    protected String mRealm;

    public MyWebViewClient(@NonNull Activity inActivity, @NonNull String inHost, @NonNull String inRealm)
    {
        mActivity = inActivity;
        mHost = inHost;
        mRealm = inRealm;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
    {
        // Credentials are looked up only for an exact match of the host and realm given to the
        // constructor. Any other request, or a match with nothing stored, is cancelled. The first
        // array entry is the username and the second is the password.
        if(host.equals(mHost) && realm.equals(mRealm))
        {
            String credentials[] = view.getHttpAuthUsernamePassword(mHost, mRealm);
            if(credentials != null)
            {
                handler.proceed(credentials[0], credentials[1]);
                return;
            }
        }

        handler.cancel();
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        String errorCode = convertSslErrorToString(error);
        // The translated text must keep two %s placeholders, filled in order with the error code
        // name and the page URL.
        String sslMessage = String.format(LanguageMgr.GetText("notification_error_ssl_cert_invalid_key",
                                                                "app_gui_lan",
                                                                "The certificate is not valid and cannot be used to verify the identity of this website.\n" +
                                                                "Error code: %s\nWebsite URL: %s\n\n" +
                                                                "Your connection is not private. Do you want to continue anyway?"),
                                                errorCode,
                                                error.getUrl());
        // The dialog is not cancelable, so the user must choose: OK lets the load proceed, Cancel
        // cancels the handler. The dismiss listener then runs after either button.
        builder.setCancelable(false);
        builder.setTitle(LanguageMgr.GetText("error_ssl_cert_invalid_title_key", "app_gui_lan", "SSL Warning"));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(sslMessage);

        builder.setPositiveButton(LanguageMgr.GetText("ok_key", "app_gui_lan", "Ok"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mButtonClicked = which;
                handler.proceed();
            }
        });

        builder.setNegativeButton(LanguageMgr.GetText("cancel_key", "app_gui_lan", "Cancel"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mButtonClicked = which;
                handler.cancel();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // The activity is finished only when Cancel was pressed and no page has finished
                // loading yet. So an SSL failure on the first page leaves the screen, while a
                // later one keeps the page already shown.
                if(mButtonClicked == DialogInterface.BUTTON_NEGATIVE)
                {
                    if(!mInitialPageLoaded)
                    {
                        mActivity.finish();
                    }
                }
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps the primary error to the name of its constant, for example SSL_EXPIRED gives
     * "SSL_EXPIRED". Any value not listed gives "SSL_GENERIC_ERROR".
     */
    private String convertSslErrorToString(SslError error)
    {
        String errorStr = "SSL_GENERIC_ERROR";

        if(error.getPrimaryError() == SslError.SSL_NOTYETVALID)
            errorStr = "SSL_NOTYETVALID";
        else if(error.getPrimaryError() == SslError.SSL_EXPIRED)
            errorStr = "SSL_EXPIRED";
        else if(error.getPrimaryError() == SslError.SSL_IDMISMATCH)
            errorStr = "SSL_IDMISMATCH";
        else if(error.getPrimaryError() == SslError.SSL_UNTRUSTED)
            errorStr = "SSL_UNTRUSTED";
        else if(error.getPrimaryError() == SslError.SSL_DATE_INVALID)
            errorStr = "SSL_DATE_INVALID";
        else if(error.getPrimaryError() == SslError.SSL_INVALID)
            errorStr = "SSL_INVALID";
        else if(error.getPrimaryError() == SslError.SSL_MAX_ERROR)
            errorStr = "SSL_MAX_ERROR";

        return errorStr;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        mInitialPageLoaded = true;

        if(GeoFlyerApp.getInstance().IsUsbDebuggingEnabled())
        {
            // The injected script calls processHTML on a page object named HtmlOut, passing the
            // document's html markup. It works only if such an object is exposed to the page and
            // JavaScript runs.
            view.loadUrl("javascript:window.HtmlOut.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }
    }

    public interface UrlLoadingDelegate
    {
        boolean onShouldOverrideUrlLoading(WebView inView, String inUrl);
    }

    public void setUrlLoadingDelgate(UrlLoadingDelegate inDelegate)
    {
        mUrlDelegate = inDelegate;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // The delegate's answer is returned as is: true stops the WebView from loading the URL
        // itself. With no delegate, false lets the WebView load it.
        if(mUrlDelegate != null)
        {
            return mUrlDelegate.onShouldOverrideUrlLoading(view, url);
        }

        return false;
    }

    private UrlLoadingDelegate mUrlDelegate = null;
};
