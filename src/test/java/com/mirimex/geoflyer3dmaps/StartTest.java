/*
 * Checks the app's first start. The EULA screen sits above LaunchActivity, then the Lite info
 * screen follows, then home remains as the only activity. Back on the EULA leaves nothing on top,
 * and a failed update check offers a retry that succeeds.
 */
package com.mirimex.geoflyer3dmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

	@Test
	public void FirstRunAcceptsEulaThenGoesHomeAsLite() {
		assertTrue(host.StartApp() instanceof EulaActivity);
		assertTrue(host.stack.get(0).controller.get() instanceof LaunchActivity);
		host.Top().findViewById(R.id.acceptEulaButton).performClick();
		host.Run();
		assertTrue(host.Top() instanceof LiteInfoActivity);
		host.Top().findViewById(R.id.continue_lite_butt).performClick();
		host.Run();
		assertTrue(host.Top() instanceof HomeActivity);
		// Reaching home leaves exactly one activity on the stack.
		assertEquals(1, host.stack.size());
		assertEquals("v. 2.2.1", ((TextView) host.Top().findViewById(R.id.versionNumber)).getText().toString());
		assertTrue(host.Screen().contains("[Start Online] [Start Offline]"));
	}

	@Test
	public void BackOnEulaLeavesTheApp() {
		host.StartApp();
		host.Back();
		assertNull(host.Top());
	}

	@Test
	public void FailedUpdateCheckOffersRetry() {
		// The error is set before StartApp and cleared before the retry click, so the first check
		// shows the alert and the second reaches LiteInfoActivity.
		Engine.sUpdateError = "gf::eNetworkErr";
		host.StartApp();
		host.Top().findViewById(R.id.acceptEulaButton).performClick();
		host.Run();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertTrue(host.Top() instanceof LaunchActivity);
		Engine.sUpdateError = "";
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.Run();
		assertTrue(host.Top() instanceof LiteInfoActivity);
	}
}
