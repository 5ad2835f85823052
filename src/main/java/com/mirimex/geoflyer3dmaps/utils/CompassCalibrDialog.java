/*
 * Shows a compass calibration dialog that reports sensor accuracy and lets the user leave, with
 * all texts taken from LanguageMgr and English fallbacks. The Compass object passed in drives it:
 * it feeds new accuracy levels into OnAccuracyChanged, and it is told through
 * OnCalibrDialogDismiss when calibration ends. That call gets true only when the user confirms
 * leaving while accuracy is below medium. Reaching high accuracy shows a success message box,
 * whose OK button also ends calibration.
 */
package com.mirimex.geoflyer3dmaps.utils;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirimex.geoflyer3dmaps.Compass;
import com.mirimex.geoflyer3dmaps.LanguageMgr;
import com.mirimex.geoflyer3dmaps.R;
import com.mirimex.geoflyer3dmaps.UiController;

public class CompassCalibrDialog extends Dialog implements View.OnClickListener
{
	/**
	 * Read for the current accuracy and called back when the dialog should close.
	 */
	Compass mDeviceObj;
	TextView mAccuracyTxtView;
	Button mDismissButton;

	public CompassCalibrDialog(Activity activity, Compass inDeviceObj)
	{
		super(activity, R.style.TransparentDialog);
		mDeviceObj = inDeviceObj;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_compass_calibr);

        TextView theTitle = (TextView)findViewById(R.id.dialogTitle);

        if(theTitle != null)
        {
        	String titleStr = LanguageMgr.GetText( "compass_calibration_key", "app_gui_lan", "Compass Calibration" );
			theTitle.setText(titleStr);
        }

        TextView theLabel = (TextView)findViewById(R.id.descriptionLabel);

        if(theLabel != null)
        {
			String titleStr = LanguageMgr.GetText( "compass_calibr_desc_key", "app_gui_lan", "Please execute the movements shown above" );
			theLabel.setText(titleStr);
        }

        // May be null if the layout lacks the view; OnAccuracyChanged checks for that before
        // setting text.
        mAccuracyTxtView = (TextView)findViewById(R.id.accuracyTxtView);

        mDismissButton = (Button)findViewById(R.id.dismissButton);

		if(mDismissButton != null)
		{
			String cancelButtonStr = LanguageMgr.GetText( "dismiss_key", "app_gui_lan", "Dismiss" );
			mDismissButton.setText(cancelButtonStr);
			mDismissButton.setOnClickListener(this);
		}
    }

	@Override
	public void onClick(View v)
	{
		if( v == mDismissButton )
		{
			OnDismiss();
		}
	}

	public void OnDismiss()
	{
		// Values below MEDIUM are SENSOR_STATUS_UNRELIABLE and SENSOR_STATUS_ACCURACY_LOW. In those
		// cases the user must confirm before leaving.
		if(mDeviceObj.GetAccuracy() < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
		{
			String theTitle = LanguageMgr.GetText( "compass_calibration_key", "app_gui_lan", "Compass Calibration" );
			String theMsg = LanguageMgr.GetText( "ask_complete_calibration_key", "app_gui_lan", "Are you sure you don't want to complete the compass calibration?\nOrientation may not work well." );
			String[] theButt = { LanguageMgr.GetText( "back_to_calibration_key", "app_gui_lan", "Back to Calibration" ), LanguageMgr.GetText( "dismiss_key", "app_gui_lan", "Dismiss" ) };
			// The commands line up with the buttons by index: Back to Calibration has a null
			// command here, and Dismiss reports that the user quit early.
			Runnable[] theRuns = { null, new Runnable() { @Override public void run() { mDeviceObj.OnCalibrDialogDismiss(true); } } };

			// The confirmation is shown through the UiController at index 0, not by this dialog
			// itself.
			UiController.GetUiController( 0 ).MessageBox(theTitle, theMsg, theButt, theRuns);
		}
		else
			mDeviceObj.OnCalibrDialogDismiss(false);
	}

	public void OnAccuracyChanged(int inNewAccuracy)
	{
		if(mAccuracyTxtView != null)
		{
			// Any value other than these four constants leaves the label text unchanged.
			if(inNewAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE)
			{
				mAccuracyTxtView.setText(LanguageMgr.GetText("accuracy_unreliable_key", "app_gui_lan", "ACCURACY: UNRELIABLE"));
			} else if(inNewAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW)
			{
				mAccuracyTxtView.setText(LanguageMgr.GetText("accuracy_low_key", "app_gui_lan", "ACCURACY: LOW"));
			} else if(inNewAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
			{
				mAccuracyTxtView.setText(LanguageMgr.GetText("accuracy_medium_key", "app_gui_lan", "ACCURACY: MEDIUM"));
			} else if(inNewAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
			{
				mAccuracyTxtView.setText(LanguageMgr.GetText("accuracy_high_key", "app_gui_lan", "ACCURACY: HIGH"));
			}
		}

		// Runs even when the label is missing, and each HIGH report opens another success box.
		if(inNewAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
		{
			String theTitle = LanguageMgr.GetText("compass_calibration_key", "app_gui_lan", "Compass Calibration");
			String theMsg = LanguageMgr.GetText("calibration_success_key", "app_gui_lan", "The compass calibration was completed successfully.");
			String[] theButt = { LanguageMgr.GetText("ok_key", "app_gui_lan", "Ok") };
			Runnable[] theRuns = { new Runnable() { @Override public void run() { mDeviceObj.OnCalibrDialogDismiss(false); } } };

			UiController.GetUiController( 0 ).MessageBox(theTitle, theMsg, theButt, theRuns);
		}
	}
}
