/*
 * Shows a message with a spinner and one action button whose click, or a Back press, runs a cancel
 * Runnable and closes the dialog. Message and button text can be set before show(), when onCreate
 * applies them, or later, when the setters also update the live views. The shown message is saved
 * and restored with the dialog's instance state.
 */
package com.mirimex.geoflyer3dmaps.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirimex.geoflyer3dmaps.LanguageMgr;
import com.mirimex.geoflyer3dmaps.R;

public class WaitingDialog extends Thread3dDialog 
	implements View.OnClickListener
{
	static final String kMsgText = "txt_message";
	
	private Button mButton;
	private String mButtString;
	private TextView mMsgView;
	private ProgressBar mSpinnerView;
	private String mMsgString;
	
	private Runnable mCancelCommand = null;
	
	public WaitingDialog(Activity activity, Handler inHandler, boolean isOnRenderThread ) 
	{
		super(activity, R.style.TransparentDialog, inHandler, isOnRenderThread);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_waiting);
		
		mMsgView = (TextView)findViewById(R.id.waitingDlogMessageView);
		if (mMsgView != null)
			mMsgView.setText(mMsgString);
		
		mButton = (Button)findViewById(R.id.waitingActionButton);
		
		// A null button text defaults to the localized Cancel, while an empty text hides the
		// button and attaches no listener, as with SetupButton("", cmd) before show().
		if (mButtString == null)
			mButtString = LanguageMgr.GetText("cancel_key", "app_gui_lan", "Cancel");
		
		if (mButton != null)
		{
			if (mButtString.length() > 0)
			{
				mButton.setOnClickListener (this);
				mButton.setText (mButtString);
			}
			else
			{
				mButton.setVisibility (View.INVISIBLE);
			}
		}
		
		mSpinnerView = (ProgressBar)findViewById(R.id.waitingSpinnerView);
	}
	
	public void SetTxtMessage(String inMsg)
	{
		mMsgString = inMsg;
		if (mMsgView != null)
			mMsgView.setText (inMsg);
	}
	
	/**
	 * Needs onCreate to have run, since mButton is used without a null check.
	 */
	public void ShowCancelButton(boolean inShow)
	{
		if (inShow)
			mButton.setVisibility (View.VISIBLE);
		else
			mButton.setVisibility (View.INVISIBLE);
	}
	
	public void SetupButton(String inTxt, Runnable inCmd)
	{
		if (mButton != null)
		{
			// inCmd is stored whatever the text, but with an empty text the hidden button cannot
			// trigger it.
			if (inTxt.length() > 0)
			{
				mButton.setOnClickListener (this);
				mButton.setVisibility (View.VISIBLE);
				mButton.setText (inTxt);
			}
			else
			{
				mButton.setVisibility (View.INVISIBLE);
			}
		}
		
		mButtString = inTxt;
		mCancelCommand = inCmd;
	}
	
	public void SetCancelCommand(Runnable inCmd)
	{
		mCancelCommand = inCmd;
	}
	
	public void ShowSpinner(boolean inShow)
	{
		if (mSpinnerView != null)
		{
			if (inShow)
				mSpinnerView.setVisibility (View.VISIBLE);
			else
				mSpinnerView.setVisibility (View.INVISIBLE);
		}
	}
	
	protected void OnCancel()
	{
		if (mCancelCommand != null)
			mCancelCommand.run();

		dismiss();
	}
	
	@Override
	public void onClick(View v) 
	{
		OnCancel();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back cancels only while the button is visible, so a dialog with a hidden button ignores
		// Back and keeps waiting.
		if (mButton.getVisibility() == View.VISIBLE)
			OnCancel();
	}
	
	@Override
	public Bundle onSaveInstanceState()
	{
		Bundle savedInstanceState = super.onSaveInstanceState();
		
		// The displayed message is saved under kMsgText so onRestoreInstanceState can put it back.
		if (mMsgView != null)
			savedInstanceState.putCharSequence(kMsgText, mMsgView.getText());
		
		return savedInstanceState;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// The dialog is built and shown again as it was, then its message text is restored.
		super.onRestoreInstanceState(savedInstanceState);
		if (mMsgView != null)
			mMsgView.setText(savedInstanceState.getCharSequence(kMsgText));
	}
}
