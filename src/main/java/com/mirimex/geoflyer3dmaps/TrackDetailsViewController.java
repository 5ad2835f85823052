/*
 * Shows and edits the details of one GPS track or route. onCreate reads is_route, route_id and
 * route_idx from the intent extras, fetches the route info through TracksViewController, and
 * InitViews fills the name, the notes and a label/value info list. The Modify/Save menu item
 * switches between view and edit mode through EnableEdit and DisableEdit, which snapshot and
 * restore the name and notes so that CommitChanges writes back only the fields that changed.
 * Saving, deleting, Home and Back all go through CloseActivity, which returns RESULT_OK only when
 * mModified was set. Convert-to-route runs on a worker thread and reports its result on the UI
 * thread through a Handler.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class TrackDetailsViewController extends AppCompatActivity
{
	/**
	 * Record for the displayed item; its mId and mIdx are passed to every controller call, and it
	 * is set to null in CloseActivity.
	 */
	TracksViewController.RouteInfo mRouteInfo;
	/**
	 * Name and notes captured when editing begins; non-null only while editing. CommitChanges
	 * compares against them, and DisableEdit writes them back into the fields when they are still
	 * set, which is how Cancel discards typed text.
	 */
	String mPrevName;
	String mPrevNotes;

	MenuItem mEditMenuItem;
	MenuItem mCancelMenuItem;
	MenuItem mDeleteMenuItem;
	MenuItem mConvertToRouteMenuItem;
	MenuItem mSaveMenuItem;
	EditText mNameEdit;
	EditText mNotesEdit;

	boolean mIsRoute = false;
	boolean mIsNew = false;
	/**
	 * mEditing is true between EnableEdit and DisableEdit; mModified is set by any save or delete
	 * and decides the result code.
	 */
	boolean mEditing = false;
	boolean mModified = false;


	//-----------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// On a restore from saved state, the layout is built only when mLauchedCorrectly is true.
		// Otherwise the views and mRouteInfo stay null, and the null checks on the edit fields in
		// the menu code cover that case.
		if ((null == savedInstanceState) || GeoFlyerApp.getInstance().mLauchedCorrectly == true)
		{
			setContentView(R.layout.activity_track_details_view);

			Bundle b = getIntent().getExtras();

			mIsRoute = b.getBoolean("is_route");
			String id = b.getString("route_id");
			int idx = b.getInt("route_idx");

			// A null id means a new item, so an empty id and index 0 are passed instead.
			if (null != id)
			{
				mRouteInfo = TracksViewController.C_GetRouteInfo(mIsRoute, id, idx);
			}
			else
			{
				mIsNew = true; //This is a new track
				mRouteInfo = TracksViewController.C_GetRouteInfo(mIsRoute, "", 0);
			}

			InitViews();
		}
	}

	//-----------------------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_track_details_view, menu);

		// Menu items are kept so EnableEdit and DisableEdit can retitle or hide them later; each
		// is null-checked in case the menu resource lacks it.
		mEditMenuItem = menu.findItem(R.id.action_edit);
		if (mEditMenuItem != null)
			mEditMenuItem.setTitle(LanguageMgr.GetText("modify_key", "app_gui_lan", "Modify"));

		mCancelMenuItem = menu.findItem(R.id.action_cancel);
		if (mCancelMenuItem != null)
			mCancelMenuItem.setTitle(LanguageMgr.GetText("cancel_key", "app_gui_lan", "Cancel"));

		mDeleteMenuItem = menu.findItem(R.id.action_delete);
		if (mDeleteMenuItem != null)
			mDeleteMenuItem.setTitle(LanguageMgr.GetText("delete_key", "app_gui_lan", "Delete"));

		mConvertToRouteMenuItem = menu.findItem(R.id.convert_to_route);
		if (mConvertToRouteMenuItem != null)
		{
			mConvertToRouteMenuItem.setTitle(LanguageMgr.GetText("convert_to_route_key", "app_gui_lan", "Convert To Route"));
			// Conversion is offered only for tracks.
			mConvertToRouteMenuItem.setVisible(!mIsRoute);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			ab.setDisplayShowTitleEnabled(true);
		}
		String title;
		if (mIsRoute)
			title = LanguageMgr.GetText("route_details_title_key", "app_gui_lan", "Route Details");
		else
			title = LanguageMgr.GetText("track_details_title_key", "app_gui_lan", "GPS Track Details");
		if (ab != null)
			ab.setTitle(title);

		// A new item opens straight in edit mode. This is done here rather than in onCreate
		// because EnableEdit adjusts menu items that exist only after inflation.
		if (mIsNew)
		{
			EnableEdit();
		}

		return true;
	}

	//-----------------------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean bProcessed = false;

		int id = item.getItemId();
		switch (id)
		{
			case android.R.id.home:
				bProcessed = true;
				CloseActivity();
				break;

			// This item doubles as Save: while editing it commits and leaves edit mode, and
			// clearing mIsNew lets later edits show Cancel.
			case R.id.action_edit: //Modify / Save
				bProcessed = true;
				if (mEditing)
				{
					OnActionDone();
					mIsNew = false;
				}
				else
					EnableEdit();
				break;

			// DisableEdit alone, with the snapshots still set, restores the text captured by
			// EnableEdit.
			case R.id.action_cancel:
				bProcessed = true;
				DisableEdit();
				break;

			case R.id.action_delete:
				bProcessed = true;
				OnDeleteRoute();
				break;

			case R.id.convert_to_route:
				bProcessed = true;
				// Conversion only starts when the license check passes; the item is consumed
				// either way.
				if(LicenseMgr.GetLicenseMgr().IsFullFeatureAvailable("convert_to_route_key", null))
					OnConvertToRoute();
				break;
		}

		// action_settings is consumed with no action, and unknown items go to the superclass.
		if (bProcessed == false)
		{
			if (id == R.id.action_settings)
				return true;
			else
				return super.onOptionsItemSelected(item);
		}
		else
			return true;
	}

	//-----------------------------------------------------------------------------------------------------------
	private void OnDeleteRoute()
	{
		// AlertDialog builder instance to build the alert dialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// Set the dialog title
		if (mIsRoute)
			alertDialogBuilder.setTitle(LanguageMgr.GetText("routes_txt", "iphone_gui_lan", "Routes"));
		else
			alertDialogBuilder.setTitle(LanguageMgr.GetText("gps_tracks_txt", "iphone_gui_lan", "GPS Tracks"));

		// Set the message show for the Alert time
		if (mIsRoute)
			alertDialogBuilder.setMessage(LanguageMgr.GetText("delete_route_confirmation_key", "app_gui_lan", "Are you sure you want to delete this route?"));
		else
			alertDialogBuilder.setMessage(LanguageMgr.GetText("delete_track_confirmation_key", "app_gui_lan", "Are you sure you want to delete this GPS track?"));
		alertDialogBuilder.setInverseBackgroundForced(true);

		// Set alert dialog cancelable to false which mean that back press button will not dismiss the alert
		alertDialogBuilder.setCancelable(false);

		// Set a click listener for the delete button
		alertDialogBuilder.setPositiveButton(LanguageMgr.GetText("delete_key", "app_gui_lan", "Delete"), new DialogInterface.OnClickListener()
		{
			// Runs only on confirmation; the negative button just dismisses the dialog.
			@Override
			public void onClick(DialogInterface dialog, int inButtonIdx)
			{
				DoDeleteRoute();
			}
		});
		// Set the negative button, which just dismisses the dialog
		alertDialogBuilder.setNegativeButton(LanguageMgr.GetText("cancel_key", "app_gui_lan", "Cancel"), null);

		// Finally show up the alert dialog that contains all the above elements
		alertDialogBuilder.show();
	}

	//-----------------------------------------------------------------------------------------------------------
	private void DoDeleteRoute()
	{
		TracksViewController.C_DeleteRoute(mIsRoute, mRouteInfo.mId, mRouteInfo.mIdx);
		// Marked modified so the caller receives RESULT_OK after a delete.
		mModified = true;
		CloseActivity();
	}

	//-----------------------------------------------------------------------------------------------------------
	private void OnActionDone()
	{
		// Set on every save, even when neither field changed.
		mModified = true;
		// CommitChanges must run first. It clears the snapshots, so DisableEdit then keeps the
		// typed text; in the reverse order the text would be reverted before it is saved.
		CommitChanges();
		DisableEdit();
	}

	//-----------------------------------------------------------------------------------------------------------
	private void EnableEdit()
	{
		mEditing = true;
		if (mNameEdit != null)
		{
			// Editable fields become touch-focusable with a white background, and their current
			// text is snapshotted.
			mNameEdit.setFocusableInTouchMode(true);
			mNameEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_edit_white));
			mPrevName = mNameEdit.getText().toString();
		}
		if (mNotesEdit != null)
		{
			mNotesEdit.setFocusableInTouchMode(true);
			mNotesEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_edit_white));
			mPrevNotes = mNotesEdit.getText().toString();
		}
		if (mEditMenuItem != null)
			mEditMenuItem.setTitle(LanguageMgr.GetText("save_key", "app_gui_lan", "Save"));
		if (mCancelMenuItem != null)
			mCancelMenuItem.setVisible(!mIsNew);
		if (mConvertToRouteMenuItem != null)
			mConvertToRouteMenuItem.setVisible(false);
	}

	//-----------------------------------------------------------------------------------------------------------
	private void DisableEdit()
	{
		mEditing = false;
		// The keyboard is hidden only when focus is in one of the two edit fields.
		View view = this.getCurrentFocus();

		if (view == mNameEdit || view == mNotesEdit)
		{
			//This is to hide soft keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			view.clearFocus();
		}

		if (mNameEdit != null)
		{
			mNameEdit.setFocusableInTouchMode(false);
			mNameEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_edit_gray));
			// A snapshot is still present only on the Cancel path, so only that path restores the
			// old text.
			if (mPrevName != null)
				mNameEdit.setText(mPrevName);
			mPrevName = null;
		}
		if (mNotesEdit != null)
		{
			mNotesEdit.setFocusableInTouchMode(false);
			mNotesEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_edit_gray));
			if (mPrevNotes != null)
				mNotesEdit.setText(mPrevNotes);
			mPrevNotes = null;
		}

		if (mEditMenuItem != null)
			mEditMenuItem.setTitle(LanguageMgr.GetText("modify_key", "app_gui_lan", "Modify"));
		if (mCancelMenuItem != null)
			mCancelMenuItem.setVisible(false);
		if (mConvertToRouteMenuItem != null)
			mConvertToRouteMenuItem.setVisible(!mIsRoute);
	}

	//-----------------------------------------------------------------------------------------------------------
	private void CommitChanges()
	{
		String currName = mNameEdit.getText().toString();
		String currNotes = mNotesEdit.getText().toString();

		// Only changed fields are written back. For example, a name edited from "A" to "B" calls
		// C_SetRouteName with "B", while "A" left as "A" makes no call. Notes are handled the same
		// way.
		if (mPrevName != null && !mPrevName.equals(currName))
			TracksViewController.C_SetRouteName(mIsRoute, mRouteInfo.mId, mRouteInfo.mIdx, currName);
		if (mPrevNotes != null && !mPrevNotes.equals(currNotes))
			TracksViewController.C_SetRouteNotes(mIsRoute, mRouteInfo.mId, mRouteInfo.mIdx, currNotes);

		mPrevName = null;
		mPrevNotes = null;
	}

	//-----------------------------------------------------------------------------------------------------------
	private void CloseActivity()
	{
		// Leaving while editing saves the edits, so Back and Home never silently discard them.
		if (mEditing)
			OnActionDone();

		mRouteInfo = null;
		if (mModified)
			setResult(RESULT_OK);
		else
			setResult(RESULT_CANCELED);
		finish();
	}

	//-----------------------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed()
	{
		CloseActivity();
	}

	//-----------------------------------------------------------------------------------------------------------
	@Override
	public void onStop()
	{
		// The controller is notified on every stop of the activity, not only when it is closed.
		TracksViewController.C_SaveCurrentTrackCompleted();
		super.onStop();
	}

	//-----------------------------------------------------------------------------------------------------------
	private void InitViews()
	{
		// Labels are filled from localized text, with English fallbacks.
		TextView tv = (TextView)findViewById(R.id.track_name_label);
		if (tv!=null)
			tv.setText(LanguageMgr.GetText("name_label_txt","app_gui_lan","Name"));

		mNameEdit = (EditText)findViewById(R.id.track_name_edit);
		if (mNameEdit != null)
		{
			mNameEdit.setText(mRouteInfo.mName);
			mNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// The keyboard's Done action saves and leaves edit mode; returning false lets
					// the default editor handling continue.
					if (actionId == EditorInfo.IME_ACTION_DONE)
						OnActionDone();
					return false;
				}
			});


		}

		tv = (TextView)findViewById(R.id.track_info_label);
		if (tv!=null)
			tv.setText(LanguageMgr.GetText("info_label_txt","app_gui_lan","Info"));

		tv = (TextView)findViewById(R.id.track_notes_label);
		if (tv!=null)
			tv.setText(LanguageMgr.GetText("personal_notes_txt","app_gui_lan","Personal Notes"));

		mNotesEdit = (EditText)findViewById(R.id.track_notes_edit);
		if (mNotesEdit != null)
		{
			// Notes come from a separate controller call rather than from mRouteInfo.
			String notes = TracksViewController.C_GetRouteNotes(mIsRoute, mRouteInfo.mId, mRouteInfo.mIdx);
			mNotesEdit.setText(notes);
			mNotesEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					if (actionId == EditorInfo.IME_ACTION_DONE)
						OnActionDone();
					return false;
				}
			});
		}


		ListView lv = (ListView)findViewById(R.id.track_info_list);
		if (lv != null)
		{
			// Label/value pairs, stored one after the other
			final String [] infoTxt = TracksViewController.C_GetRouteTextInfo(mIsRoute, mRouteInfo.mId, mRouteInfo.mIdx);

			BaseAdapter adapter = new BaseAdapter()
			{
				@Override
				public int getCount()
				{
					// One row per label/value pair. For example, 6 strings give 3 rows; with an
					// odd length the last unpaired label is dropped.
					return infoTxt.length/2;
				}

				@Override
				public Object getItem(int position)
				{
					// Rows are built from the position alone, so no item objects or ids are
					// supplied.
					return null;
				}

				@Override
				public long getItemId(int position)
				{
					return 0;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					// A fresh row is inflated on each call; convertView is not reused.
					View view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_trackinfo_list, null);

					// Row n reads entries 2n and 2n+1, so row 1 shows entries 2 and 3.
					String labelStr = infoTxt[position*2];
					String valueStr = infoTxt[position*2+1];

					TextView label = (TextView)view.findViewById(R.id.trackdetail_label);
					if (label != null)
						label.setText(labelStr);

					TextView value = (TextView)view.findViewById(R.id.trackdetail_value);
					if (value != null)
						value.setText(valueStr);

					return view;
				}
			};
			lv.setAdapter(adapter);
		}
	}

	//-----------------------------------------------------------------------------------------------------------
	public void OnConvertToRoute()
	{
		final UiController controller = UiController.GetUiController(0);
		// The waiting dialog is shown before the worker starts, and the posted callback dismisses
		// it.
		controller.ShowWaitingDialog(LanguageMgr.GetText("converting_to_route_key", "app_gui_lan","Converting to route..."), true, false, false);

		// This Handler is created on the thread that calls OnConvertToRoute, here the UI thread
		// from the menu handler, so the posted result code runs there.
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The conversion runs off the UI thread and reads mRouteInfo from the worker
				// thread.
				final int errCode = TracksViewController.C_ConvertToRoute(mRouteInfo.mId, mRouteInfo.mIdx);

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						controller.DismissWaitingDialog();

						String title = LanguageMgr.GetText("convert_to_route_key", "app_gui_lan", "Convert To Route");
						// 0 means success. Any other code is appended to the failure text, so code
						// 3 shows "... (3 )".
						if (errCode == 0)
						{
							String msg = LanguageMgr.GetText("operation_succeded_key", "app_gui_lan", "Operation done successfully");
							UiController.GetUiController(0).MessageBox(title, msg, null, UiController.kNormal);
						}
						else
						{
							String msg = LanguageMgr.GetText("operation_failed_key", "app_gui_lan", "Operation failed due to an internal error") + " (" + String.valueOf(errCode) + " )";
							UiController.GetUiController(0).MessageBox(title, msg, null, UiController.kAlert);
						}
					}
				});
			}
		});
		// Conversion does not set mModified, so it alone does not change the result code returned
		// on close.
		thread.start();
	}
}
