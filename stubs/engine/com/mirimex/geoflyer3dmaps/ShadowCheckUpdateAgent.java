/*
 * Engine stand-in (see Engine.java): CheckUpdateAgent's native side, the engine's background
 * update check. The update server can't be had: a check finds nothing new, unless a test set a
 * forced update; a check that found one restarts the app through the launch screen.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CheckUpdateAgent.class)
public class ShadowCheckUpdateAgent {
	static boolean sActive;

	@Implementation
	protected static void C_StartCheckUpdate(boolean inResume) {
		if (sActive)
			Engine.sUpdateStatus = Engine.sForcedUpdate ? "eNeedUpdate" : "eUpdated";
	}

	@Implementation
	protected static void C_CheckUpdate() {
		C_StartCheckUpdate(false);
	}

	@Implementation
	protected static void C_ResetCheckUpdate() {
		Engine.sUpdateStatus = "eIdle";
	}

	@Implementation
	protected static void C_MakeActive() {
		sActive = true;
	}

	@Implementation
	protected static void C_MakeInactive() {
		sActive = false;
	}

	@Implementation
	protected static void C_VerifyAndLauchForcedUpdate() {
		if (Engine.sUpdateStatus.equals("eNeedUpdate"))
			CheckUpdateAgent.GetCheckUpdateAgent().startResourcesUpdate();
	}
}
