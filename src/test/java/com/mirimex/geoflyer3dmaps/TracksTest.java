/*
 * Tests the tracks and routes screens reached from the map's drawer: saving the recorded fixes,
 * GPX import from the menu or from another app (also into a new process), editing, details,
 * delete, share, conversion to a route and showing an item on the map. GoMap or GoLicensedMap
 * opens the map, and Drawer and Menu click an item and return host.Top(). State is read back from
 * the Engine and TrackStore statics, and input files come from a TemporaryFolder.
 */
package com.mirimex.geoflyer3dmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirimex.geoflyer3dmaps.utils.billing.IabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TracksTest extends AppRun {
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Holds one waypoint, one track of two timed points and one route of two points. This is why a
	 * good import reports "1 tracks, 1 routes, 1 waypoints".
	 */
	static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ " <wpt lat=\"46.0\" lon=\"7.0\"><name>Hut</name></wpt>\n"
			+ " <trk><name>Ridge walk</name><trkseg>\n"
			+ "  <trkpt lat=\"46.1\" lon=\"7.1\"><ele>2000</ele><time>2020-06-01T08:00:00Z</time></trkpt>\n"
			+ "  <trkpt lat=\"46.2\" lon=\"7.2\"><ele>2100</ele><time>2020-06-01T09:30:00Z</time></trkpt>\n"
			+ " </trkseg></trk>\n"
			+ " <rte><name>Lake loop</name><rtept lat=\"46.3\" lon=\"7.3\"/><rtept lat=\"46.4\" lon=\"7.4\"/></rte>\n"
			+ "</gpx>\n";

	File Write(String inName, String inText) throws Exception {
		File file = mTemp.newFile(inName);
		Files.write(file.toPath(), inText.getBytes("UTF-8"));
		return file;
	}

	/** The map on a bought app. */
	View3DController GoLicensedMap() {
		// The purchase is recorded before StartApp so the app starts as bought. The test then
		// expects the Start Online button right after the EULA, with no Lite info screen in
		// between.
		IabHelper.recordPurchase(ShadowLicenseMgr.FULL_VERSION_ID);
		host.StartApp();
		host.Top().findViewById(R.id.acceptEulaButton).performClick();
		host.Run();
		host.Top().findViewById(R.id.startOnlineButt).performClick();
		host.Run();
		return (View3DController) host.Top();
	}

	Activity Drawer(View3DController inMap, int inItem) {
		// As the tests use them, item 0 opens the tracks list, item 1 the routes list, and item 2
		// saves the recorded track.
		shadowOf((ListView) inMap.findViewById(R.id.gf_menu)).performItemClick(inItem);
		host.Run();
		return host.Top();
	}

	Activity Menu(Activity inActivity, int inItemId) {
		shadowOf(inActivity).clickMenuItem(inItemId);
		host.Run();
		return host.Top();
	}

	ListView List() {
		return host.Top().findViewById(R.id.list_view);
	}

	/** The message box's text, then its OK. */
	String Ok() {
		String screen = host.Screen();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.Run();
		return screen;
	}

	/** A label/value row of the details' info list. */
	static String Texts(View inRow) {
		return "[" + ((TextView) inRow.findViewById(R.id.trackdetail_label)).getText() + "] ["
				+ ((TextView) inRow.findViewById(R.id.trackdetail_value)).getText() + "]";
	}

	/** Save track from the drawer, with the recorded fixes, under a name; back on the map. */
	void SaveTrack(View3DController inMap, String inName) {
		// The two fixes are 0.1 degree apart in latitude and longitude near 46.5 degrees north,
		// and 3,600,000 ms (one hour) apart in time. On a great circle that is about 13.50 km, or
		// 13.50 / 1.609344 = 8.39 mi, with a duration of 1:00:00. Saving is expected to empty
		// sRecorded again.
		Engine.sRecorded.add(new Engine.Point(46.5, 7.5, 500, 1600000000000L));
		Engine.sRecorded.add(new Engine.Point(46.6, 7.6, 600, 1600003600000L));
		Activity details = Drawer(inMap, 2);
		((EditText) details.findViewById(R.id.track_name_edit)).setText(inName);
		Menu(details, R.id.action_edit);
		host.Back();
	}

	void ImportFromMenu(File inFile) {
		Activity list = Menu(host.Top(), R.id.menu_item_import);
		Intent picker = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		// The picker is never shown. Its result goes straight back to the list activity as
		// RESULT_OK with the file's Uri, as a picked file would.
		shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(inFile)));
		host.Run();
	}

	/**
	 * The track lands in the tracks list as its only row, the waypoint in Engine.sPois, and the
	 * route in the routes list reached by Back and drawer item 1.
	 */
	@Test
	public void ImportFromTheMenuListsTracksAndRoutes() throws Exception {
		View3DController map = GoLicensedMap();
		Drawer(map, 0);
		ImportFromMenu(Write("trip.gpx", GPX));
		assertTrue(Ok().contains("Imported: 1 tracks, 1 routes, 1 waypoints."));
		assertTrue(host.Top() instanceof TracksViewController);
		assertEquals(1, List().getAdapter().getCount());
		assertTrue(host.Screen().contains("[Ridge walk]"));
		assertEquals("Hut", Engine.sPois.get(0).mName);
		host.Back();
		Drawer(map, 1);
		assertTrue(host.Screen().contains("[Lake loop]"));
	}

	/**
	 * Text that is not XML must give the read error and leave the tracks list, TrackStore.sRoutes
	 * and Engine.sPois empty.
	 */
	@Test
	public void ImportOfAFileThatIsNotGpxShowsTheErrorAndAddsNothing() throws Exception {
		View3DController map = GoLicensedMap();
		Drawer(map, 0);
		ImportFromMenu(Write("notes.gpx", "just some notes\n"));
		assertTrue(Ok().contains("The file could not be read as GPX."));
		assertEquals(0, List().getAdapter().getCount());
		assertTrue(TrackStore.sRoutes.isEmpty() && Engine.sPois.isEmpty());
	}

	/**
	 * On the Lite app the import menu opens LiteInfoActivity instead of a picker, so no external
	 * intent is recorded.
	 */
	@Test
	public void ImportOnALiteAppOpensTheUpgradeScreen() {
		Drawer(GoMap(), 0);
		assertTrue(Menu(host.Top(), R.id.menu_item_import) instanceof LiteInfoActivity);
		assertTrue(host.external.isEmpty());
	}

	/**
	 * A VIEW with the GPX MIME type imports the file, and after OK the map is on top again. A SEND
	 * of plain text with no stream imports nothing: the import screen stays and the track count
	 * stays at one.
	 */
	@Test
	public void FileOpenedFromAnotherAppIsImportedAndTheScreenCloses() throws Exception {
		GoLicensedMap();
		File file = Write("shared.gpx", GPX);
		host.Start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/gpx+xml")
				.setClass(RuntimeEnvironment.getApplication(), ImportGpxActivity.class));
		assertTrue(host.Top() instanceof ImportGpxActivity);
		assertTrue(Ok().contains("Imported: 1 tracks, 1 routes, 1 waypoints."));
		assertTrue(host.Top() instanceof View3DController);
		assertEquals("Ridge walk", TrackStore.sTracks.get(0).mName);
		// a text shared without a file imports nothing
		host.Start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Ridge walk")
				.setClass(RuntimeEnvironment.getApplication(), ImportGpxActivity.class));
		assertTrue(host.Top() instanceof ImportGpxActivity);
		assertEquals(1, TrackStore.sTracks.size());
	}

	/** A run of the app, then a new process that a VIEW of a GPX file starts. */
	Activity OpenSharedFileInANewProcess() throws Exception {
		File file = Write("shared.gpx", GPX);
		host.StartApp();
		host.Top().findViewById(R.id.acceptEulaButton).performClick();
		host.Run();
		host.NewProcess();
		return host.Start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/gpx+xml")
				.setClass(RuntimeEnvironment.getApplication(), ImportGpxActivity.class));
	}

	/**
	 * Whether the new process imports depends on the purchase recorded before the first run. A
	 * bought app gives ImportGpxActivity and the track, while the Lite app in the next test gives
	 * LiteInfoActivity and none.
	 */
	@Test
	public void FileSharedIntoANewProcessOfABoughtAppIsImported() throws Exception {
		IabHelper.recordPurchase(ShadowLicenseMgr.FULL_VERSION_ID);
		assertTrue(OpenSharedFileInANewProcess() instanceof ImportGpxActivity);
		assertTrue(Ok().contains("Imported: 1 tracks, 1 routes, 1 waypoints."));
		assertEquals("Ridge walk", TrackStore.sTracks.get(0).mName);
	}

	@Test
	public void FileSharedIntoANewProcessOfALiteAppOpensTheUpgradeScreen() throws Exception {
		assertTrue(OpenSharedFileInANewProcess() instanceof LiteInfoActivity);
		assertTrue(TrackStore.sTracks.isEmpty());
	}

	/**
	 * Saving and editing work on the Lite map. After action_edit, the name and notes fields are
	 * changed, and Back while editing must keep both in the list and the details.
	 */
	@Test
	public void RenameAndNotesShowInTheListAndDetails() {
		View3DController map = GoMap();
		SaveTrack(map, "Morning walk");
		assertTrue(Engine.sRecorded.isEmpty());
		Drawer(map, 0);
		assertTrue(host.Screen().contains("[Morning walk]"));
		List().getChildAt(0).findViewById(R.id.open_route_details).performClick();
		host.Run();
		Activity details = Menu(host.Top(), R.id.action_edit);
		((EditText) details.findViewById(R.id.track_name_edit)).setText("Evening walk");
		((EditText) details.findViewById(R.id.track_notes_edit)).setText("Windy");
		host.Back(); // leaving while editing saves
		assertTrue(host.Screen().contains("[Evening walk]"));
		List().getChildAt(0).findViewById(R.id.open_route_details).performClick();
		host.Run();
		assertTrue(host.Screen().contains("[Evening walk] [Personal Notes] [Windy]"));
		ListView info = host.Top().findViewById(R.id.track_info_list);
		// getView with a null convertView builds the row afresh from the adapter, so the rows can
		// be read whether or not they are laid out.
		assertEquals("[Length] [13.50 km]", Texts(info.getAdapter().getView(2, null, info)));
		assertEquals("[Duration] [1:00:00]", Texts(info.getAdapter().getView(3, null, info)));
	}

	@Test
	public void DetailsShowTheLengthInMilesWhenChosen() {
		// Set before the app starts, so the details read Miles and convert the same 13.50 km to
		// 8.39 mi.
		Engine.sPrefs.put("length_units", 1); // the Length units setting: Miles
		View3DController map = GoMap();
		SaveTrack(map, "Morning walk");
		Drawer(map, 0).findViewById(R.id.open_route_details).performClick();
		host.Run();
		ListView info = host.Top().findViewById(R.id.track_info_list);
		assertEquals("[Length] [8.39 mi]", Texts(info.getAdapter().getView(2, null, info)));
	}

	@Test
	public void DeleteRemovesTheSelection() {
		View3DController map = GoMap();
		SaveTrack(map, "First");
		SaveTrack(map, "Second");
		Activity list = Drawer(map, 0);
		list.findViewById(R.id.select_all_button).performClick();
		assertTrue(host.Screen().contains("[2 selected items] [Select None]"));
		Menu(list, R.id.menu_item_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.Run();
		assertEquals(0, List().getAdapter().getCount());
		assertTrue(TrackStore.sTracks.isEmpty());
	}

	@Test
	public void ShareWritesAGpxFileWithThePoints() throws Exception {
		View3DController map = GoLicensedMap();
		SaveTrack(map, "Shared walk");
		Activity list = Drawer(map, 0);
		list.findViewById(R.id.select_all_button).performClick();
		Menu(list, R.id.menu_item_share);
		// The last external intent is a chooser wrapping the SEND. Its single stream Uri's last
		// path segment names the exported file inside GetCacheExportVectDirectory(), which is read
		// back and shows the elevation written as 600.0.
		Intent send = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, uris.size());
		File file = new File(GeoFlyerApp.getInstance().GetCacheExportVectDirectory(), uris.get(0).getLastPathSegment());
		String gpx = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(gpx, gpx.contains("<name>Shared walk</name>"));
		assertTrue(gpx, gpx.contains("<trkpt lat=\"46.6\" lon=\"7.6\"><ele>600.0</ele><time>2020-09-13T13:26:40Z</time>"));
	}

	@Test
	public void ConvertToRouteAddsARoute() {
		View3DController map = GoLicensedMap();
		SaveTrack(map, "Road trip");
		Drawer(map, 0);
		List().getChildAt(0).findViewById(R.id.open_route_details).performClick();
		host.Run();
		Menu(host.Top(), R.id.convert_to_route);
		// Back twice leaves the details and the tracks list, so drawer item 1 opens the routes
		// list from the map.
		assertTrue(Ok().contains("Operation done successfully"));
		host.Back();
		host.Back();
		Drawer(map, 1);
		assertTrue(host.Screen().contains("[Road trip]"));
	}

	/**
	 * Tapping the row itself, not its details button, must return to the same map controller and
	 * move the position to the track's first fix, 46.5 / 7.5.
	 */
	@Test
	public void TappingAnItemShowsItOnTheMap() {
		View3DController map = GoMap();
		SaveTrack(map, "Here");
		Drawer(map, 0);
		List().getChildAt(0).performClick();
		host.Run();
		assertTrue(host.Top() == map);
		assertEquals(46.5, Engine.sLatitude, 1e-9);
		assertEquals(7.5, Engine.sLongitude, 1e-9);
	}
}
