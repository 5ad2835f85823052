package com.mirimex.geoflyer3dmaps;

import org.junit.After;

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

	@After
	public void EndProcess() throws Exception {
		Host.EndProcess();
	}
}
