/*
 * Engine stand-in (see Engine.java): AppStarter's native side. Keeps the directories, and plays
 * the update check: the update server can't be had and the resources ship with the app, so a check
 * reads "eChecking" once and then "eUpdated", unless a test set an error or a forced update.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppStarter.class)
public class ShadowAppStarter {

	@Implementation
	protected static void C_SetupDirectories(String bckDir, String nobckDir, String resDir,
			String auxResDir, String sharedDir, String tempDir) {
		Engine.sBackupDir = bckDir;
		Engine.sNoBackupDir = nobckDir;
		Engine.sResDir = resDir;
		Engine.sAuxResDir = auxResDir;
		Engine.sSharedDir = sharedDir;
		Engine.sTempDir = tempDir;
	}

	@Implementation
	protected static boolean C_OnLaunchActivityDone() {
		return false;
	}

	@Implementation
	protected static String C_StartCheckUpdate(boolean inResumeUpdate) {
		Engine.sUpdateStatus = "eStarted";
		return "gf::eNoError";
	}

	@Implementation
	protected static String C_GetUpdateStatus() {
		switch (Engine.sUpdateStatus) {
		case "eStarted":
			Engine.sUpdateStatus = "eChecking";
			break;
		case "eChecking":
			if (!Engine.sUpdateError.isEmpty())
				Engine.sUpdateStatus = "eError";
			else
				Engine.sUpdateStatus = Engine.sForcedUpdate ? "eNeedUpdate" : "eUpdated";
			break;
		}
		return Engine.sUpdateStatus;
	}

	@Implementation
	protected static String C_DoUpdate() {
		Engine.sForcedUpdate = false;
		Engine.sUpdateStatus = "eUpdated";
		return "gf::eNoError";
	}

	@Implementation
	protected static String C_GetLastUpdateError() {
		return Engine.sUpdateError;
	}

	@Implementation
	protected static void C_ResetUpdate() {
		Engine.sUpdateStatus = "eIdle";
	}
}
