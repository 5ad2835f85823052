/*
 * Engine stand-in (see Engine.java): WebViewActivity's native side, the engine's delegate of a web
 * or photo page. The engine lets every page load itself and takes the news that a file chooser
 * opened or closed; a photo page's notes and Delete go to the photo it shows (CompassCamera).
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(WebViewActivity.class)
public class ShadowWebViewActivity extends ShadowActivity {

	@Implementation
	protected static boolean C_OverrideLoadUrl(long inCppDelegate, String inUrl) {
		return false;
	}

	@Implementation
	protected static void C_FileChooserOpened() {
	}

	@Implementation
	protected static void C_FileChooserClosed() {
	}

	@Implementation
	protected static void C_OnEditNotes(long inCppDelegate, String inNotes) {
		CompassCamera.OnEditNotes(inCppDelegate, inNotes);
	}

	@Implementation
	protected static void C_DeletePhoto(long inCppDelegate) {
		CompassCamera.DeletePhoto(inCppDelegate);
	}
}
