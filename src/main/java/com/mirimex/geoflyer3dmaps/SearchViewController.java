/*
 * Place-search screen backed by a native controller handle. onCreate creates the handle, fills the
 * engine spinner, restores the last query and shows any results the controller still holds. The
 * keyboard's search or done action starts a native search and shows a cancelable waiting dialog.
 * Native code later calls OnSearchDone, which posts back to the app handler to reload the list or
 * report that nothing was found. Tapping a result or the quick-link button queues the selection
 * for the 3D thread once the 3D view resumes, then finishes the activity. onDestroy queues the
 * handle's destruction on that thread and zeroes the field.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirimex.geoflyer3dmaps.utils.WaitingDialog;

import java.util.ArrayList;
import java.util.List;

public class SearchViewController extends AppCompatActivity
{
	//=============================================================
	// Inner Types

	public class SearchResult {
		/**
		 * getView shows name as the main row, and builds the subtitle from catName and
		 * additionalStr.
		 */
		public String name = null;
		public String normName = null;
		public String additionalStr = null;
		public String catName = null;
	}

	/**
	 * Reads the activity's mSearchResults directly, so the list is refreshed by replacing that
	 * array and calling invalidateViews. A null array gives an empty list.
	 */
	class ListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mSearchResults == null ? 0 : mSearchResults.length;
		}

		@Override
		public Object getItem(int i) {
			return mSearchResults == null ? null : mSearchResults[i];
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View inView, ViewGroup viewGroup) {
			// A new row is inflated on each call and inView is not reused.
			View view = null;
			if (mSearchResults != null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_search_result, null);
				// The row position is kept as the tag so the shared click listener can recover
				// which result was tapped.
				view.setTag(Integer.valueOf(position));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						OnListItemClicked((Integer) view.getTag());
					}
				});

				SearchResult sr = mSearchResults[position];
				TextView tv = (TextView) view.findViewById(R.id.item_text);
				if (tv != null)
					tv.setText(sr.name);
				tv = (TextView) view.findViewById(R.id.subitem_text);
				if (tv != null) {
					// For example, catName "Lake" with additionalStr "Italy" gives "Lake - Italy",
					// while an empty catName gives just "Italy".
					String txt = sr.catName;
					if (txt.length() > 0)
						txt += " - ";
					txt += sr.additionalStr;
					tv.setText(txt);
				}
			}

			return view;
		}
	}

	//=============================================================
	// Data Members

	private long				mCppViewController = 0;

	private EditText			mSearchEdit;
	private ImageButton			mClearButton;
	private ImageView			mSearchIcon;

	private int					mInputType;
	private Spinner				mSelectEngineSpinner;
	private String []			mEngines;
	/**
	 * Mirrors the engine selected in the native controller. The spinner listener compares against
	 * it, so a callback for the already selected position neither reselects the engine nor clears
	 * results.
	 */
	private int					mSelectedEngineIdx;

	/**
	 * Null after ClearSearchResults until LoadSearchResults fetches the native results again.
	 */
	private SearchResult[]			mSearchResults;
	private ListView				mListView;

	/**
	 * Non-null only while a search is in progress. Cancel and completion both null it, so the next
	 * ShowWaitingDialog builds a new dialog.
	 */
	private WaitingDialog		mWaitingDlog;

	//=============================================================
	// Override

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// An activity recreated from saved state without a proper app launch returns here, before
		// any native controller exists, so mCppViewController stays 0.
		if (savedInstanceState != null && !GeoFlyerApp.getInstance().mLauchedCorrectly)
			return;

		setContentView(R.layout.activity_search_view);

		// Every native call in this class takes this handle, and only onDestroy releases it.
		long cppController = C_CreateSearchViewController();
		mCppViewController = cppController;

		mEngines = C_GetSearchEngines(cppController);
		mSelectEngineSpinner = (Spinner) findViewById(R.id.selectSearchEngine);
		if (mSelectEngineSpinner != null) {
			List<String> list = new ArrayList<>();
			for (String engineName : mEngines)
				list.add(engineName);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.search_spinner_item, list);
			dataAdapter.setDropDownViewResource(R.layout.search_dropdown_item);
			mSelectEngineSpinner.setAdapter(dataAdapter);

			// The selection is set before the listener is attached, and mSelectedEngineIdx already
			// holds that index when later callbacks arrive.
			mSelectedEngineIdx = C_GetSelectedEngine(mCppViewController);
			mSelectEngineSpinner.setSelection(mSelectedEngineIdx);
			mSelectEngineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					if (pos != mSelectedEngineIdx) {
						C_SelectEngine(mCppViewController, pos);
						mSelectedEngineIdx = pos;
						ClearSearchResults();
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		mSearchIcon = (ImageView) findViewById(R.id.searchIcon);
		mClearButton = (ImageButton)findViewById(R.id.clearSearchStringButt);
		if (mClearButton != null)
			mClearButton.setVisibility(View.INVISIBLE);

		mSearchEdit = (EditText)findViewById(R.id.searchNameEdit);
		mInputType = mSearchEdit.getInputType();
		if (mSearchEdit != null)
			SetupSearchEdit();

		SetupNearbySwitch();
		// The text watcher is attached only after the last query is restored, so this call syncs
		// the clear button and search icon with that text.
		OnSearchStringChanged();

		mListView = (ListView)findViewById(R.id.results_view);
		if (mListView != null) {
			ListViewAdapter adapter = new ListViewAdapter();
			mListView.setAdapter(adapter);
			// Shows results the native controller kept from an earlier search.
			LoadSearchResults();
		}

		LocalizeTexts();

		// Quick link button
		String quickLinkText = C_HasQuickLink(cppController);
		final Button quickLinkBtn = (Button)findViewById(R.id.flyToButton);
		// Null text hides the button. Empty text keeps the layout's own label, and any other text
		// replaces that label.
		if (quickLinkText == null) {
			quickLinkBtn.setVisibility(View.GONE);
		} else {
			if (quickLinkText.isEmpty() == false)
				quickLinkBtn.setText(quickLinkText);
			quickLinkBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Selection is deferred until the 3D view resumes and then run on the 3D
					// thread, while this activity closes at once; onDestroy queues the
					// controller's destruction after it.
					final long cppViewController = mCppViewController;
					View3DController.sView3DController.addResumeAction(new Runnable() {
						@Override
						public void run() {
							View3DController.sView3DController.ExecuteIn3dThread(new Runnable() {
								@Override
								public void run() {
									C_OnSelectQuickLink(cppViewController);
								}
							});
						}
					});
					CloseActivity();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search_view, menu);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			ab.setDisplayShowTitleEnabled(true);
		}

		String title = LanguageMgr.GetText("search_txt", "iphone_gui_lan", "Search");

		if (ab != null)
			ab.setTitle(title);

		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		// Dismissed here so the dialog does not outlive this activity's window.
		if (mWaitingDlog != null)
			mWaitingDlog.dismiss();
		// The handle is zeroed after destruction so it is never freed twice. The destruction runs
		// on the 3D thread, after a selection that a tapped result queued there.
		if (mCppViewController != 0) {
			final long cppViewController = mCppViewController;
			Runnable destroy = new Runnable() {
				@Override
				public void run() {
					C_DestroySearchViewController(cppViewController);
				}
			};
			// Without a 3D controller, the handle is freed at once on the current thread.
			if (View3DController.sView3DController != null)
				View3DController.sView3DController.ExecuteIn3dThread(destroy);
			else
				destroy.run();
			mCppViewController = 0;
		}
		super.onDestroy();
	}

	/***********************************************************************************************
	 * Search UI
	 */

	protected void SetupSearchEdit()
	{
		// Populate last search string
		String lastString = C_GetLastSearchString(mCppViewController);
		// An empty last query clears the field and opens the keyboard after a delay. Otherwise the
		// previous query is shown again.
		if (lastString.length() == 0)
			ClearSearchString(null);
		else
			mSearchEdit.setText(lastString);

		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Consume the action only when no search was done
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE)
					return !OnDoSearch();
				return false;
			}
		});

		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				OnSearchStringChanged();
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	public void OnSearchStringChanged()
	{
		Editable str = mSearchEdit.getText();
		// Non-empty text shows the clear button and hides the icon, and empty text does the
		// reverse. Nothing changes when the clear button is absent from the layout.
		if (mClearButton != null) {
			if (str.length() > 0) {
				mClearButton.setVisibility(View.VISIBLE);
				if (mSearchIcon != null)
					mSearchIcon.setVisibility(View.INVISIBLE);
			} else {
				mClearButton.setVisibility(View.INVISIBLE);
				if (mSearchIcon != null)
					mSearchIcon.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * SetupSearchEdit calls this with null, and the view argument is not read.
	 */
	public void ClearSearchString(View view) {
		mSearchEdit.setText("");
		ShowKeyboard();
	}

	private void ShowKeyboard()
	{
		// Focus and the soft keyboard are requested 100 ms later on the app handler instead of
		// immediately.
		GeoFlyerApp.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mSearchEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mSearchEdit, InputMethodManager.SHOW_IMPLICIT) ;
			}
		}, 100);
	}

	/***********************************************************************************************
	 * Nearby switch (local search)
	 */

	private void SetupNearbySwitch()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GeoFlyerApp.getInstance());
		// Defaults to off when the preference has never been saved.
		boolean nearbySwitch = prefs.getBoolean("local_search", false);
		SwitchCompat s = (SwitchCompat) findViewById(R.id.nearbySwitch);
		if (s != null)
			s.setChecked(nearbySwitch);
	}

	public void onNearbySwitch(View view)
	{
		// Changing the search scope makes the shown results stale, so they are cleared before the
		// new state is stored.
		ClearSearchResults();

		SwitchCompat nearby = (SwitchCompat)view;
		if (nearby != null) {
			boolean searchNearby = nearby.isChecked();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GeoFlyerApp.getInstance());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("local_search", searchNearby);
			// commit writes the preference synchronously before returning.
			editor.commit();
		}
	}

	/***********************************************************************************************
	 * Search code
	 */

	public void ClearSearchResults()
	{
		// Both the Java array and the native results are cleared, so a later LoadSearchResults
		// cannot bring old items back.
		mSearchResults = null;
		C_ClearSearchResults(mCppViewController);
		mListView.invalidateViews();
	}

	public boolean OnDoSearch()
	{
		boolean searchDone = false;
		boolean searchNearby = false;
		SwitchCompat nearby = (SwitchCompat) findViewById(R.id.nearbySwitch);
		if (nearby != null)
			searchNearby = nearby.isChecked();
		String str = mSearchEdit.getText().toString();
		ClearSearchResults();
		// The search scope comes from the switch's current state rather than the saved preference.
		// A false return means no search began: no dialog is shown and the method returns false.
		boolean searchStarted = C_Search(mCppViewController, str, searchNearby, 100);
		if (searchStarted) {
			ShowWaitingDialog();
			// Example: a started search for "a" shows the dialog but returns false, while "ab"
			// also returns true and drops focus from the field 50 ms later.
			if (str.length() >= 2) {
				GeoFlyerApp.getInstance().getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mSearchEdit.clearFocus();
					}
				}, 50);
				searchDone = true;
			}
		}
		return searchDone;
	}

	private void ShowWaitingDialog()
	{
		// A dialog left from an earlier search is reused with its text reset, and no second dialog
		// is created.
		if (mWaitingDlog == null) {
			// Create the waiting dialog
			mWaitingDlog = new WaitingDialog(this, GeoFlyerApp.getInstance().getHandler(), false);
			mWaitingDlog.SetTxtMessage(LanguageMgr.GetText("Searching_key", "app_gui_lan", "Searching..."));
			String cancelStr = LanguageMgr.GetText("cancel_key", "app_gui_lan", "Cancel");
			mWaitingDlog.SetupButton(cancelStr, new Runnable() {
				@Override
				public void run() {
					OnCancelSearch();
				}
			});
			mWaitingDlog.show();
		} else {
			mWaitingDlog.SetTxtMessage(LanguageMgr.GetText("Searching_key", "app_gui_lan", "Searching..."));
		}
	}

	private void OnCancelSearch()
	{
		// Nulling the field lets the next search create a fresh dialog.
		mWaitingDlog.dismiss();
		mWaitingDlog = null;
		C_CancelSearch(mCppViewController);
	}

	// OnSearchDone in post from thread
	public void OnSearchDone(final float inNearbyRadius)
	{
		// Dialog and list work run inside this posted task on the app handler, not on the calling
		// thread.
		GeoFlyerApp.getInstance().getHandler().post(new Runnable() {
			public void run() {
				if (mWaitingDlog != null) {
					mWaitingDlog.dismiss();
					mWaitingDlog = null;
				}

				// When there are zero results, the keyboard reopens and a message is shown, and
				// the nearby switch decides which message.
				int c = LoadSearchResults();
				if (c == 0) {
					ShowKeyboard();
					// No results message
					String title = LanguageMgr.GetText("search_txt", "iphone_gui_lan", "Search");
					String msg;
					SwitchCompat s = (SwitchCompat) findViewById(R.id.nearbySwitch);
					// inNearbyRadius is only used here, with one decimal: for example, 2.5 gives
					// "No results found within 2.5 km".
					if (s.isChecked())
						msg = String.format(LanguageMgr.GetText("no_results_nearby_notification_key", "app_gui_lan", "No results found within %.1f km"), inNearbyRadius);
					else
						msg = LanguageMgr.GetText("no_results_notification_key", "app_gui_lan", "No results found.");
					UiController.GetUiController(0).MessageBox(title, msg, null, UiController.kNormal);
				}
			}
		});
	}

	private int LoadSearchResults()
	{
		// Replaces the array that the adapter reads and redraws the list. The count drives the
		// no-results branch in OnSearchDone.
		mSearchResults = C_GetLastSearchResults(mCppViewController);
		mListView.invalidateViews();
		return mSearchResults.length;
	}

	/***********************************************************************************************
	 * Results Listview
	 */

	//
	// Handle back button pressed
	//
	@Override
	public void onBackPressed() {
		// Back, and the home button below, both leave through CloseActivity.
		CloseActivity();
	}

	//
	// onOptionsItemSelected
	//
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				CloseActivity();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void OnListItemClicked(final int inPosition)
	{
		// Move the action on 3d thread; onDestroy queues the controller's destruction after it.
		final long cppViewController = mCppViewController;
		// inPosition indexes mSearchResults and is passed to native code as the result index.
		View3DController.sView3DController.addResumeAction(new Runnable() {
			@Override
			public void run() {
				View3DController.sView3DController.ExecuteIn3dThread(new Runnable() {
					@Override
					public void run() {
						C_OnSelectResult(cppViewController, inPosition);
					}
				});
			}
		});
		CloseActivity();
	}

	// Other

	protected void CloseActivity()
	{
		// finish leads to onDestroy, which schedules release of the native handle.
		finish();
	}

	/***************************
	 * Localization
	 */

	private void LocalizeTexts()
	{
		SwitchCompat s = (SwitchCompat)findViewById(R.id.nearbySwitch);
		if (s != null)
			s.setText(LanguageMgr.GetText("Search_Local_key", "app_gui_lan", "Nearby"));

		final TextView t = (TextView)findViewById(R.id.searchServiceLabel);
		if (t != null) {
			t.setText(LanguageMgr.GetText("search_service_key", "app_gui_lan", "Servizio di Ricerca"));
			// After the first layout the listener removes itself and sizes the text by the label's
			// pixel width: for example, 450 px selects the medium size, 700 px the large size, and
			// 250 px keeps the layout size.
			t.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Remove the listener so it won't be fired anymore
					t.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// Width of the laid out view, in pixels
					int width = t.getWidth();
					// Widths of 300 to 599 px get the medium size, widths of 600 and more the
					// large size, and narrower labels keep the layout size.
					if (width >= 300 && width < 600)
						t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)getResources().getDimension(R.dimen.toolbar_label_text_size_medium));
					else if (width >= 600)
						t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)getResources().getDimension(R.dimen.toolbar_label_text_size_large));
				}
			});
		}
	}

	//=============================================================
	// Native C functions

	private native long C_CreateSearchViewController();
	/**
	 * Each method below takes as ctxt the handle returned by C_CreateSearchViewController.
	 */
	private native void C_DestroySearchViewController(long ctxt);
	private native String C_GetLastSearchString(long ctxt);

	private native String[] C_GetSearchEngines(long ctxt);
	private native int C_GetSelectedEngine(long ctxt);
	private native void C_SelectEngine(long ctxt, int engineIdx);

	/**
	 * Returns null for no quick link, empty text to keep the default label, or the label to show.
	 */
	private native String C_HasQuickLink(long ctxt);
	private native void C_OnSelectQuickLink(long ctxt);

	private native boolean C_IsNearbySearchAllowed(long ctxt);
	private native boolean C_Search(long ctxt, String searchString, boolean nearby, int limit);
	private native void C_CancelSearch(long ctxt);

	/**
	 * The returned array is what the list adapter indexes by position.
	 */
	private native SearchResult[] C_GetLastSearchResults(long ctxt);
	private native void C_ClearSearchResults(long ctxt);
	private native void C_AddResultsToWorld(long ctxt);
	private native void C_OnSelectResult(long ctxt, int resultIndex);

}
