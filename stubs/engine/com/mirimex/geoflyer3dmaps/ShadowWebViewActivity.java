/*
 * Engine stand-in (see Engine.java): WebViewActivity's native side, the engine's delegate of a web
 * or photo page. A photo page's notes and Delete go to the photo it shows (CompassCamera).
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(WebViewActivity.class)
public class ShadowWebViewActivity extends ShadowActivity {

	@Implementation
	protected static void C_OnEditNotes(long inCppDelegate, String inNotes) {
		CompassCamera.OnEditNotes(inCppDelegate, inNotes);
	}

	@Implementation
	protected static void C_DeletePhoto(long inCppDelegate) {
		CompassCamera.DeletePhoto(inCppDelegate);
	}
}
