/*
 * Engine stand-in (see Engine.java): LocationDevice's native side, the engine's GPS manager and
 * its drawer item GPS. Started, it records the fixes into the current track (Engine.sRecorded)
 * from the first fix on and moves the map to each; a status below 8 tells the user what went
 * wrong, or, after the first fix (signal lost), sounds the warning until the next fix.
 */
package com.mirimex.geoflyer3dmaps;

import com.mirimex.geoflyer3dmaps.media.SoundMgr;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

@Implements(LocationDevice.class)
public class ShadowLocationDevice {
	static long sHandle = 0;
	static boolean sOn = false, sRecording = false, sWarning = false;

	/** What went wrong, by status code; 1 (active) and 3 (cancelled) are no errors. */
	private static final String[] sErrors = { "GPS is switched off. Open the location settings?", null,
			"GPS is inactive.", null, "GPS is not available on this device.", "Your position is outside the map.",
			"The app may not use your location.", "The location settings must be changed." };

	static String Label() {
		return sOn ? LanguageMgr.GetText("gps_stop_key", "app_gui_lan", "Stop GPS")
				: LanguageMgr.GetText("gps_start_key", "app_gui_lan", "Start GPS");
	}

	/** The drawer item: starts the GPS with the update interval of the settings, or stops it. */
	static void Gps(View3DController inVc) {
		if (sHandle == 0)
			sHandle = Engine.NewHandle();
		LocationDevice device = LocationDevice.GetLocationDevice(sHandle);
		if (sOn) {
			Stop();
		} else {
			sOn = true;
			device.SetMinUpdTime(((Number) ShadowSettingsViewController.Get("gps_interval")).intValue());
			device.StartUpdates(true);
			inVc.RefreshMainMenu();
		}
	}

	/**
	 * The map left: the GPS stops as the drawer's Stop GPS does. The device stays, since the app
	 * keeps one for the whole process and a map opened again uses it.
	 */
	static void Stop() {
		if (sHandle == 0)
			return;
		LocationDevice.GetLocationDevice(sHandle).StopUpdates();
		Stopped();
	}

	private static void Stopped() {
		sOn = false;
		sRecording = false;
		if (sWarning)
			SoundMgr.StopWarningSound();
		sWarning = false;
		if (Engine.sView != null) {
			Engine.sView.KeepScreenOn(false);
			Engine.sView.RefreshMainMenu();
		}
	}

	@Implementation
	protected void C_OnGpsInit(long inCppLocMgr, int inResult) {
		if (inResult == LocationDevice.eGpsActive) {
			sRecording = true;
			if (Engine.sView != null)
				Engine.sView.KeepScreenOn(true);
		} else if (inResult < LocationDevice.eGpsAvailable && sRecording) {
			sWarning = SoundMgr.StartWarningSound();
		} else if (inResult < LocationDevice.eGpsAvailable) {
			Stopped();
			if (inResult != LocationDevice.eGpsCanceled)
				Error(inResult);
		}
	}

	private void Error(int inResult) {
		final LocationDevice device = LocationDevice.GetLocationDevice(sHandle);
		String msg = LanguageMgr.GetText("gps_error_" + inResult + "_key", "app_gui_lan", sErrors[inResult]);
		String[] buttons = null;
		if (inResult == LocationDevice.eGpsDisabled)
			buttons = new String[] { LanguageMgr.GetText("settings_key", "app_gui_lan", "Settings"),
					LanguageMgr.GetText("cancel_key", "app_gui_lan", "Cancel") };
		long ask = Engine.Ask(new Engine.Answer() {
			@Override
			public void OnChoice(int inChoice) {
				if (inResult == LocationDevice.eGpsDisabled && inChoice == 0) {
					try {
						Method open = LocationDevice.class.getDeclaredMethod("OpenGpsSettings");
						open.setAccessible(true);
						open.invoke(device);
					} catch (ReflectiveOperationException e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
		UiController.GetUiController(ask).MessageBox("GPS", msg, buttons, UiController.kNormal);
	}

	@Implementation
	protected void C_OnGpsUpdate(long inCppLocMgr, double inLongitude, double inLatitude, double inHeight,
			float inHorzAccuracy, float inVertAccuracy, double inTimestamp, float inSpeed, float inCourse,
			int inSatelliteCount) {
		if (sWarning)
			SoundMgr.StopWarningSound();
		sWarning = false;
		if (sRecording)
			Engine.sRecorded.add(new Engine.Point(inLatitude, inLongitude, inHeight, Math.round(inTimestamp * 1000)));
		Engine.MoveTo(inLatitude, inLongitude);
	}
}
