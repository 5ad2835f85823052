/*
 * Shows a login form with username, password and a remember checkbox, whose title, texts, sign-up
 * link and callbacks are stored by setters before it is shown, since onCreate only reads the
 * stored values. Clicking Login copies the fields back into the stored values, runs the login
 * Runnable, then dismisses, so that Runnable can read them through GetUsername, GetPassword and
 * GetRememberLogin. Cancel runs the cancel Runnable and Back runs the dismiss Runnable, each
 * before closing.
 */
package com.mirimex.geoflyer3dmaps.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.BaseMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mirimex.geoflyer3dmaps.LanguageMgr;
import com.mirimex.geoflyer3dmaps.R;

public class LoginDialog extends Thread3dDialog 
	implements View.OnClickListener
{
	private Button mLoginButton;
	private Button mOtherButton;
	
	private String mLoginButtonStr;
	private String mCancelButtonStr;
	private String mRememberLoginStr;
	
	/**
	 * Empty by default, so the title view shows no text unless SetTitleString is called before
	 * show().
	 */
	private String mTitleStr = "";
	
	private String mUsername;
	private String mPassword;
	private String mSignUpUrl;
	private boolean mRememberLogin = false;
	
	private Runnable mLoginCmd;
	private Runnable mCancelCmd;
	private Runnable mDismissCmd;
	
	private Activity mCallerActivity;

	public LoginDialog(Activity activity, Handler inHandler, boolean isOnRenderThread, Runnable inLoginCmd ) 
	{
		super(activity, R.style.TransparentDialog, inHandler, isOnRenderThread);

		mLoginCmd = inLoginCmd;
		mCallerActivity = activity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_login);
		
		TextView title = (TextView)findViewById(R.id.dialogTitle);
		if (title != null)
			title.setText(mTitleStr);
		
		EditText edit = (EditText)findViewById(R.id.usernameField);
		if (mUsername != null && edit != null)
			edit.setText (mUsername);
		
		edit = (EditText)findViewById(R.id.passwordField);
		if (mPassword != null && edit != null)
			edit.setText (mPassword);
		
		CheckBox   cb = (CheckBox)findViewById(R.id.rememberMeCheck); 
		if (cb != null)
		{
			cb.setChecked(mRememberLogin);
			// A null string falls back to the LanguageMgr text, so a setter called before show()
			// overrides the default.
			if (mRememberLoginStr == null)
				mRememberLoginStr = LanguageMgr.GetText("remember_login_key", "app_gui_lan", "Remember my credentials");
			cb.setText(mRememberLoginStr);
		}
		
		mLoginButton = (Button)findViewById(R.id.loginButton);
		if (mLoginButton != null)
		{
			if (mLoginButtonStr == null)
				mLoginButtonStr = LanguageMgr.GetText("login_key", "app_gui_lan", "Login");
			mLoginButton.setText (mLoginButtonStr);
			mLoginButton.setOnClickListener (this);
		}
		
		mOtherButton = (Button)findViewById(R.id.cancelButton);
		if (mCancelButtonStr == null)
			mCancelButtonStr = LanguageMgr.GetText("cancel_key", "app_gui_lan", "Cancel");
		if (mOtherButton != null)
		{
			// With a sign-up URL, the second button opens that URL through the caller activity,
			// and cancelling moves to the freeAccess text, which shows the cancel string parsed as
			// HTML; without a URL, the button cancels and freeAccess is hidden.
			if (mSignUpUrl != null)
			{
				mOtherButton.setText(LanguageMgr.GetText("sign_up_key", "app_gui_lan", "Sign Up"));
				mOtherButton.setOnClickListener (new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSignUpUrl));
						mCallerActivity.startActivity(browserIntent);
					}
				});
				
				TextView tv = (TextView)findViewById(R.id.freeAccess);
				if (tv != null)
				{
					tv.setText(Html.fromHtml (mCancelButtonStr));
					tv.setClickable (true);
					tv.setMovementMethod(new BaseMovementMethod());
					tv.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v) 
						{
							OnCancel();
						}
					});
				}
			}
			else
			{
				mOtherButton.setText (mCancelButtonStr);
				mOtherButton.setOnClickListener (new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						OnCancel();
					}
				});
				
				TextView tv = (TextView)findViewById(R.id.freeAccess);
				if (tv != null)
					tv.setVisibility (View.GONE);
			}
		}
	}
	
	/**
	 * Only stores the values; they reach the fields when onCreate runs, so call this before
	 * show().
	 */
	public void SetUsernamePassword(String inUsername, String inPasswd)
	{
		mUsername = inUsername;
		mPassword = inPasswd;
	}
	
	public String GetUsername()
	{
		return mUsername;
	}
	
	public String GetPassword()
	{
		return mPassword;
	}
	
	public void SetRememberLogin(boolean inRemember)
	{
		mRememberLogin = inRemember;
	}
	
	public boolean GetRememberLogin()
	{
		return mRememberLogin;
	}
	
	public void SetTitleString(String inString)
	{
		mTitleStr = inString;
	}
	
	public void SetLoginButtString(String inString)
	{
		mLoginButtonStr = inString;
	}
	
	public void SetCancelButtString(String inString)
	{
		mCancelButtonStr = inString;
	}
	
	public void SetSignUpUrl(String inString)
	{
		mSignUpUrl = inString;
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
		// Only the login button uses this listener, so only a login click re-reads the fields;
		// cancel and sign-up have their own listeners and leave the stored values unchanged.
		UpdateLogin();
		
		if (v == mLoginButton)
			OnLogin();
	}
	
	private void UpdateLogin()
	{
		EditText edit =  (EditText)findViewById(R.id.usernameField);
		if (edit != null)
			mUsername = edit.getText().toString();
		
		edit =  (EditText)findViewById(R.id.passwordField);
		if (edit != null)
			mPassword = edit.getText().toString();
		
		CheckBox   cb = (CheckBox)findViewById(R.id.rememberMeCheck); 
		if (cb != null)
			mRememberLogin = cb.isChecked();
	}
	
	protected void OnLogin()
	{
		if (mLoginCmd != null)
			mLoginCmd.run();
		
		dismiss();
	}
	
	protected void OnCancel()
	{
		if (mCancelCmd != null)
			mCancelCmd.run();
		
		dismiss();
	}
	
	protected void OnDismiss()
	{
		if (mDismissCmd != null)
			mDismissCmd.run();
		
		dismiss();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back first forwards to the caller activity's own back handling, then runs the dismiss
		// Runnable and closes.
		mCallerActivity.onBackPressed();
		OnDismiss();
	}
}
