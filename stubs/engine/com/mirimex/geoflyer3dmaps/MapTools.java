/*
 * Engine stand-in (see Engine.java): the engine's map tools behind the drawer: fly to a position,
 * add or edit a POI, export the POIs as GPX, sign in, and the list of places. It opens the app's
 * own dialogs and takes their answers; the account service can't be had, so sign-in has a plain
 * stand-in here too.
 */
package com.mirimex.geoflyer3dmaps;

import com.mirimex.geoflyer3dmaps.utils.EditPoiDialog;
import com.mirimex.geoflyer3dmaps.utils.FlyToDialog;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

class MapTools {
	static final String kRememberedUser = "login_user";

	// The POI dialogs open, by handle: the POI edited, or null for a new one.
	static final Map<Long, Engine.Poi> sPoiDialogs = new HashMap<>();

	static void FlyTo(View3DController inVc) {
		FlyToDialog.ShowDialog(Engine.sViewHandle, DMS(Engine.sLatitude), DMS(Engine.sLongitude));
	}

	/** Degrees (negative for south or west), minutes and seconds, to a hundredth of a second. */
	private static String[] DMS(double inDegrees) {
		long cs = Math.round(Math.abs(inDegrees) * 360000);
		return new String[] { (inDegrees < 0 ? "-" : "") + cs / 360000, String.valueOf(cs / 6000 % 60),
				BigDecimal.valueOf(cs % 6000, 2).stripTrailingZeros().toPlainString() };
	}

	/** Degrees from the degrees, minutes and seconds typed, or NaN if one is out of range or no number. */
	private static double Degrees(String[] inDMS) {
		try {
			double deg = Double.parseDouble(inDMS[0].trim());
			double min = Double.parseDouble(inDMS[1].trim()), sec = Double.parseDouble(inDMS[2].trim());
			if (min < 0 || min >= 60 || sec < 0 || sec >= 60)
				return Double.NaN;
			double abs = Math.abs(deg) + min / 60 + sec / 3600;
			return inDMS[0].trim().startsWith("-") ? -abs : abs;
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	static void FlyToPosition(String[] inLatDMS, String[] inLonDMS) {
		double lat = Degrees(inLatDMS), lon = Degrees(inLonDMS);
		if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180)
			Engine.MoveTo(lat, lon);
		else
			Engine.MessageBox(LanguageMgr.GetText("fly_to_key", "app_gui_lan", "Fly To Position"),
					LanguageMgr.GetText("invalid_position_key", "app_gui_lan", "The position is out of range."));
	}

	static void AddPoi(View3DController inVc) {
		long handle = Engine.NewHandle();
		sPoiDialogs.put(handle, null);
		EditPoiDialog.ShowDialog(handle, "", "");
	}

	/** A double tap: edits the POI at the map position, if there is one. */
	static void EditPoiAtPosition() {
		for (Engine.Poi poi : Engine.sPois) {
			if (poi.mLat == Engine.sLatitude && poi.mLon == Engine.sLongitude) {
				long handle = Engine.NewHandle();
				sPoiDialogs.put(handle, poi);
				EditPoiDialog.ShowDialog(handle, poi.mName, poi.mDesc);
				return;
			}
		}
	}

	/** The answer of a POI dialog: a null field is left as it was. */
	static void SetPoiNameDescription(long inHandle, String inName, String inDesc) {
		Engine.Poi poi = sPoiDialogs.get(inHandle);
		if (poi == null) {
			poi = new Engine.Poi("", "", Engine.sLatitude, Engine.sLongitude);
			Engine.sPois.add(poi);
		}
		if (inName != null)
			poi.mName = inName;
		if (inDesc != null)
			poi.mDesc = inDesc;
		Engine.sChanged = true;
	}

	/** Writes the POIs as GPX waypoints into the folder; answers the file's path, or null. */
	static String ExportPoisToGpx(String inFolder) {
		StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx version=\"1.1\" creator=\"map engine\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
		for (Engine.Poi poi : Engine.sPois)
			gpx.append("<wpt lat=\"").append(poi.mLat).append("\" lon=\"").append(poi.mLon).append("\"><name>")
					.append(Xml(poi.mName)).append("</name><desc>").append(Xml(poi.mDesc)).append("</desc></wpt>\n");
		gpx.append("</gpx>\n");
		File file = new File(inFolder, "pois.gpx");
		try {
			Files.write(file.toPath(), gpx.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return null;
		}
		return file.getAbsolutePath();
	}

	private static String Xml(String inText) {
		return inText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void SignIn(View3DController inVc) {
		final String title = LanguageMgr.GetText("sign_in_key", "app_gui_lan", "Sign in");
		long ask = Engine.Ask(new Engine.Answer() {
			@Override
			public void OnLogin(String inUser, String inPassword, boolean inRemember) {
				// The account service's stand-in: any user with a password signs in.
				if (inUser.isEmpty() || inPassword.isEmpty()) {
					Engine.MessageBox(title, LanguageMgr.GetText("login_failed_key", "app_gui_lan",
							"Sign in failed: enter a user name and a password."));
					return;
				}
				if (inRemember)
					Engine.sPrefs.put(kRememberedUser, inUser);
				else
					Engine.sPrefs.remove(kRememberedUser);
				Engine.MessageBox(title, String.format(LanguageMgr.GetText("logged_in_key", "app_gui_lan",
						"Signed in as %s."), inUser));
			}
		});
		String user = (String) Engine.sPrefs.get(kRememberedUser);
		UiController.GetUiController(ask).ShowLoginDialog(title, user, "", user != null, null, null, null);
	}

	static void Places(View3DController inVc) {
		String[] names = new String[Engine.sPois.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = Engine.sPois.get(i).mName;
		long ask = Engine.Ask(new Engine.Answer() {
			@Override
			public void OnChoice(int inChoice) {
				if (inChoice >= 0 && inChoice < Engine.sPois.size())
					Engine.MoveTo(Engine.sPois.get(inChoice).mLat, Engine.sPois.get(inChoice).mLon);
			}
		});
		UiController.GetUiController(ask).SingleChoiceDialog(LanguageMgr.GetText("places_key", "app_gui_lan", "Places"),
				names, null);
	}
}
