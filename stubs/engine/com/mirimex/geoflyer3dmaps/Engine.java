/*
 * Stand-in for the native map engine (libraries gnustl_shared, GeoVistaLib, GeoFlyer3DMaps_Native),
 * which can't be had: the plain state that the engine keeps, in memory and in the folders that the
 * app hands it. The Shadow* classes beside this file replace the app's native C_* methods under
 * Robolectric and read and change this state. It renders nothing.
 */
package com.mirimex.geoflyer3dmaps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Engine {
	// Directories from AppStarter.C_SetupDirectories.
	static String sBackupDir, sNoBackupDir, sResDir, sAuxResDir, sSharedDir, sTempDir;
	static String sLanguage = "eng";

	// Update check: a test may set sUpdateError (e.g. "gf::eNetworkErr") or sForcedUpdate.
	static String sUpdateStatus = "eIdle";
	static String sUpdateError = "";
	static boolean sForcedUpdate = false;

	// Preferences, by key; the values keep their own type.
	static final Map<String, Object> sPrefs = new HashMap<>();

	// The map: the controller on screen, whether a started map can be resumed, the position in
	// degrees, and whether anything changed since the last frame.
	static View3DController sView;
	static long sViewHandle = 0;
	static boolean sOffline = false, sResumable = false;
	static double sLatitude = 45.0, sLongitude = 9.0, sHeading = 0;
	static volatile boolean sChanged = false;

	/**
	 * What the engine does with the user's answer to a dialog that it opened through a
	 * UiController (or a dialog class) made with the handle of Ask.
	 */
	interface Answer {
		default void OnChoice(int inChoice) {}
		default void OnText(String inText) {}
		default void OnLogin(String inUser, String inPassword, boolean inRemember) {}
		default void OnCancel() {}
	}

	static final Map<Long, Answer> sAnswers = new HashMap<>();
	// Commands that the engine runs on a secondary thread (UiController.C_ExecuteCommand).
	static final Map<String, Runnable> sCommands = new java.util.concurrent.ConcurrentHashMap<>();

	static synchronized long Ask(Answer inAnswer) {
		long handle = NewHandle();
		sAnswers.put(handle, inAnswer);
		return handle;
	}

	static synchronized Answer Answer(long inHandle) {
		Answer answer = sAnswers.get(inHandle);
		return answer != null ? answer : new Answer() {};
	}

	/** A point of a track or route: degrees, metres, and the time in ms (0 where unknown). */
	static class Point {
		final double mLat, mLon, mEle;
		final long mTime;

		Point(double inLat, double inLon, double inEle, long inTime) {
			mLat = inLat;
			mLon = inLon;
			mEle = inEle;
			mTime = inTime;
		}
	}

	/** A POI on the map: GPX waypoints and POIs added on the map; the route being built. */
	static class Poi {
		String mName, mDesc;
		final double mLat, mLon;

		Poi(String inName, String inDesc, double inLat, double inLon) {
			mName = inName;
			mDesc = inDesc;
			mLat = inLat;
			mLon = inLon;
		}
	}

	static final List<Poi> sPois = new ArrayList<>();
	// The fixes of the track being recorded (GPS), from the start of the recording.
	static final List<Point> sRecorded = new ArrayList<>();

	/** The great-circle distance in km between two positions in degrees. */
	static double DistanceKm(double inLat1, double inLon1, double inLat2, double inLon2) {
		double dLat = Math.toRadians(inLat2 - inLat1), dLon = Math.toRadians(inLon2 - inLon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(inLat1)) * Math.cos(Math.toRadians(inLat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	static void MoveTo(double inLatitude, double inLongitude) {
		sLatitude = inLatitude;
		sLongitude = inLongitude;
		sChanged = true;
	}

	static void MessageBox(String inTitle, String inMsg) {
		UiController.GetUiController(0L).MessageBox(inTitle, inMsg, null, UiController.kNormal);
	}

	private static Map<String, String> sConfig;
	// Handles are unique in the JVM, as the engine's pointers are in a process: an object of an
	// ended process (Host.EndProcess) that is finalized later never names one of the new process.
	private static long sLastHandle = System.nanoTime();

	static synchronized long NewHandle() {
		return ++sLastHandle;
	}

	/**
	 * The configuration file config.txt among the resources: key=value lines.
	 */
	static String Config(String inKey) {
		if (sConfig == null && sResDir != null) {
			try {
				Map<String, String> config = new HashMap<>();
				for (String line : Files.readAllLines(new File(sResDir, "config.txt").toPath())) {
					int eq = line.indexOf('=');
					if (eq > 0 && !line.startsWith("#"))
						config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
				sConfig = config;
			} catch (IOException e) {
				return null;
			}
		}
		return sConfig == null ? null : sConfig.get(inKey);
	}
}
