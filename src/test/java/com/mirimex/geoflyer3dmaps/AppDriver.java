/*
 * Drives the app for manual inspection. Its one test starts either the launcher entry or a GPX
 * view intent through the shared Host, then lets the app run with the host logging to standard
 * output.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Starts the app under Robolectric as the launcher does and prints each screen it reaches; with
 * -Dgpx=FILE, opens that GPX file in the app as another app would (ImportGpxActivity).
 * Run: mvn -q test -Dtest=AppDriver [-Dgpx=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class AppDriver extends AppRun {
	@Test
	public void Run() {
		host.log = System.out;
		String gpx = System.getProperty("gpx", "");
		if (gpx.isEmpty()) {
			host.StartApp();
		} else {
			// The path is made absolute so the file URI does not depend on the test's working
			// directory, and the intent names ImportGpxActivity explicitly.
			Intent intent = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(Uri.fromFile(new File(gpx).getAbsoluteFile()), "application/gpx+xml")
					.setClass(RuntimeEnvironment.getApplication(), ImportGpxActivity.class);
			host.Start(intent);
		}
		host.Run(5000);
	}
}
