/*
 * Engine stand-in (see Engine.java): WebViewActivity's native side for web pages. The engine lets
 * every page load itself, and takes the news that a file chooser opened or closed.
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
}
