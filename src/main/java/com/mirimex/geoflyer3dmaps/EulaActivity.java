/*
 * Shows the license text from a raw resource with a localized title and button. Accepting records
 * the EULA version and finishes with RESULT_OK, while back finishes with RESULT_CANCELED, so the
 * launching activity can tell the two apart.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

public class EulaActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The screen is built on a fresh start, or on a restore only when the app reports it was
        // launched correctly; otherwise no content view is set.
        if( ( savedInstanceState == null ) || ( GeoFlyerApp.getInstance().mLauchedCorrectly == true ) ) 
	{
	    setContentView(R.layout.activity_eula );

	    MyUncaughtExceptionHandler.SetAsDefaultHandler( this );

	    final TextView licenseTxtView = (TextView) findViewById( R.id.eulaTextView);
	    licenseTxtView.setMovementMethod(new ScrollingMovementMethod());

	    TextView txtViewName  = (TextView)findViewById( R.id.appNameTitle );
	    if (txtViewName != null)
	    {
		txtViewName.setText( GeoFlyerApp.GetAppName() );
	    }

	    TextView txtViewAgreement  = (TextView)findViewById( R.id.licenseAgreement );
	    if (txtViewAgreement != null)
	    {
		String txt = LanguageMgr.GetText("license_agreement_key", "app_gui_lan", "License Agreement");
		txtViewAgreement.setText(txt);
	    }

	    Button btn = (Button)findViewById( R.id.acceptEulaButton );
	    if (btn != null)
	    {
		String txt = LanguageMgr.GetText("accept_key", "app_gui_lan", "Accept");
		btn.setText(txt);
	    }

	    try (InputStream in_s = getResources().openRawResource(R.raw.license))
	    {
		// The whole resource is read into a buffer sized by available() in a single read and
		// decoded with the platform default charset; any failure shows a short toast instead of
		// the text.
		byte[] b = new byte[in_s.available()];
		in_s.read(b);
		licenseTxtView.setText(new String(b));
	    } 
	    catch (Exception e) 
	    {
		Toast toast = Toast.makeText(this, "Error in retrieving license text.", Toast.LENGTH_SHORT);
		toast.show();
		e.printStackTrace();
	    }
	}
    }

    // -------------------------------------------------------	   

    public void onAcceptEula(View view)
    {
	// The accepted version is recorded before finishing, so it is in place when the caller handles
	// RESULT_OK.
	GeoFlyerApp.getInstance().UpdateEulaVersion();
	setResult(Activity.RESULT_OK);
	finish();
    }

    @Override
    public void onBackPressed()
    {
	super.onBackPressed();
	setResult(Activity.RESULT_CANCELED);
	finish();
    }

    // -------------------------------------------------------
}
