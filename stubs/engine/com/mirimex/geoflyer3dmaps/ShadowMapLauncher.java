/*
 * Engine stand-in (see Engine.java): MapLauncher's native side. Starting offline is a full
 * feature, gated by the licence.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MapLauncher.class)
public class ShadowMapLauncher {

	@Implementation
	protected static void C_StartMap(boolean inOffline) {
		if (inOffline && !LicenseMgr.GetLicenseMgr().IsStartOfflineAvailable(true))
			return;
		Engine.sOffline = inOffline;
		C_ResumeMap();
	}

	@Implementation
	protected static void C_ResumeMap() {
		Engine.sResumable = true;
		MapLauncher.GetMapLauncher().DoStart();
	}

	@Implementation
	protected static boolean C_ResumeAvailable() {
		return Engine.sResumable;
	}
}
