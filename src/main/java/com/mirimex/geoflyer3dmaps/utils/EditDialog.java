/*
 * Shows a dialog with one text field, built on Thread3dDialog with the caller's handler and
 * render-thread flag. The caller sets the title, label, initial text and button strings before
 * showing it, because onCreate reads them; a null button string falls back to a localized default.
 * Either button first copies the field into mEditText, so the edit command can read it through
 * GetText, then runs its command and dismisses. Back passes to the activity's own back handling
 * and then runs the dismiss command.
 */
package com.mirimex.geoflyer3dmaps.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirimex.geoflyer3dmaps.LanguageMgr;
import com.mirimex.geoflyer3dmaps.R;

public class EditDialog extends Thread3dDialog implements View.OnClickListener, View.OnFocusChangeListener
{
	private Activity mCallerActivity;
	private Runnable mEditCmd;
	private Runnable mCancelCmd;
	private Runnable mDismissCmd;

	private Button mEditButton;
	private Button mCancelButton;

	private String mTitleStr = "";
	private String mEditLabel;
	private String mEditButtonStr;
	private String mCancelButtonStr;
	/**
	 * Holds the initial text before the dialog is shown and the typed text after a button click;
	 * GetText never reads the view directly.
	 */
	private String mEditText;

	public EditDialog(Activity activity, Handler inHandler, boolean isOnRenderThread, Runnable inEditCmd)
	{
		super(activity, R.style.TransparentDialog, inHandler, isOnRenderThread);
		mEditCmd = inEditCmd;
		mCallerActivity = activity;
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

	    // Returning false leaves the touch unconsumed, so normal handling still runs after the
	    // keyboard is hidden.
	    return false;
	}

    public void onFocusChange(View v, boolean hasFocus)
    {
    	if(!hasFocus && v.getId() == R.id.editText)
		{
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit);

		TextView theTitle = (TextView)findViewById(R.id.dialogTitle);
        
		if(theTitle != null)
			theTitle.setText(mTitleStr);

		TextView theInfoLabel = (TextView)findViewById(R.id.editLabel);

		if(theInfoLabel != null)
		{
			if(mEditLabel != null)
				theInfoLabel.setText(mEditLabel);
			else
				theInfoLabel.setText("");
		}

		EditText theEditText = (EditText)findViewById(R.id.editText);

		// With no initial text, the field keeps whatever the layout gives it.
		if(mEditText != null && theEditText != null)
			theEditText.setText(mEditText);
		if(theEditText != null)
			theEditText.setOnFocusChangeListener(this);

		mCancelButton = (Button)findViewById(R.id.cancelButton);

		if(mCancelButton != null)
		{
			// The default is stored back into the field, so later reads see the resolved text.
			if(mCancelButtonStr == null)
				mCancelButtonStr = LanguageMgr.GetText("cancel_key", "app_gui_lan", "Cancel");

			mCancelButton.setText(mCancelButtonStr);
			mCancelButton.setOnClickListener(this);
		}

		mEditButton = (Button)findViewById(R.id.editButton);

		if(mEditButton != null)
		{
			if(mEditButtonStr == null)
				mEditButtonStr = LanguageMgr.GetText("edit_key", "app_gui_lan", "Edit");

			mEditButton.setText(mEditButtonStr);
			mEditButton.setOnClickListener(this);
		}
    }

	public void SetText(String inText)
	{
		mEditText = inText;
	}

	public String GetText()
	{
		return mEditText;
	}

	public void SetTitleString(String inString)
	{
		mTitleStr = inString;
	}

	public void SetEditLabelString(String inLabelString)
	{
		mEditLabel = inLabelString;
	}

	public void SetEditButtString(String inString)
	{
		mEditButtonStr = inString;
	}

	public void SetCancelButtString(String inString)
	{
		mCancelButtonStr = inString;
	}

	public void SetCancelCommand(Runnable inCmd)
	{
		mCancelCmd = inCmd;
	}

	public void SetDismissCommand(Runnable inCmd)
	{
		mDismissCmd = inCmd;
	}

	@Override
	public void onClick(View v)
	{
		// Runs before either command, so a command calling GetText sees what the user typed.
		UpdateEdit();

		if( v == mEditButton )
		{
			OnEdit();
		}
		else if( v == mCancelButton )
		{
			OnCancel();
		}
	}

	private void UpdateEdit()
	{
		EditText theEditText = (EditText)findViewById(R.id.editText);

		if(theEditText != null)
			mEditText = theEditText.getText().toString();
	}
	
	protected void OnEdit()
	{
		if( mEditCmd != null )
			mEditCmd.run();

		// The command runs first, while the dialog is still open, then the dialog closes.
		dismiss();
	}

	protected void OnCancel()
	{
		if( mCancelCmd != null )
			mCancelCmd.run();

		dismiss();
	}

	protected void OnDismiss()
	{
		if(mDismissCmd != null)
			mDismissCmd.run();

		dismiss();
	}

	@Override
	public void dismiss()
	{
		super.dismiss();
	}

	@Override
	public void onBackPressed()
	{
		// The activity handles back before the dismiss command runs and the dialog closes.
		mCallerActivity.onBackPressed();
		OnDismiss();
	}
}
