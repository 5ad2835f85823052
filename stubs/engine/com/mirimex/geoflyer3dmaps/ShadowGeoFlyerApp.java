/*
 * Engine stand-in (see Engine.java): GeoFlyerApp's native side.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GeoFlyerApp.class)
public class ShadowGeoFlyerApp extends org.robolectric.shadows.ShadowApplication {

	@Implementation
	protected static boolean C_IsStartOfflineEnabled() {
		return true;
	}
}
