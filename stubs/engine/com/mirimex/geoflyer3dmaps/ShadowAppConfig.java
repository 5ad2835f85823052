/*
 * Engine stand-in (see Engine.java): AppConfig's native side, reading the configuration file
 * config.txt among the resources. A missing key gives each type's no-value marker.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppConfig.class)
public class ShadowAppConfig {

	@Implementation
	protected static String C_GetString(String inKey) {
		return Engine.Config(inKey);
	}

	@Implementation
	protected static double C_GetReal(String inKey) {
		// The frame-rate limit is a setting (ShadowSettingsViewController) once the user set it.
		if (inKey.equals("maxFps") && Engine.sPrefs.get(inKey) instanceof Double)
			return (Double) Engine.sPrefs.get(inKey);
		String value = Engine.Config(inKey);
		return value == null ? AppConfig.kInvalidReal : Double.parseDouble(value);
	}

	@Implementation
	protected static int C_GetInt(String inKey) {
		String value = Engine.Config(inKey);
		return value == null ? AppConfig.kInvalidInt : Integer.parseInt(value);
	}

	@Implementation
	protected static int C_GetBool(String inKey) {
		String value = Engine.Config(inKey);
		return value == null ? -1 : (value.equals("1") || value.equalsIgnoreCase("true") ? 1 : 0);
	}
}
