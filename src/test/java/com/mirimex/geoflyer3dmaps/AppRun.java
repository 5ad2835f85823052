package com.mirimex.geoflyer3dmaps;

import org.junit.After;

/**
 * A run of the app in the Robolectric host; each test is a new process.
 */
abstract class AppRun {
	final Host host = new Host();

	@After
	public void EndProcess() throws Exception {
		Host.EndProcess();
	}
}
