/*
 * Engine stand-in (see Engine.java): the engine's settings controller behind SettingsViewController.
 * It names the header pages, fills each page through the page's own Add* methods, keeps the
 * settings in Engine.sPrefs (where Preferences, DeviceStatus and AppConfig read them) and runs the
 * pages' actions.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Get falls back from Engine.sPrefs to sDefaults, and Store parses the text each C_PrefChanged
 * overload sends into the default's type, so a checkbox's true is kept as Integer 1 and a slider's
 * 42.0 as Double 42.0. Fill remembers each controller's page in sPages so that C_ActionClick can
 * reach it; reset copies all defaults back into Engine.sPrefs and calls RefreshSettings on that
 * page.
 */
@Implements(SettingsViewController.class)
public class ShadowSettingsViewController extends ShadowActivity {
	// The engine's settings and their defaults; a default's type is the type the value is kept in.
	static final Map<String, Object> sDefaults = new LinkedHashMap<>();
	static {
		sDefaults.put("sleep_disabled", 0);
		sDefaults.put("maxFps", 30.0);
		sDefaults.put("length_units", 0);
		sDefaults.put("gps_interval", 5); // seconds
		sDefaults.put("search_radius", 5.0); // km
		sDefaults.put("user_name", "");
	}

	// The page each live controller filled last, by controller handle.
	static final Map<Long, SettingsViewController.ProgrammaticPreferenceFragment> sPages = new HashMap<>();

	static Object Get(String inKey) {
		Object value = Engine.sPrefs.get(inKey);
		return value != null ? value : sDefaults.get(inKey);
	}

	static void Store(String inKey, String inValue) {
		Object def = sDefaults.get(inKey);
		if (def instanceof Integer)
			Engine.sPrefs.put(inKey, Integer.valueOf(inValue));
		else if (def instanceof Double)
			Engine.sPrefs.put(inKey, Double.valueOf(inValue));
		else
			Engine.sPrefs.put(inKey, inValue);
	}

	/** C_InitSettingsHeader of a page (ShadowProgrammaticPreferenceFragment): header 0 General, 1 About. */
	static void Fill(SettingsViewController.ProgrammaticPreferenceFragment inPage, long inVC, long inHeaderIdx) {
		sPages.put(inVC, inPage);
		if (inHeaderIdx == 0) {
			inPage.AddCategory("Display", "display", "");
			inPage.AddCheckbox("display", "Keep the screen on", "sleep_disabled", null,
					"The device does not sleep while the map is shown", (Integer) Get("sleep_disabled") != 0);
			inPage.AddSlider("display", "Frame-rate limit", "maxFps", null, "Frames per second at most",
					(Double) Get("maxFps"), 10, 60, "%.0f fps");
			inPage.AddCombo("display", "Length units", "length_units", null, "",
					new String[] {"Kilometres", "Miles", "Nautical miles"}, new String[] {"0", "1", "2"},
					(Integer) Get("length_units"));
			inPage.AddCategory("GPS and search", "gps", "");
			inPage.AddIntEdit("gps", "GPS update interval (s)", "gps_interval", null, "",
					(Integer) Get("gps_interval"), 1, 3600);
			inPage.AddDoubleEdit("gps", "Nearby search radius (km)", "search_radius", null, "",
					(Double) Get("search_radius"), 0.5, 50);
			inPage.AddCategory("Data", "data", "");
			inPage.AddDisclose("data", "Map cache", "MapCacheViewController", null, "Cached maps and toponyms",
					null, null);
			inPage.AddAction("data", "Reset settings", "reset", null, "Puts back the default settings", null);
		} else {
			inPage.AddCategory("About", "about", "");
			inPage.AddTextEdit("about", "Your name", "user_name", null, "Signs your feedback",
					(String) Get("user_name"));
			inPage.AddAction("about", "Send feedback", "send_feedback", null, "", null);
			inPage.AddAction("about", "Rate the app", "rate_app", null, "", null);
			inPage.AddInfo("about", "Version", "version", null, BuildConfig.VERSION_NAME);
		}
	}

	@Implementation
	protected long C_CreateSettingsViewController() {
		return Engine.NewHandle();
	}

	@Implementation
	protected void C_DestroySettingsViewController(long inVC) {
		sPages.remove(inVC);
	}

	@Implementation
	protected String[] C_GetHeaders(long inVC) {
		return new String[] {"General", "About"};
	}

	@Implementation
	protected void C_PrefChanged(long inVC, String inKey, String inValue) {
		Store(inKey, inValue);
	}

	@Implementation
	protected void C_PrefChanged(long inVC, String inKey, int inValue) {
		Store(inKey, Integer.toString(inValue));
	}

	@Implementation
	protected void C_PrefChanged(long inVC, String inKey, double inValue) {
		Store(inKey, Double.toString(inValue));
	}

	@Implementation
	protected void C_PrefChanged(long inVC, String inKey, boolean inValue) {
		Store(inKey, inValue ? "1" : "0");
	}

	@Implementation
	protected void C_ActionClick(long inVC, String inKey) {
		SettingsViewController.ProgrammaticPreferenceFragment page = sPages.get(inVC);
		switch (inKey) {
		case "send_feedback":
			page.SendEmail("Feedback, version " + BuildConfig.VERSION_NAME, Engine.Config("feedbackEmail"),
					"From: " + Get("user_name") + "\n", null);
			break;
		case "rate_app":
			page.OpenPlayStore();
			break;
		case "reset":
			Engine.sPrefs.putAll(sDefaults);
			page.RefreshSettings();
			break;
		}
	}
}
