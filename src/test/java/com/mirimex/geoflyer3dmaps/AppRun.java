/*
 * Base class of the app tests. Each test gets a fresh Host, and the helpers walk the app through
 * its first screens by clicking real views. The JUnit hooks end the app process after a test and
 * clear the previous process's leftovers before the next one.
 */
package com.mirimex.geoflyer3dmaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A run of the app in the Robolectric host; each test is a new process.
 */
abstract class AppRun {
	final Host host = new Host();

	/** A first run of the app, up to the home screen as lite. */
	HomeActivity GoHome() {
		host.StartApp();
		host.Top().findViewById(R.id.acceptEulaButton).performClick();
		host.Run();
		host.Top().findViewById(R.id.continue_lite_butt).performClick();
		host.Run();
		return (HomeActivity) host.Top();
	}

	/** The map, started online from the home screen. */
	View3DController GoMap() {
		GoHome().findViewById(R.id.startOnlineButt).performClick();
		host.Run();
		return (View3DController) host.Top();
	}

	/** Clicks the map drawer's item of the engine's command; the screen on top then. */
	Activity Drawer(View3DController inMap, String inCmd) {
		int i = 0;
		// Searches the menu items recorded by ShadowView3DController; a command that is not there
		// runs past the end of the list and throws.
		while (!ShadowView3DController.sMenu.get(i).mCommand.equals(inCmd))
			i++;
		shadowOf((ListView) inMap.findViewById(R.id.gf_menu)).performItemClick(i);
		host.Run();
		return host.Top();
	}

	/**
	 * The objects of the ended process are gone before this one runs: their finalizers run now,
	 * the last one found once a sentinel collected with them is finalized.
	 */
	@Before
	public void CollectEndedProcess() throws InterruptedException {
		CountDownLatch finalized = new CountDownLatch(1);
		new Object() {
			@Override
			protected void finalize() {
				finalized.countDown();
			}
		};
		System.gc();
		// The wait's result is ignored, so after ten seconds the test goes on even if the sentinel
		// was not finalized.
		finalized.await(10, TimeUnit.SECONDS);
		System.runFinalization();
	}

	@After
	public void EndProcess() throws Exception {
		Host.EndProcess();
	}
}
