/*
 * Shows a dialog where the user edits a latitude and a longitude, each as degree, minute and
 * second strings, then starts a fly-to or cancels. ShowDialog posts the work to the app handler,
 * where SetLatLon stores the starting strings before show() runs onCreate, which fills six
 * EditText fields from them. Go copies the fields back and queues two native calls, which get the
 * stored handle, on GeoFlyer3dSurface's event queue. Cancel and Back queue only the dismiss call,
 * and every path then closes the dialog.
 */
package com.mirimex.geoflyer3dmaps.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirimex.geoflyer3dmaps.GeoFlyer3dSurface;
import com.mirimex.geoflyer3dmaps.GeoFlyerApp;
import com.mirimex.geoflyer3dmaps.LanguageMgr;
import com.mirimex.geoflyer3dmaps.R;

public class FlyToDialog extends Dialog 
	implements View.OnClickListener, View.OnFocusChangeListener
{
	private Button mCancelButton;
	private Button mDoneButton;
	
	/**
	 * Three strings each, ordered degrees, minutes, seconds; SetLatLon replaces these with the
	 * caller's arrays, so OnDone writes the edited text into those same arrays.
	 */
	private String[] mLatDMS = {"", "", ""};
	private String[] mLonDMS = {"", "", ""};
	
	/**
	 * Parallel arrays where index 0 to 2 hold the latitude degree, minute and second fields and 3
	 * to 5 the longitude ones, with mIdArray keeping each field's view id for onFocusChange.
	 */
	private EditText[] mTextArray = new EditText[6];
	private int[] mIdArray = new int[6];
	
	private long mCppObj = 0;
	
	protected FlyToDialog(Activity activity, long inCppObj) 
	{
		super(activity, R.style.TransparentDialog);
		
		mCppObj = inCppObj;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Dialog.onTouchEvent sees only touches that no child view consumed; on finger lift the
		// keyboard is hidden using the window token of the focused view.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		return false; // we don't want to swallow the event.
	}
	
	public void onFocusChange(View v, boolean hasFocus) 
	{
		// Only focus loss matters, and only for views whose id matches one of the six registered
		// fields; the loop stops at the first match.
		if (!hasFocus)
		{
			int i;
			
			for (i=0; i<mIdArray.length; i++)
			{
				if (v.getId() == mIdArray[i])
				{
					if (!mTextArray[i].hasFocus())
					{
						InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					
					break;
				}
			}
		}
	}
	
	public static void ShowDialog(final long inCppObj, final String[] inLatDMS, final String[] inLonDMS)
	{
		// The dialog is built and shown inside the posted Runnable, on the app handler's thread,
		// for whichever activity is current when it runs; SetLatLon must come before show()
		// because onCreate reads the arrays.
		GeoFlyerApp.getInstance().getHandler().post (new Runnable() 
		{			
			@Override
			public void run() 
			{
				FlyToDialog outDlog = new FlyToDialog(GeoFlyerApp.getInstance().getCurrentActivity(), inCppObj);
				outDlog.SetLatLon(inLatDMS, inLonDMS);
				outDlog.show();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The layout and fields are built only on a fresh create or when the app's
		// mLauchedCorrectly flag is set; otherwise the dialog gets no content and the field arrays
		// stay empty.
		if (savedInstanceState == null || GeoFlyerApp.getInstance().mLauchedCorrectly == true)
		{
			setContentView(R.layout.dialog_fly_to_pos);
			
			TextView tv = (TextView)findViewById(R.id.dialogTitle);
			if (tv != null)
			{
				String titleStr = LanguageMgr.GetText("fly_to_key", "app_gui_lan", "Fly To Position");
				tv.setText(titleStr);
			}
			
			tv = (TextView)findViewById(R.id.latitudeLabel);
			if (tv != null)
			{
				String titleStr = LanguageMgr.GetText("latitude_key", "app_gui_lan", "Latitude");
				tv.setText(titleStr);
			}
			
			tv = (TextView)findViewById(R.id.longitudeLabel);
			if (tv != null)
			{
				String titleStr = LanguageMgr.GetText("longitude_key", "app_gui_lan", "Longitude");
				tv.setText(titleStr);
			}
			
			mCancelButton =  (Button)findViewById(R.id.cancelButton);
			if (mCancelButton != null)
			{
				String cancelButtonStr = LanguageMgr.GetText("cancel_key", "app_gui_lan", "Cancel");
				mCancelButton.setText(cancelButtonStr);
				mCancelButton.setOnClickListener(this);
			}
			
			mDoneButton =  (Button)findViewById(R.id.doneButton);
			if (mDoneButton != null)
			{
				String doneButtonStr = LanguageMgr.GetText("go_key", "app_gui_lan", "Go");
				mDoneButton.setText(doneButtonStr);
				mDoneButton.setOnClickListener(this);
			}
			
			// Each field's id and view share one index, and the field shows the string at the
			// matching position, so index 4 shows mLonDMS[1].
			mIdArray[0] = R.id.latDegEdit;
			mTextArray[0] = (EditText)findViewById(R.id.latDegEdit);
			if (mTextArray[0] != null)
			{
				mTextArray[0].setText(mLatDMS[0]);
				mTextArray[0].setOnFocusChangeListener(this);
			}
			
			mIdArray[1] = R.id.latMinEdit;
			mTextArray[1] = (EditText)findViewById(R.id.latMinEdit);
			if (mTextArray[1] != null)
			{
				mTextArray[1].setText(mLatDMS[1]);
				mTextArray[1].setOnFocusChangeListener(this);
			}
			
			mIdArray[2] = R.id.latSecEdit;
			mTextArray[2] = (EditText)findViewById(R.id.latSecEdit);
			if (mTextArray[2] != null)
			{
				mTextArray[2].setText(mLatDMS[2]);
				mTextArray[2].setOnFocusChangeListener(this);
			}
			
			mIdArray[3] = R.id.lonDegEdit;
			mTextArray[3] = (EditText)findViewById(R.id.lonDegEdit);
			if (mTextArray[3] != null)
			{
				mTextArray[3].setText(mLonDMS[0]);
				mTextArray[3].setOnFocusChangeListener(this);
			}
			
			mIdArray[4] = R.id.lonMinEdit;
			mTextArray[4] = (EditText)findViewById(R.id.lonMinEdit);
			if (mTextArray[4] != null)
			{
				mTextArray[4].setText(mLonDMS[1]);
				mTextArray[4].setOnFocusChangeListener(this);
			}
			
			mIdArray[5] = R.id.lonSecEdit;
			mTextArray[5] = (EditText)findViewById(R.id.lonSecEdit);
			if (mTextArray[5] != null)
			{
				mTextArray[5].setText(mLonDMS[2]);
				mTextArray[5].setOnFocusChangeListener(this);
			}
		}
	}
	
	private void SetLatLon(String[] inLatDMS, String[] inLonDMS)
	{
		mLatDMS = inLatDMS;
		mLonDMS = inLonDMS;
	}
	
	@Override
	public void onClick(View v) 
	{
		if (v == mDoneButton)
			OnDone();
		else if (v == mCancelButton)
			OnCancel();
	}
	
	protected void OnDone()
	{
		int i;
		
		// Fields are read back by index, with longitude taken from i+3, so i=1 reads index 4, the
		// longitude minutes field.
		for (i=0; i<3; i++)
			mLatDMS[i] = mTextArray[i].getText().toString();
		
		for (i=0; i<3; i++)
			mLonDMS[i] = mTextArray[i+3].getText().toString();
		
		// Position goes before the dismiss notice, and both read mLatDMS and mLonDMS when the
		// queued Runnable runs, not when it is queued.
		GeoFlyer3dSurface.sFlyer3dSurface.queueEvent(new Runnable(){ public void run() 
		{  
			C_OnFlyToPosition(mCppObj, mLatDMS, mLonDMS);	
			C_OnFlyToDlogDismiss(mCppObj);
		}});

		dismiss();
	}
	
	protected void OnCancel()
	{
		// Cancel only reports that the dialog closed; no position is sent.
		GeoFlyer3dSurface.sFlyer3dSurface.queueEvent(new Runnable(){ public void run() 
		{  
			C_OnFlyToDlogDismiss(mCppObj);
		}});

		dismiss();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back behaves exactly like Cancel.
		OnCancel();
	}
	
	private native void C_OnFlyToPosition(long cppObj, String[] latDMS, String[] lonDMS);
	private native void C_OnFlyToDlogDismiss(long cppObj);
}
