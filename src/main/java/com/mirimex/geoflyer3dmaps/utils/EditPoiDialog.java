/*
 * Edits the name and description of a POI held by native code, which the long handle mCppObj
 * identifies. ShowDialog posts creation to the app handler, so it can be called off the UI thread;
 * it seeds both fields and shows the dialog. Done sends native code only the fields that changed,
 * with null for unchanged ones, and then reports the dismissal. Cancel and back only report the
 * dismissal. Native calls are queued through GeoFlyer3dSurface.queueEvent, while dismiss runs at
 * once.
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

public class EditPoiDialog extends Dialog implements View.OnClickListener, View.OnFocusChangeListener
{
	/**
	 * Passed back unchanged to each native call; this class never reads it.
	 */
	private long mCppObj;

	private Button mDoneButton;
	private Button mCancelButton;
	private EditText mNameEdit;
	private EditText mDescEdit;
	/**
	 * The starting values, which OnDone compares with the field text to detect edits.
	 */
	private String mName = "";
	private String mDescription = "";

	protected EditPoiDialog(Activity activity, long inCppObj)
	{
		super(activity, R.style.TransparentDialog);
		mCppObj = inCppObj;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Hide the soft keyboard when a touch ends
	    if (event.getAction() == MotionEvent.ACTION_UP)
		{
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow((getCurrentFocus()).getWindowToken(), 0);
		}

	    return false;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// The keyboard is hidden only if neither edit field has focus, so moving from name to
		// description keeps it open.
		if(!hasFocus)
		{
			if(v.getId() == R.id.poiNameEdit)
			{
				if (!mDescEdit.hasFocus())
				{
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			else if(v.getId() == R.id.descriptionEdit)
			{
				if (!mNameEdit.hasFocus())
				{
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
	}

	/**
	 * Unlike ShowDialog, this leaves the name and description empty and does not show the dialog.
	 */
	public static EditPoiDialog CreateEditPoiDialog(long inCppObj)
	{
		return new EditPoiDialog(GeoFlyerApp.getInstance().getCurrentActivity(), inCppObj);
	}

	public static void ShowDialog(long inCppObj, final String inPoiName, final String inPoiDesc)
	{
		GeoFlyerApp.getInstance().getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				EditPoiDialog outDlog = new EditPoiDialog(GeoFlyerApp.getInstance().getCurrentActivity(), inCppObj);
				outDlog.SetNameDescription(inPoiName, inPoiDesc);
				outDlog.show();
			}

		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Build no content when restored after an incorrect launch
		if(savedInstanceState != null && !GeoFlyerApp.getInstance().mLauchedCorrectly)
			return;

		setContentView(R.layout.dialog_edit_poi);

		TextView theTitle = (TextView)findViewById(R.id.dialogTitle);

		if(theTitle != null)
		{
			String titleStr = LanguageMgr.GetText("edit_poi_key", "app_gui_lan", "Edit POI");
			theTitle.setText(titleStr);
		}

		TextView theNameLabel = (TextView)findViewById(R.id.poiNameLabel);

		if(theNameLabel != null)
		{
			String titleStr = LanguageMgr.GetText("name_label_txt", "app_gui_lan", "Name");
			theNameLabel.setText(titleStr);
		}

		TextView theDescLabel = (TextView)findViewById(R.id.descriptionLabel);

		if(theDescLabel != null)
		{
			String titleStr = LanguageMgr.GetText("description_key", "app_gui_lan", "Description");
			theDescLabel.setText(titleStr);
		}

		mCancelButton = (Button)findViewById(R.id.cancelButton);

		if(mCancelButton != null)
		{
			String cancelButtonStr = LanguageMgr.GetText( "cancel_key", "app_gui_lan", "Cancel" );
			mCancelButton.setText(cancelButtonStr);
			mCancelButton.setOnClickListener(this);
		}

		mDoneButton = (Button)findViewById(R.id.doneButton);

		if(mDoneButton != null)
		{
			String doneButtonStr = LanguageMgr.GetText("done_key", "app_gui_lan", "Done");
			mDoneButton.setText(doneButtonStr);
			mDoneButton.setOnClickListener(this);
		}

		mNameEdit = (EditText)findViewById(R.id.poiNameEdit);
	
		if(mNameEdit != null)
		{
			mNameEdit.setText(mName);
			mNameEdit.setOnFocusChangeListener(this);
		}
		
		mDescEdit = (EditText)findViewById(R.id.descriptionEdit);

		if(mDescEdit != null)
		{
			mDescEdit.setText(mDescription);
			mDescEdit.setOnFocusChangeListener(this);
		}
	}	

	public void SetNameDescription(String inName, String inDesc)
	{
		mName = inName;
		mDescription = inDesc;
	}

	@Override
	public void onClick(View v)
	{
		if( v == mDoneButton )
		{
			OnDone();
		}
		else if( v == mCancelButton )
		{
			OnCancel();
		}
	}

	protected void OnDone()
	{
		String newName = null;
		String newDesc = null;

		if(mNameEdit != null)
		{
			// For example, with mName "Hill" and unchanged text, newName stays null; if the user
			// types "Peak", newName becomes "Peak".
			if (!mName.equals(mNameEdit.getText().toString()))
				newName = mNameEdit.getText().toString();
		}

		if(mDescEdit != null)
		{
			if (!mDescription.equals(mDescEdit.getText().toString()))
				newDesc = mDescEdit.getText().toString();
		}

		final String theName = newName;
		final String theDesc = newDesc;

		GeoFlyer3dSurface.sFlyer3dSurface.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				// The set call is skipped when neither field changed, but the dismissal is
				// reported in every case, after any update.
				if(theName != null || theDesc != null)
					C_OnSetPoiNameDescription(mCppObj, theName, theDesc );
			
				C_OnEditPoiDlogDismiss(mCppObj);
			}

		});

		// The dialog closes at once, while the queued native calls run later on the surface's
		// event queue.
		dismiss();
	}

	protected void OnCancel()
	{
		GeoFlyer3dSurface.sFlyer3dSurface.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				C_OnEditPoiDlogDismiss(mCppObj);
			}

		});

		dismiss();
	}

	@Override
	public void onBackPressed()
	{
		// Back counts as Cancel, so native code is told of the dismissal and no edits are sent.
		OnCancel();
	}

	/**
	 * Implemented in native code and called only from runnables queued to the surface.
	 */
	private native void C_OnSetPoiNameDescription(long inCppObj, String inName, String inDesc);
	private native void C_OnEditPoiDlogDismiss(long inCppObj);
}
