/*
 * Tests GPS recording from the map. The drawer's GPS item starts and stops LocationService, the
 * service's fixes reach Engine's recorded track, and the label, waiting dialog, kept-on screen and
 * warning sound follow the GPS state. Each test sets up the device through Robolectric shadows in
 * GoMap(boolean). Robolectric only records startService calls, so StartService runs the service by
 * hand, and Fix feeds it fixes followed by host.Run. The last test covers a service restarted with
 * no intent, whose fixes are stored in a file and replayed once the app starts the service.
 */
package com.mirimex.geoflyer3dmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.mirimex.geoflyer3dmaps.media.SoundMgr;
import com.mirimex.geoflyer3dmaps.utils.WaitingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GpsTest extends AppRun {
	final GeoFlyerApp app = (GeoFlyerApp) RuntimeEnvironment.getApplication();
	final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	View3DController map;

	/** The map, on a device whose GPS is switched on or off. */
	void GoMap(boolean inGpsOn) {
		Engine.sPrefs.put("gps_interval", 1); // the GPS update interval setting, in seconds
		// The GPS feature and provider state are set before the map opens, so they hold when the
		// app starts.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, inGpsOn);
		map = GoMap();
	}

	/**
	 * Loops until the command is found; a missing item makes sMenu.get throw past the end of the
	 * list.
	 */
	int GpsItem() {
		for (int i = 0;; i++)
			if (ShadowView3DController.sMenu.get(i).mCommand.equals("CGeoFlyerMgr::OnGps"))
				return i;
	}

	String GpsLabel() {
		return ((DrawerListAdapter.NavItem) ((ListView) map.findViewById(R.id.gf_menu)).getAdapter().getItem(GpsItem())).mLabel;
	}

	/**
	 * The label read after the click names the next action, so "Stop GPS" means recording has
	 * started.
	 */
	String ClickGps() {
		Drawer(map, "CGeoFlyerMgr::OnGps");
		return GpsLabel();
	}

	/** Android runs the service that the app started (or restarts it, with no intent). */
	ServiceController<LocationService> StartService(boolean inStartedByApp) {
		// With inStartedByApp the service gets the intent the app passed to startService; without
		// it the service gets a null intent, as a sticky service does after a restart. Both cases
		// use start id 1.
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class,
				inStartedByApp ? shadowOf(app).getNextStartedService() : null).create().startCommand(0, 1);
		host.Run();
		return service;
	}

	void Fix(double inLat, double inLon, long inTime) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(inLat);
		fix.setLongitude(inLon);
		fix.setAltitude(500.5);
		fix.setAccuracy(5.5f);
		fix.setTime(inTime);
		// Elapsed realtime is set to the current clock reading, the time base Location uses for a
		// fix's age.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(gps).simulateLocation(fix);
		host.Run();
	}

	boolean ScreenKeptOn() {
		return (map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void GpsFromTheDrawerRecordsTheFixesIntoTheTrack() {
		GoMap(true);
		assertEquals("Stop GPS", ClickGps());
		WaitingDialog waiting = (WaitingDialog) ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		ServiceController<LocationService> service = StartService(true);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		// The two fixes are five seconds apart and differ by 0.1 degree in both latitude and
		// longitude.
		Fix(46.1, 7.1, 1600000000000L);
		Fix(46.2, 7.2, 1600000005000L);
		assertFalse(waiting.isShowing());
		assertTrue(ScreenKeptOn());
		assertEquals(46.2, Engine.sLatitude, 1e-9);
		assertEquals(7.2, Engine.sLongitude, 1e-9);
		// Save track, then the tracks list holds the recorded points with their length.
		ListView drawer = map.findViewById(R.id.gf_menu);
		shadowOf(drawer).performItemClick(2);
		host.Run();
		((EditText) host.Top().findViewById(R.id.track_name_edit)).setText("Ride");
		shadowOf(host.Top()).clickMenuItem(R.id.action_edit);
		host.Back();
		shadowOf(drawer).performItemClick(0);
		host.Run();
		assertTrue(host.Screen().contains("[Ride]"));
		host.Top().findViewById(R.id.open_route_details).performClick();
		host.Run();
		// 0.1 degree of latitude is about 11.12 km and 0.1 degree of longitude at 46.15 degrees
		// about 7.70 km, so the two points lie about 13.53 km apart.
		assertTrue(host.Screen(), host.Screen().contains("[Points] [2] [Length] [13.53 km]"));
		host.Back();
		host.Back();
		// Signal lost while recording: the warning sounds.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.Run();
		SoundPool sounds = ReflectionHelpers.getField(SoundMgr.getInstance(), "mSoundPool");
		assertTrue(shadowOf(sounds).wasPathPlayed(ResourceMgr.GetResourcePath("sounds/effects/autotool_warning.mp3")));
		assertEquals("Start GPS", ClickGps());
		assertFalse(ScreenKeptOn());
		// Stopping GPS from the drawer must also have stopped the service.
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void LeavingTheMapStopsTheGps() {
		GoMap(true);
		ClickGps();
		ServiceController<LocationService> service = StartService(true);
		Fix(46.1, 7.1, 1600000000000L);
		Drawer(map, "CGeoFlyerMgr::OnExit");
		assertTrue(host.Top() instanceof HomeActivity);
		assertNotNull(shadowOf(app).getNextStoppedService());
		service.destroy(); // as Android does for the stopped service
		// A fix that arrives after the service is gone is not recorded, so the track keeps its one
		// point.
		Fix(46.2, 7.2, 1600000005000L);
		assertEquals(1, Engine.sRecorded.size());
		// The map opened again records with the same device.
		host.Top().findViewById(R.id.startOnlineButt).performClick();
		host.Run();
		map = (View3DController) host.Top();
		assertEquals("Stop GPS", ClickGps());
		StartService(true);
		Fix(46.3, 7.3, 1600000010000L);
		Fix(46.4, 7.4, 1600000015000L);
		// The reopened map appends to the same track: 1 point from before plus 2 new ones make 3.
		assertEquals(3, Engine.sRecorded.size());
		assertTrue(ScreenKeptOn());
	}

	@Test
	public void GpsSwitchedOffEndsInTheMessageAndNoRecording() {
		GoMap(false);
		assertEquals("Start GPS", ClickGps());
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(box).getMessage().toString().contains("switched off"));
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.Run();
		// host.external holds the intents sent outside the app; the last one must open the
		// location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.external.get(host.external.size() - 1).getAction());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(Engine.sRecorded.isEmpty());
	}

	@Test
	public void CancelOnTheWaitingDialogStopsTheGps() {
		GoMap(true);
		ClickGps();
		StartService(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.waitingActionButton).performClick();
		host.Run();
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertEquals("Start GPS", GpsLabel());
		assertFalse(ScreenKeptOn());
	}

	@Test
	public void FixesWithNoDeviceAreKeptAndReplayedInACommaDecimalLocale() {
		// German formatting writes 7,2 for 7.2, so the stored and replayed fixes must survive a
		// comma decimal separator.
		Locale.setDefault(Locale.GERMANY);
		GoMap(true);
		// Android restarted the sticky service; no device takes its fixes yet.
		ServiceController<LocationService> service = StartService(false);
		Fix(46.1, 7.1, 1600000000000L);
		Fix(46.2, 7.2, 1600000005000L);
		// With no device taking them, the fixes go to this file in the app's external directory.
		File points = new File(app.GetExternalDirectory(), "LocationService.txt");
		assertTrue(points.exists());
		ClickGps();
		// The same service instance now receives the app's start intent with start id 2, which
		// must replay the stored fixes into the track.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		host.Run();
		assertEquals(2, Engine.sRecorded.size());
		assertEquals(7.2, Engine.sRecorded.get(1).mLon, 1e-9);
		assertEquals(500.5, Engine.sRecorded.get(1).mEle, 1e-9);
		assertEquals(46.2, Engine.sLatitude, 1e-9);
		// The file must be gone once its points have been replayed.
		assertFalse(points.exists());
	}
}
