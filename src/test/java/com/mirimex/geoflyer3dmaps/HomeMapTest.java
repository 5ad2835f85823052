/*
 * Drives the home screen and the map through host and checks what a user would see: tab switching
 * inside HomeActivity, Back walking the help page's history before it leaves a tab, the map's
 * prompt before leaving, a screen turn, and a forced update found on resume. Every click or Back
 * is followed by host.Run, so that posted work and activity starts have finished before the
 * asserts read the screen.
 */
package com.mirimex.geoflyer3dmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.display.DisplayManagerGlobal;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HomeMapTest extends AppRun {

	@Test
	public void TabsSwitchAndBackWalksHelpHistory() {
		HomeActivity home = GoHome();
		home.findViewById(R.id.helpButton).performClick();
		host.Run();
		WebView help = home.findViewById(R.id.helpView);
		String index = shadowOf(help).getLastLoadedUrl();
		assertTrue(index, index.endsWith("/help/eng/index.html"));
		// The user follows a link: the browser keeps both pages in its history.
		shadowOf(help).pushEntryToHistory(index);
		help.loadUrl(index.replace("index.html", "map.html"));
		shadowOf(help).pushEntryToHistory(help.getUrl());
		// The first Back stays in the WebView and returns to index.html. The second Back finds no
		// history left, so it switches the tab to HomeFragment instead of leaving the activity.
		host.Back();
		assertEquals(index, help.getOriginalUrl());
		host.Back();
		assertTrue(home.getFragmentManager().findFragmentById(R.id.main_content) instanceof HomeFragment);
		home.findViewById(R.id.creditsButton).performClick();
		host.Run();
		assertTrue(home.getFragmentManager().findFragmentById(R.id.main_content) instanceof CreditsFragment);
	}

	@Test
	public void StartOnlineShowsTheMapWithItsDrawer() {
		View3DController map = GoMap();
		ListView drawer = map.findViewById(R.id.gf_menu);
		// The drawer has one row for each entry of ShadowView3DController.sMenu, and tapping row 7
		// starts a WebViewActivity.
		assertEquals(ShadowView3DController.sMenu.size(), drawer.getAdapter().getCount());
		shadowOf(drawer).performItemClick(7);
		host.Run();
		assertTrue(host.Top() instanceof WebViewActivity);
	}

	@Test
	public void BackOnTheMapAsksBeforeLeaving() {
		View3DController map = GoMap();
		host.Back();
		// The negative button keeps the map on top. On the second Back, the positive button
		// finishes the map, so Host resumes the HomeActivity below it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.Run();
		assertTrue(host.Top() == map);
		host.Back();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.Run();
		assertTrue(host.Top() instanceof HomeActivity);
		assertFalse(MapLauncher.GetMapLauncher().ResumeAvailable());
		// the map that left listens to the display no more
		Object displays = ReflectionHelpers.callStaticMethod(DisplayManagerGlobal.class, "getInstance");
		for (Object listener : (List<?>) ReflectionHelpers.getField(displays, "mDisplayListeners"))
			assertFalse(ReflectionHelpers.getField(listener, "mListener") == map);
	}

	@Test
	public void TabsAndBackKeepWorkingAfterATurn() {
		GoHome().findViewById(R.id.helpButton).performClick();
		host.Run();
		// The turn applies landscape qualifiers and then a configuration change on the top
		// controller. Top is read again after Run because the activity may have been recreated.
		RuntimeEnvironment.setQualifiers("+land");
		host.stack.get(host.stack.size() - 1).controller.configurationChange();
		host.Run();
		HomeActivity home = (HomeActivity) host.Top();
		home.findViewById(R.id.homeButton).performClick();
		host.Run();
		assertTrue(home.getFragmentManager().findFragmentById(R.id.main_content) instanceof HomeFragment);
		home.findViewById(R.id.helpButton).performClick();
		host.Run();
		// Back from the help tab returns to the home tab and leaves the same activity on top.
		host.Back();
		assertTrue(host.Top() == home);
		assertTrue(home.getFragmentManager().findFragmentById(R.id.main_content) instanceof HomeFragment);
	}

	@Test
	public void OpeningSettingsSendsNoBackgroundOrForegroundEvent() {
		HomeActivity home = GoHome();
		AtomicInteger events = new AtomicInteger();
		// The counter is registered with a method name, so each event calls incrementAndGet on it.
		// Opening another of the app's activities must leave the count at 0.
		GeoFlyerApp.getInstance().AddListener(events, GeoFlyerApp.kAppHasGoneInBackground, "incrementAndGet");
		GeoFlyerApp.getInstance().AddListener(events, GeoFlyerApp.kAppDidBecomeActive, "incrementAndGet");
		home.findViewById(R.id.settingsButton).performClick();
		host.Run();
		assertTrue(host.Top() instanceof SettingsViewController);
		assertEquals(0, events.get());
	}

	@Test
	public void ForcedUpdateFoundByACheckRestartsThroughTheLaunchScreen() {
		HomeActivity home = GoHome();
		// Setting the flag alone changes nothing. The tab switches that follow are not a check, as
		// the next assert shows.
		Engine.sForcedUpdate = true;
		home.findViewById(R.id.helpButton).performClick();
		home.findViewById(R.id.homeButton).performClick();
		host.Run();
		assertTrue(host.Top() == home); // no check has found it yet
		// The app goes to the background and comes back: the home screen's resume runs a check.
		host.stack.get(host.stack.size() - 1).controller.pause().stop().restart().resume();
		home.findViewById(R.id.helpButton).performClick();
		home.findViewById(R.id.homeButton).performClick();
		host.Run();
		// The check clears the flag and restarts the task through LaunchActivity, which is now the
		// bottom of the stack, with LiteInfoActivity on top.
		assertFalse(Engine.sForcedUpdate);
		assertEquals(LaunchActivity.class, host.stack.get(0).controller.get().getClass());
		assertTrue(host.Top() instanceof LiteInfoActivity);
	}
}
