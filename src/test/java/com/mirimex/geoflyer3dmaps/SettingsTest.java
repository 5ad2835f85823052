/*
 * Drives the app's settings screens from the home screen and checks what they show and what
 * reaches the device. OpenPage returns a header's preference page, Tap clicks one of its rows by
 * key, and Enter types into the dialog that Tap opened and confirms it. Each helper calls
 * host.Run() after its clicks. Each test first calls GoHome(), because OpenPage looks for the
 * settings button on host.Top().
 */
package com.mirimex.geoflyer3dmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppRun {

	/** The Settings tab of the home screen, then the header page inHeader. */
	SettingsViewController.ProgrammaticPreferenceFragment OpenPage(int inHeader) {
		host.Top().findViewById(R.id.settingsButton).performClick();
		host.Run();
		SettingsViewController settings = (SettingsViewController) host.Top();
		shadowOf(settings.getListView()).performItemClick(inHeader);
		host.Run();
		return (SettingsViewController.ProgrammaticPreferenceFragment) settings.getFragmentManager().getFragments().get(0);
	}

	/** A tap on the page's row of the setting inKey. */
	Preference Tap(SettingsViewController.ProgrammaticPreferenceFragment inPage, String inKey) {
		ListView list = inPage.getView().findViewById(android.R.id.list);
		// Rows are matched by preference key, not by title. A key with no row clicks nothing, yet
		// findPreference below still returns the preference, and no dialog is open.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (inKey.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				shadowOf(list).performItemClick(i);
		host.Run();
		return inPage.findPreference(inKey);
	}

	void Enter(SettingsViewController.ProgrammaticPreferenceFragment inPage, String inKey, String inText) {
		EditTextPreference pref = (EditTextPreference) Tap(inPage, inKey);
		// The text goes into the dialog's EditText, so it reaches the stored value only through
		// the OK button. That is the step at which out-of-range or non-numeric text is refused.
		pref.getEditText().setText(inText);
		((AlertDialog) pref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.Run();
	}

	/**
	 * The three settings are changed, then the page is left with Back and reopened, so the checks
	 * read stored values rather than dialog state. The device sleep flag must follow the check box
	 * both ways, and the reset row clears it.
	 */
	@Test
	public void ChangedSettingsShowAgainAndSleepReachesTheDevice() {
		GoHome();
		SettingsViewController.ProgrammaticPreferenceFragment page = OpenPage(0);
		Tap(page, "sleep_disabled");
		Enter(page, "gps_interval", "1"); // the least of its range
		ListPreference units = (ListPreference) Tap(page, "length_units");
		// Index 2 of the units list is the entry expected to show as "Nautical miles".
		shadowOf(((AlertDialog) units.getDialog()).getListView()).performItemClick(2);
		host.Back();
		page = OpenPage(0);
		assertTrue(((CheckBoxPreference) page.findPreference("sleep_disabled")).isChecked());
		assertEquals("1", ((EditTextPreference) page.findPreference("gps_interval")).getText());
		assertEquals("Nautical miles", page.findPreference("length_units").getSummary());
		assertTrue(DeviceStatus.IsSleepDisabled());
		Tap(page, "reset");
		assertFalse(((CheckBoxPreference) page.findPreference("sleep_disabled")).isChecked());
		assertFalse(DeviceStatus.IsSleepDisabled());
	}

	/**
	 * 0.4 lies under the radius range [0.5, 50.0], so the default "5.0" stays. 0.5 is the bound
	 * itself, so it is accepted and becomes the summary. "." and "-" are not numbers: the first
	 * keeps "0.5", and the second gives gps_interval's range message.
	 */
	@Test
	public void ANumberOutOfItsRangeIsRefused() {
		GoHome();
		SettingsViewController.ProgrammaticPreferenceFragment page = OpenPage(0);
		Enter(page, "search_radius", "0.4");
		assertTrue(host.Screen().contains("out of the accepted range of values: [0.5,50.0]"));
		EditTextPreference radius = (EditTextPreference) page.findPreference("search_radius");
		assertEquals("5.0", radius.getText());
		Enter(page, "search_radius", "0.5");
		assertEquals("0.5", radius.getSummary());
		// texts that are no number
		Enter(page, "search_radius", ".");
		assertEquals("0.5", radius.getText());
		Enter(page, "gps_interval", "-");
		assertTrue(host.Screen().contains("out of the accepted range of values: [1,3600]"));
	}

	@Test
	public void FeedbackStartsAnEmail() {
		GoHome();
		Tap(OpenPage(1), "send_feedback");
		Intent chooser = host.external.get(host.external.size() - 1);
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("feedback@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/**
	 * Writes inBytes zero bytes at inPath under Engine.sNoBackupDir, creating the folders above it
	 * first.
	 */
	static void Write(String inPath, int inBytes) throws IOException {
		File file = new File(Engine.sNoBackupDir, inPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[inBytes]);
	}

	/** Delete on the map cache row named inName, confirmed. */
	void Delete(ListView inList, String inName) {
		// Only rows laid out as children of the list are searched. Every row whose text equals
		// inName has its button clicked, then the newest alert dialog is confirmed.
		for (int i = 0; i < inList.getChildCount(); i++)
			if (((TextView) inList.getChildAt(i).findViewById(R.id.item_text)).getText().toString().equals(inName))
				inList.getChildAt(i).findViewById(R.id.button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.Run();
	}

	/**
	 * 2048 bytes show as 2.0 KB (2048 / 1024), while 100 and 300 bytes stay in B. Deleting a row
	 * removes its whole folder, and with none left cacheempty_lbl becomes visible.
	 */
	@Test
	public void MapCacheListsFoldersAndDeletesThem() throws IOException {
		GoHome();
		Write("maps/Alps/Mont Blanc/tile.bin", 2048);
		Write("toponyms/de/names.dat", 100);
		Write("toponyms/fr/names.dat", 300);
		Tap(OpenPage(0), "MapCacheViewController");
		MapCacheViewController cache = (MapCacheViewController) host.Top();
		assertTrue(host.Screen(), host.Screen().contains("[Alps] [Mont Blanc] [2.0 KB]"));
		assertTrue(host.Screen().contains("[Toponyms] [de] [100 B] [Delete] [fr] [300 B]"));
		ListView list = cache.findViewById(R.id.list_view);
		Delete(list, "fr");
		assertFalse(new File(Engine.sNoBackupDir, "toponyms/fr").exists());
		assertTrue(new File(Engine.sNoBackupDir, "toponyms/de").exists());
		assertFalse(host.Screen().contains("[fr]"));
		Delete(list, "de");
		Delete(list, "Mont Blanc");
		assertFalse(new File(Engine.sNoBackupDir, "maps/Alps/Mont Blanc").exists());
		assertEquals(View.VISIBLE, cache.findViewById(R.id.cacheempty_lbl).getVisibility());
	}
}
