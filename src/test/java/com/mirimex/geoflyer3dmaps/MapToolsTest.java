/*
 * Exercises the dialogs that the map's drawer commands open through UiController: fly-to in
 * degrees, minutes and seconds, adding and exporting POIs, sign-in, places and message boxes. It
 * also covers double-tap editing and the window's touch flag. Press fills fields and clicks a
 * button, and Message confirms the latest alert and reads its text. Engine's static fields show
 * what each dialog sent to the engine.
 */
package com.mirimex.geoflyer3dmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapToolsTest extends AppRun {
	/**
	 * Field ids in the order latitude degrees, minutes, seconds, then longitude degrees, minutes,
	 * seconds. Tests index this array in step with their typed values.
	 */
	static final int[] kDMS = { R.id.latDegEdit, R.id.latMinEdit, R.id.latSecEdit,
			R.id.lonDegEdit, R.id.lonMinEdit, R.id.lonSecEdit };

	/** The dialog that the drawer item of the engine command shows. */
	private Dialog Tool(View3DController inMap, String inCmd) {
		Drawer(inMap, inCmd);
		return ShadowDialog.getLatestDialog();
	}

	private static String Text(Dialog inDlog, int inId) {
		return ((TextView) inDlog.findViewById(inId)).getText().toString();
	}

	private void Press(Dialog inDlog, int inButton, String... inTexts) {
		// inTexts holds pairs: a view id written as a decimal string, then the text to set. A
		// trailing unpaired element is ignored.
		for (int i = 0; i + 1 < inTexts.length; i += 2)
			((TextView) inDlog.findViewById(Integer.parseInt(inTexts[i]))).setText(inTexts[i + 1]);
		inDlog.findViewById(inButton).performClick();
		host.Run();
	}

	private static String Message() {
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		// The box is confirmed before its message is returned, so the next Message call sees the
		// next box.
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return shadowOf(box).getMessage().toString();
	}

	@Test
	public void FlyToATypedPositionThenTheDialogShowsIt() {
		View3DController map = GoMap();
		Dialog fly = Tool(map, "CGeoFlyerMgr::OnFlyTo");
		String[] typed = { "46", "30", "15", "-11", "20", "30.5" };
		for (int i = 0; i < 6; i++)
			((TextView) fly.findViewById(kDMS[i])).setText(typed[i]);
		Press(fly, R.id.doneButton);
		// Latitude is 46 + 30/60 + 15/3600 = 46.504167. For longitude, the sign of the degrees
		// applies to the whole value: -(11 + 20/60 + 30.5/3600) = -11.341806.
		assertEquals(46.504167, Engine.sLatitude, 1e-6);
		assertEquals(-11.341806, Engine.sLongitude, 1e-6);
		fly = Tool(map, "CGeoFlyerMgr::OnFlyTo");
		// Reopened, the dialog splits the current position back into the same six texts, the 30.5
		// seconds included.
		for (int i = 0; i < 6; i++)
			assertEquals(typed[i], Text(fly, kDMS[i]));
	}

	@Test
	public void FlyToOutOfRangeIsRefused() {
		View3DController map = GoMap();
		// 90° 0' 1" is one second past 90°, so it is refused and the latitude stays at 45.0.
		Press(Tool(map, "CGeoFlyerMgr::OnFlyTo"), R.id.doneButton, "" + R.id.latDegEdit, "90", "" + R.id.latSecEdit, "1");
		assertEquals("The position is out of range.", Message());
		assertEquals(45.0, Engine.sLatitude, 0);
	}

	@Test
	public void AddedPoiIsExportedAsGpx() throws Exception {
		View3DController map = GoMap();
		Press(Tool(map, "CGeoFlyerMgr::OnAddPoi"), R.id.doneButton, "" + R.id.poiNameEdit, "Lake",
				"" + R.id.descriptionEdit, "Blue & deep");
		Tool(map, "CGeoFlyerMgr::OnExportPois");
		// The last external intent wraps the share intent in EXTRA_INTENT, and that intent carries
		// the file's Uri in EXTRA_STREAM.
		Intent share = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(uri.toString(), uri.getPath().endsWith("/exported_vect/pois.gpx"));
		String gpx = new String(Files.readAllBytes(new File(map.getCacheDir(), "exported_vect/pois.gpx").toPath()), "UTF-8");
		// The POI takes the map position 45.0, 9.0, and the ampersand in its description is
		// escaped in the GPX text.
		assertTrue(gpx, gpx.contains("<wpt lat=\"45.0\" lon=\"9.0\"><name>Lake</name><desc>Blue &amp; deep</desc></wpt>"));
	}

	@Test
	public void DoubleTapEditsThePoiAtTheMapPosition() {
		View3DController map = GoMap();
		Engine.sPois.add(new Engine.Poi("Lake", "Blue", 45.0, 9.0));
		long t = SystemClock.uptimeMillis();
		// Two taps at the same point, 100 ms apart and each lifted after 50 ms, form the double
		// tap that edits the POI at the map position.
		for (int i = 0; i < 2; i++) {
			map.onTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 10, 10, 0));
			map.onTouchEvent(MotionEvent.obtain(t, t + 100 * i + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		host.Run();
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("Blue", Text(edit, R.id.descriptionEdit));
		Press(edit, R.id.doneButton, "" + R.id.poiNameEdit, "Lake Park");
		// Editing renames the POI in place: no second POI is added, and the description that was
		// not edited is kept.
		assertEquals(1, Engine.sPois.size());
		assertEquals("Lake Park", Engine.sPois.get(0).mName);
		assertEquals("Blue", Engine.sPois.get(0).mDesc);
	}

	@Test
	public void SignInTakesAUserAndRefusesAnEmptyOne() {
		View3DController map = GoMap();
		// Only a password is typed. The empty user name is refused with a message.
		Press(Tool(map, "CGeoFlyerMgr::OnSignIn"), R.id.loginButton, "" + R.id.passwordField, "secret");
		assertEquals("Sign in failed: enter a user name and a password.", Message());
		Dialog login = Tool(map, "CGeoFlyerMgr::OnSignIn");
		((CheckBox) login.findViewById(R.id.rememberMeCheck)).setChecked(true);
		Press(login, R.id.loginButton, "" + R.id.usernameField, "ann", "" + R.id.passwordField, "secret");
		assertEquals("Signed in as ann.", Message());
		// With remember-me checked, the next sign-in dialog comes prefilled with the user name.
		assertEquals("ann", Text(Tool(map, "CGeoFlyerMgr::OnSignIn"), R.id.usernameField));
	}

	@Test
	public void SignInAskedOnTheMainThreadWithASignUpLinkAnswers() {
		GoHome();
		final String[] user = { null };
		// Engine.Ask returns a handle, and the UiController for that handle sends the typed login
		// to OnLogin.
		long ask = Engine.Ask(new Engine.Answer() {
			@Override
			public void OnLogin(String inUser, String inPassword, boolean inRemember) {
				user[0] = inUser;
			}
		});
		UiController.GetUiController(ask).ShowLoginDialog("Sign in", null, null, false, null, null, "https://example.com/join");
		host.Run();
		Press(ShadowDialog.getLatestDialog(), R.id.loginButton, "" + R.id.usernameField, "ann");
		assertEquals("ann", user[0]);
	}

	@Test
	public void AControllerShowsOneBoxAtATimeAndLetsGoOfEachDialog() {
		GoMap();
		final UiController ui = UiController.GetUiController(0L);
		List<?> callbacks = ReflectionHelpers.getField(GeoFlyerApp.getInstance(), "mActivityLifecycleCallbacks");
		int registered = callbacks.size();
		// asked twice on the renderer thread, which has no looper
		GeoFlyer3dSurface.sFlyer3dSurface.queueEvent(new Runnable() {
			public void run() {
				ui.MessageBox("Box", "first", null, UiController.kNormal);
				ui.MessageBox("Box", "second", null, UiController.kNormal);
			}
		});
		host.Run();
		assertEquals("first", Message());
		host.Run();
		// a message box and a choice open together
		ui.MessageBox("Box", "third", null, UiController.kNormal);
		host.Run();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		ui.SingleChoiceDialog("Pick", new String[] { "a", "b" }, null);
		host.Run();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.Run();
		// Once the dialogs are closed, the number of lifecycle callbacks must be back to the count
		// taken before they opened.
		assertEquals(registered, callbacks.size());
	}

	@Test
	public void ChoosingAPlaceMovesTheMapThere() {
		View3DController map = GoMap();
		Engine.sPois.add(new Engine.Poi("Lake", "", 46.0, 11.0));
		Engine.sPois.add(new Engine.Poi("Peak", "", 46.5, 11.5));
		Tool(map, "CGeoFlyerMgr::OnPlaces");
		ShadowAlertDialog places = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Places are listed in the order they were added to Engine.sPois.
		assertEquals("Peak", places.getItems()[1]);
		places.clickOnItem(1);
		host.Run();
		assertEquals(46.5, Engine.sLatitude, 0);
		assertEquals(11.5, Engine.sLongitude, 0);
	}

	@Test
	public void DisableUserInteractionMakesTheScreenUntouchable() {
		HomeActivity home = GoHome();
		// Disabling takes effect only after a Run, through the main looper, while enabling is
		// checked at once.
		GeoFlyerApp.DisableUserInteraction();
		host.Run();
		assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		GeoFlyerApp.EnableUserInteraction();
		assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	@Test
	public void WaitingDialogAskedWithoutSpinnerShowsNone() {
		GoHome();
		UiController.GetUiController(0L).ShowWaitingDialog("Wait", false, false, false);
		host.Run();
		// Without the spinner flag, the spinner view is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.waitingSpinnerView).getVisibility());
	}
}
