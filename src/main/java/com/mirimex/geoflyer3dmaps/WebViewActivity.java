/*
 * Shows a web page or a local image in a WebView screen. The static OpenWebView and
 * OpenImageInWebView calls pack a URL, a title, optional notes and a native delegate handle into
 * Intent extras. onCreate reads those extras back, configures the WebView, connects the notes
 * buttons and MyWebViewClient to the native C_ functions, and loads the URL. For HTML file inputs,
 * onShowFileChooser or openFileChooser stores a pending callback and launches a chooser, and
 * onActivityResult delivers the picked URI and clears it. onPause and onResume use
 * mOpenFileChooser to report the chooser's opening and closing to native code and to the app's
 * activity count.
 */
package com.mirimex.geoflyer3dmaps;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Keys for the Intent extras that OpenWebView and OpenImageInWebView write and onCreate reads,
     * so both sides must use these same constants.
     */
    public static final String kWebUrlTag = "webUrl";
    public static final String kTitleTag = "title";
    protected WebView mWebView;
    protected String mUrl;
    /**
     * HTTP auth credentials read from the extras; they are used only when both are non-null, and
     * only for the host stored in mAuthHost.
     */
    protected String mUser;
    protected String mPassword;
    public static final String kUserTag = "user";
    public static final String kPasswdTag = "password";
    /**
     * The delegate is a native handle passed as a long; zero means no delegate, in which case
     * MyWebViewClient lets the WebView load every link itself.
     */
    public static final String kCppDelegate = "cppDelegate";
    public static final String kNotesTag = "notes";
    public static final String kIsImage = "isImage";
    /**
     * Set in onCreate and cleared in onDestroy, so with more than one instance it holds the most
     * recently created one; the SSL dialog and its dismiss handler go through it rather than the
     * enclosing instance.
     */
    public static WebViewActivity sWebViewActivity = null;
    protected ProgressBar mProgress;
    /**
     * True from the moment a chooser is launched until the next onResume; onPause checks it so
     * that leaving for the chooser is reported to native code.
     */
    private boolean mOpenFileChooser = false;
    /**
     * Host of the starting URL; onReceivedHttpAuthRequest hands out the stored credentials only to
     * a host that matches it, ignoring case.
     */
    private String mAuthHost;

    //File Upload
    public final static int INPUT_FILE_REQUEST_CODE_LOLLIPOP = 1;
    /**
     * Request codes that tell onActivityResult which of the two pending callbacks should receive
     * the picked file.
     */
    public final static int INPUT_FILE_REQUEST_CODE_PREVIOUSOS = 2;
    /**
     * At most one callback of each kind is held at a time, and each must be answered, even with
     * null, or the page's file input keeps waiting.
     */
    private ValueCallback<Uri> mFilePathCallbackPreviousOs;
    private ValueCallback<Uri[]> mFilePathCallbackLollipop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup, including a missing extras bundle, is caught here, logged
        // and shown as a toast, which can leave the screen partly set up.
        try {
            super.onCreate(savedInstanceState);
            // When re-created from saved state, the layout is built only if the app reports a
            // correct launch; otherwise the activity stays empty.
            if (null == savedInstanceState || GeoFlyerApp.getInstance().mLauchedCorrectly) {
                setContentView(R.layout.activity_web_view);
                sWebViewActivity = this;
                mWebView = (WebView) findViewById(R.id.webView);
                if (null != mWebView) {
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.getSettings().setAllowFileAccess(true);
                    mWebView.getSettings().setBuiltInZoomControls(true);
                    mWebView.getSettings().setDomStorageEnabled(true);
                    mWebView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int progress) {
                            if (null != mProgress)
                                mProgress.setProgress(progress);
                            // Above 95 percent the bar is hidden, so it disappears slightly before
                            // the page reports 100.
                            if (progress > 95)
                                mProgress.setVisibility(View.INVISIBLE);
                            else mProgress.setVisibility(View.VISIBLE);
                        }



                        //handling input[type="file"] requests for android API 21+
                        @Override
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                            // A new request while one is still pending first answers the old
                            // callback with null, which cancels it in the WebView, so only one
                            // Lollipop callback is ever held.
                            if (mFilePathCallbackLollipop != null) {
                                mFilePathCallbackLollipop.onReceiveValue(null);
                            }
                            mFilePathCallbackLollipop = filePathCallback;

                            Intent takePictureIntent = null;

                            // Any openable file of any type can be picked; the chooser title says
                            // image, but the type filter does not limit the choice to images.
                            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            contentSelectionIntent.setType("*/*");

                            Intent[] intentArray;
                            if (takePictureIntent != null) {
                                intentArray = new Intent[]{takePictureIntent};
                            } else {
                                intentArray = new Intent[0];
                            }

                            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                            // The flag is set before launching so that the onPause which follows
                            // reports the chooser as opened.
                            mOpenFileChooser = true;
                            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE_LOLLIPOP);

                            // Returning true tells the WebView the request is handled and that the
                            // callback will be answered later, in onActivityResult.
                            return true;
                        }

                        // openFileChooser for Android 3.0+
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                            // These overloads are not overrides; older WebView versions look them
                            // up by name and signature, so all three signatures must stay exactly
                            // as they are.
                            mFilePathCallbackPreviousOs = uploadMsg;

                            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.setType("*/*");
                            mOpenFileChooser = true;
                            startActivityForResult(Intent.createChooser(i, "File Chooser"), INPUT_FILE_REQUEST_CODE_PREVIOUSOS);
                        }
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
                            // The raw ValueCallback type matches the signature this overload is
                            // looked up by; only a single result Uri is ever passed to it.
                            mFilePathCallbackPreviousOs = uploadMsg;

                            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.setType("*/*");
                            mOpenFileChooser = true;
                            startActivityForResult(Intent.createChooser(i, "File Browser"), INPUT_FILE_REQUEST_CODE_PREVIOUSOS);
                        }

                        //openFileChooser for other Android versions
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                                    String acceptType,
                                                    String capture) {
                            mFilePathCallbackPreviousOs = uploadMsg;

                            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            i.setType("*/*");
                            mOpenFileChooser = true;
                            startActivityForResult(Intent.createChooser(i, "File Chooser"), INPUT_FILE_REQUEST_CODE_PREVIOUSOS);
                        }

                    });
                    // The HtmlOut bridge is added only on API 17 and above, where
                    // @JavascriptInterface limits which methods a page can call; onPageFinished
                    // calls the bridge by that name.
                    int apiLevel = Build.VERSION.SDK_INT;
                    if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mWebView.addJavascriptInterface(new LoadListener(), "HtmlOut");
                    }
                    Bundle b = getIntent().getExtras();
                    String title = b.getString(kTitleTag);
                    if (null != title)
                        SetTitle(title);
                    // getLong returns 0 when the extra is absent, which turns off URL overriding
                    // in MyWebViewClient.
                    final long theCppDelegate = b.getLong(kCppDelegate);
                    // The notes panel is shown only for images; for web pages it is removed from
                    // the layout with GONE.
                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.notes_container);
                    if (b.getBoolean(kIsImage)) {
                        rl.setVisibility(View.VISIBLE);
                        String notes = b.getString(kNotesTag);
                        SetNotes(notes);
                        ImageButton ib = (ImageButton) findViewById(R.id.edit_notes_btn);
                        if (null != ib) {
                            ib.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The notes are read from the text view at click time, so the
                                    // native side gets whatever text the view shows at that
                                    // moment.
                                    TextView tv = (TextView) findViewById(R.id.notes_text);
                                    if (null != tv)
                                        C_OnEditNotes(theCppDelegate, tv.getText().toString());
                                }
                            });
                        }
                        ImageButton db = (ImageButton) findViewById(R.id.delete_photo_btn);
                        if (null != db) {
                            db.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView tv = (TextView) findViewById(R.id.notes_text);
                                    if (null != tv) {
                                        // After the native delete the screen closes, because the
                                        // photo it was showing is gone.
                                        C_DeletePhoto(theCppDelegate);
                                        CloseActivity();
                                    }
                                }
                            });
                        }
                    } else rl.setVisibility(View.GONE);
                    final String theUrl = b.getString(kWebUrlTag);
                    mUser = b.getString(kUserTag);
                    mPassword = b.getString(kPasswdTag);
                    // The client receives the delegate before it is attached, so the very first
                    // navigation already goes through C_OverrideLoadUrl.
                    MyWebViewClient wvc = new MyWebViewClient();
                    wvc.SetCppDelegate(theCppDelegate);
                    mWebView.setWebViewClient(wvc);
                    // Credentials are stored for the URL's host with an empty realm. A malformed
                    // URL only logs an error and leaves mAuthHost null, so no auth request is
                    // answered with these credentials.
                    if (null != mUser && null != mPassword) {
                        try {
                            URL myUrl = new URL(theUrl);
                            mAuthHost = myUrl.getHost();
                            mWebView.setHttpAuthUsernamePassword(myUrl.getHost(), "", mUser, mPassword);
                        } catch (Exception e) {
                            Log.e(WebViewActivity.class.getSimpleName(), "invalid url: " + theUrl);
                        }
                    }
                    mProgress = (ProgressBar) findViewById(R.id.loadProgress);
                    // The second argument is false even when kIsImage is set, so the URL from the
                    // extras is always loaded directly rather than wrapped in an img page.
                    SetWebUrl(theUrl, false);
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Browser: " + e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is consumed only while a matching callback is still pending; any other result
        // goes to the superclass.
        if (requestCode == INPUT_FILE_REQUEST_CODE_LOLLIPOP && mFilePathCallbackLollipop != null) {
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }

            mFilePathCallbackLollipop.onReceiveValue(results);
            // Clearing the field afterwards lets the next onShowFileChooser see that nothing is
            // pending.
            mFilePathCallbackLollipop = null;
        } else if (requestCode == INPUT_FILE_REQUEST_CODE_PREVIOUSOS && mFilePathCallbackPreviousOs != null) {
            Uri result = null;
            if (resultCode == Activity.RESULT_OK) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    result= Uri.parse(dataString);
                }
            }
            mFilePathCallbackPreviousOs.onReceiveValue(result);
            mFilePathCallbackPreviousOs = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // The resume after the chooser closes reverses what onPause counted: it notifies native
        // code, decrements the app's activity count, then clears the flag so later resumes do
        // nothing.
        if(mOpenFileChooser){
            C_FileChooserClosed();
            GeoFlyerApp.getInstance().DecrementActivityCount();
            mOpenFileChooser = false;
            Log.w(WebViewActivity.class.getSimpleName(),"--decrement");
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        // The flag is not cleared here so that onResume still sees it; each chooser launch
        // therefore yields one increment and one decrement, provided a single pause comes before
        // the resume.
        if(mOpenFileChooser){
            C_FileChooserOpened();
            GeoFlyerApp.getInstance().IncrementActivityCount();
            Log.w(WebViewActivity.class.getSimpleName(),"++increment");
        }
    }

    @Override
    protected void onDestroy() {
        // Detach WebView
        if (mWebView != null) {
            // Both clients are inner classes that refer back to this activity; detaching them
            // stops the WebView from calling into a destroyed activity.
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
        }
        sWebViewActivity = null;
        super.onDestroy();
    }

    public void SetWebUrl(final String inUrl, boolean isImage) {
        if (null != mWebView && null != inUrl) {
            mUrl = inUrl;
            if (!isImage)
                mWebView.loadUrl(mUrl);
            else {
                String imagePath = "file://" + inUrl;
                String html = "<html><head></head><body><img src=\"" + imagePath + "\"></body></html>";
                mWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
            }
        }
    }


    public void SetTitle(String inTitle) {
        TextView tv = (TextView) findViewById(R.id.titleLabel);
        if (null != tv && null != inTitle)
            tv.setText(inTitle);
    }

    public void SetNotes(String inNotes) {
        TextView tv = (TextView) findViewById(R.id.notes_text);
        if (null != tv && null != inNotes)
            tv.setText(inNotes);
    }


    @Override
    public void onBackPressed() {
        // Back closes the screen directly instead of stepping back through the WebView's history.
        CloseActivity();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        boolean ret_val = true;
        int id = item.getItemId();
        switch (id) {
            // The action bar Up button closes the screen the same way Back does.
            case android.R.id.home: {
                CloseActivity();
                break;
            }
            default:
                ret_val = super.onOptionsItemSelected(item);
        }
        return ret_val;
    }

    public void CloseActivity() {
        finish();
    }


    public static void OpenWebView(final String inUrl, final String inTitle, final long inCppDelegate) {
        // Starts from whichever activity the app reports as current, and does nothing if there is
        // none. If that activity is the 3D view, EnableTouch(false) is called on it before the new
        // screen is launched.
        final Activity currentActivity = GeoFlyerApp.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            final View3DController last3DController = View3DController.sView3DController;
            if (currentActivity == last3DController) {
                last3DController.EnableTouch(false);
            }
            // The Intent is built and started on the UI thread, so this static method can be
            // called from any thread.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(currentActivity, WebViewActivity.class);
                    Bundle b = new Bundle();
                    b.putString(kWebUrlTag, inUrl);
                    b.putString(kTitleTag, inTitle);
                    b.putBoolean(kIsImage, false);
                    b.putLong(kCppDelegate, inCppDelegate);
                    intent.putExtras(b);
                    currentActivity.startActivity(intent);
                }
            });
        }
    }

    public static void OpenImageInWebView(final String inHtmlUrl, final String inTitle, final String inNotes, final long inCppDelegate) {
        // Same flow as OpenWebView, but this one also passes notes and sets kIsImage, which makes
        // onCreate show the notes panel with its edit and delete buttons.
        final Activity currentActivity = GeoFlyerApp.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            final View3DController last3DController = View3DController.sView3DController;
            if (currentActivity == last3DController) {
                last3DController.EnableTouch(false);
            }
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(currentActivity, WebViewActivity.class);
                    Bundle b = new Bundle();
                    b.putString(kWebUrlTag, inHtmlUrl);
                    b.putString(kTitleTag, inTitle);
                    b.putString(kNotesTag, inNotes);
                    b.putBoolean(kIsImage, true);
                    b.putLong(kCppDelegate, inCppDelegate);
                    intent.putExtras(b);
                    currentActivity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Handles navigation, HTTP auth and certificate errors for the WebView; onCreate creates one
     * instance per activity and attaches it.
     */
    private class MyWebViewClient extends WebViewClient {
        /**
         * Holds which dialog button was pressed so that the dismiss listener, which runs after the
         * click handler, can act on it.
         */
        private int mButtonClicked = 0;
        /**
         * Set by the first onPageFinished and never reset; it tells the SSL dismiss handler
         * whether any page has been shown yet.
         */
        private boolean mInitialPageLoaded = false;
        private long mCppDelegate = 0;


        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Requests from any other host fall back to the superclass's default handling.
            if (null != mAuthHost && null != host && mAuthHost.equalsIgnoreCase(host))
                handler.proceed(mUser, mPassword);
            else
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Let the user decide whether to continue despite the certificate error
            AlertDialog.Builder builder = new AlertDialog.Builder( WebViewActivity.sWebViewActivity);
            // String.format fills the message's two %s slots with this error name and the failing
            // URL, in that order.
            final String errorCode = convertSslErrorToString(error);
            final String message = String.format(LanguageMgr.GetText("notification_error_ssl_cert_invalid_key", "app_gui_lan", "The certificate is not valid and cannot be used to verify the identity of this website.\nError code: %s\nWebsite URL: %s\n\nYour connection is not private. Do you want to continue anyway?"), errorCode, error.getUrl());
            // Because the dialog cannot be cancelled, the handler is always answered through one
            // of the two buttons.
            builder.setCancelable(false);
            builder.setTitle(LanguageMgr.GetText("error_ssl_cert_invalid_title_key", "app_gui_lan", "SSL Warning"));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(message);
            builder.setPositiveButton(LanguageMgr.GetText("ok_key", "app_gui_lan", "Ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mButtonClicked = which;
                    handler.proceed();
                }
            });
            builder.setNegativeButton(LanguageMgr.GetText("cancel_key", "app_gui_lan", "Cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mButtonClicked = which;
                    handler.cancel();
                }
            });
            // Cancelling before any page has finished loading would leave a blank screen, so the
            // screen is closed; cancelling later keeps the page that is already shown.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    //clean up if the user clicked the cancel button before the original web page was loaded
                    if (mButtonClicked == DialogInterface.BUTTON_NEGATIVE && !mInitialPageLoaded)
                        WebViewActivity.sWebViewActivity.CloseActivity();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // When the app reports USB debugging as enabled, the page's full HTML is sent back
            // through the HtmlOut bridge to LoadListener.processHTML, which logs it.
            mInitialPageLoaded = true;
            if (GeoFlyerApp.getInstance().IsUsbDebuggingEnabled())
                mWebView.loadUrl("javascript:window.HtmlOut.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }

        public void SetCppDelegate(long inCpp) {
            mCppDelegate = inCpp;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With a delegate, the native side decides: returning true stops the WebView from
            // loading the URL. Without one, false lets the WebView load every link itself.
            if (mCppDelegate != 0) {
                return C_OverrideLoadUrl(mCppDelegate, url);

            }
            return false;
        }
    }

    class LoadListener {
        //works for API 17+
        @JavascriptInterface
        public void processHTML(String html) {
            //html is the html(as a string) of the loaded webpage
            Log.e("result", html);

        }
    }

    private String convertSslErrorToString(SslError error) {
        // Maps the primary error code to its constant name; any code not listed keeps
        // SSL_GENERIC_ERROR.
        String errorStr = "SSL_GENERIC_ERROR";
        if (error.getPrimaryError() == SslError.SSL_NOTYETVALID)
            errorStr = "SSL_NOTYETVALID";
        else if (error.getPrimaryError() == SslError.SSL_EXPIRED)
            errorStr = "SSL_EXPIRED";
        else if (error.getPrimaryError() == SslError.SSL_IDMISMATCH)
            errorStr = "SSL_IDMISMATCH";
        else if (error.getPrimaryError() == SslError.SSL_UNTRUSTED)
            errorStr = "SSL_UNTRUSTED";
        else if (error.getPrimaryError() == SslError.SSL_DATE_INVALID)
            errorStr = "SSL_DATE_INVALID";
        else if (error.getPrimaryError() == SslError.SSL_INVALID)
            errorStr = "SSL_INVALID";
        else if (error.getPrimaryError() == SslError.SSL_MAX_ERROR)
            errorStr = "SSL_MAX_ERROR";

        return errorStr;
    }

    /**
     * Native entry points. The URL, notes and delete calls take the delegate handle from the
     * extras; the two file chooser notices take no handle.
     */
    private static native boolean C_OverrideLoadUrl(long inCppDelegate,  String inUrl);
    private static native void C_OnEditNotes(long inCppDelegate, String inNotes);
    private static native void C_DeletePhoto(long inCppDelegate);
    private static native void C_FileChooserOpened();
    private static native void C_FileChooserClosed();

}
