/*
 * Engine stand-in (see Engine.java): FlyToDialog's native side, the fly-to answer (MapTools).
 */
package com.mirimex.geoflyer3dmaps;

import com.mirimex.geoflyer3dmaps.utils.FlyToDialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@Implements(FlyToDialog.class)
public class ShadowFlyToDialog extends ShadowDialog {

	@Implementation
	protected void C_OnFlyToPosition(long cppObj, String[] latDMS, String[] lonDMS) {
		MapTools.FlyToPosition(latDMS, lonDMS);
	}
}
