/*
 * Checks the layers screen reached from the map's drawer: imagery chosen by tapping a row, POI
 * groups toggled with a row's check box, a group's legend screen, an imagery details page, and Up
 * navigation back to the map. Rows are found by label among the list's laid-out children. Each
 * check reopens the screen through Drawer, so what it shows comes from the kept state rather than
 * the old views.
 */
package com.mirimex.geoflyer3dmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LayersTest extends AppRun {

	/** The row of a list screen that shows this label. */
	private static View Row(Activity inScreen, String inLabel) {
		ListView list = inScreen.findViewById(R.id.list_view);
		// Only rows currently laid out as children are searched, so a label scrolled off the list
		// fails just like a missing one.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.item_text);
			if (text.getText().toString().equals(inLabel))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + inLabel);
	}

	private static boolean Checked(Activity inScreen, String inLabel) {
		return ((CheckBox) Row(inScreen, inLabel).findViewById(R.id.item_check)).isChecked();
	}

	@Test
	public void ChosenImageryAndPoiGroupShowWhenOpenedAgain() {
		View3DController map = GoMap();
		Activity layers = Drawer(map, "CGeoFlyerMgr::OnImagesAndLabels");
		assertTrue(layers instanceof LayersViewController);
		// Tapping the row chooses Relief as the imagery, and tapping the Mountains check box turns
		// that group off, while Places keeps its checked state.
		Row(layers, "Relief").performClick();
		Row(layers, "Mountains").findViewById(R.id.item_check).performClick();
		host.Back();
		layers = Drawer(map, "CGeoFlyerMgr::OnImagesAndLabels");
		// Relief takes the place of Satellite, so Satellite is no longer checked.
		assertTrue(Checked(layers, "Relief"));
		assertFalse(Checked(layers, "Satellite"));
		assertFalse(Checked(layers, "Mountains"));
		assertTrue(Checked(layers, "Places"));
	}

	@Test
	public void LegendListsSubGroupsWithIconOrColours() {
		Activity layers = Drawer(GoMap(), "CGeoFlyerMgr::OnImagesAndLabels");
		Row(layers, "Mountains").findViewById(R.id.open_details_group).performClick();
		host.Run();
		Activity legend = host.Top();
		assertTrue(legend instanceof LayerInfoViewController);
		assertEquals("Mountains", ((TextView) legend.findViewById(R.id.layer_info_title)).getText().toString());
		// Peaks must show an icon, while Passes is drawn in white (255, 255, 255) with its info
		// text visible, so the legend covers both kinds of sub-group.
		assertNotNull(((ImageView) Row(legend, "Peaks").findViewById(R.id.icon_view)).getDrawable());
		TextView passes = Row(legend, "Passes").findViewById(R.id.item_text);
		assertEquals(Color.rgb(255, 255, 255), passes.getCurrentTextColor());
		assertEquals(View.VISIBLE, Row(legend, "Passes").findViewById(R.id.item_info_text).getVisibility());
		host.Back();
		// Back returns to the very same layers instance, not a new one.
		assertTrue(host.Top() == layers);
	}

	/** The screen's action bar shows Up; a tap on it, then the screen on top. */
	private Activity Up(Activity inScreen) {
		ActionBar bar = ((AppCompatActivity) inScreen).getSupportActionBar();
		// Up must be shown before it is tapped, so a screen that hides it fails here rather than
		// further on.
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(inScreen).clickMenuItem(android.R.id.home);
		host.Run();
		return host.Top();
	}

	@Test
	public void UpLeadsFromTheLegendToLayersAndBackToTheMap() {
		View3DController map = GoMap();
		Activity layers = Drawer(map, "CGeoFlyerMgr::OnImagesAndLabels");
		Row(layers, "Mountains").findViewById(R.id.open_details_group).performClick();
		host.Run();
		// Up from the legend reaches the existing layers screen, and Up from there reaches the
		// existing map; no new instances are made.
		assertTrue(Up(host.Top()) == layers);
		assertTrue(Up(layers) == map);
	}

	@Test
	public void ImageryDetailsOpensItsPageAndAChoiceChangedBackIsKept() {
		View3DController map = GoMap();
		Activity layers = Drawer(map, "CGeoFlyerMgr::OnImagesAndLabels");
		// The button is INVISIBLE rather than GONE: Relief has no details page, yet its row keeps
		// the button's space.
		assertEquals(View.INVISIBLE, Row(layers, "Relief").findViewById(R.id.open_details_group).getVisibility());
		// Street map is chosen before Satellite's page is opened. The choice made after coming
		// back from the page is the one that must stick.
		Row(layers, "Street map").performClick();
		Row(layers, "Satellite").findViewById(R.id.open_details_group).performClick();
		host.Run();
		WebView page = host.Top().findViewById(R.id.webView);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/imagery/eng/satellite.html"));
		host.Back();
		Row(layers, "Satellite").performClick();
		host.Back();
		layers = Drawer(map, "CGeoFlyerMgr::OnImagesAndLabels");
		assertTrue(Checked(layers, "Satellite"));
		assertFalse(Checked(layers, "Street map"));
	}

	@Test
	public void HelpFromTheDrawerOpensTheHelpPage() {
		View3DController map = GoMap();
		Activity web = Drawer(map, "CGeoFlyerMgr::OnHelp");
		assertEquals("Help", ((TextView) web.findViewById(R.id.titleLabel)).getText().toString());
		// The drawer loads the same help/eng index page as the home screen's help tab.
		assertTrue(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/help/eng/index.html"));
		host.Back();
		assertTrue(host.Top() == map);
	}

	@Test
	public void ImageryChosenFromTheDrawerList() {
		View3DController map = GoMap();
		Drawer(map, "CGeoFlyerMgr::OnImagery");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the choice dialog is confirmed with the positive button. The layers screen
		// must then show Street map checked, so the two lists agree.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.Run();
		Activity layers = Drawer(map, "CGeoFlyerMgr::OnImagesAndLabels");
		assertTrue(Checked(layers, "Street map"));
	}
}
