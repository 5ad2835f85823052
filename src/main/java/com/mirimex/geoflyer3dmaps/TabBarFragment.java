/*
 * Shows a four-button tab bar with localized labels and reports tab changes to HomeActivity. Home
 * counts as selected from the start. A click on any button other than the current one records it
 * as selected and calls SetContents with the new and previous ids. SetCurrentButton checks a
 * button in the radio group and simulates its click, so it follows the same path.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

public class TabBarFragment extends Fragment implements View.OnClickListener
{

	private Button mSelectedButton = null;

	private View mView;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle inSavedInstanceState)
	{
		mView = inflater.inflate (R.layout.tab_bar_fragment, container, false);
		Button b = (Button) mView.findViewById (R.id.homeButton);
		b.setOnClickListener (this);
		mSelectedButton = b;
		b.setText (LanguageMgr.GetText ("home_key", "app_gui_lan", "Home"));

		b = (Button) mView.findViewById (R.id.helpButton);
		b.setOnClickListener (this);
		b.setText (LanguageMgr.GetText ("help_key", "app_gui_lan", "Help"));

		b = (Button) mView.findViewById (R.id.settingsButton);
		b.setOnClickListener (this);
		b.setText (LanguageMgr.GetText ("settings_key", "app_gui_lan", "Settings"));

		b = (Button) mView.findViewById (R.id.creditsButton);
		b.setOnClickListener (this);
		b.setText (LanguageMgr.GetText ("credits_key", "app_gui_lan", "Credits"));

		return mView;
	}


	/**
	 * Clicking the selected button again does nothing. e.g. going from Home to Help passes the
	 * help id and the home id; prevId is -1 only when nothing was selected.
	 */
	public void onClick (View inButton)
	{
		if (inButton != mSelectedButton) {
			int prevId = -1;
			if (mSelectedButton != null)
				prevId = mSelectedButton.getId ();
			mSelectedButton = (Button) inButton;

			HomeActivity a = (HomeActivity) getActivity ();
			a.SetContents (inButton.getId (), prevId);
		}
	}


	/**
	 * Needs onCreateView to have run, since it reads mView. Ids not in the bar are ignored, and
	 * naming the current button only checks it, because onClick skips it.
	 */
	public void SetCurrentButton (int inButtId)
	{
		Button b = (Button) mView.findViewById (inButtId);

		if (b != null) {
			RadioGroup g = (RadioGroup) mView.findViewById (R.id.main_radio);
			g.check (inButtId);
			b.callOnClick ();
		}
	}
}
