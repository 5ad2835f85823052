/*
 * Engine stand-in (see Engine.java): Preferences' native side, values kept per key. A missing key
 * gives each type's no-value marker (null, Integer.MIN_VALUE, NaN).
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * All setters share Engine.sPrefs and getters convert on read, so a stored int also reads back as
 * a double or as its text.
 */
@Implements(Preferences.class)
public class ShadowPreferences {

	@Implementation
	protected static boolean C_IsPrefRead() {
		return true;
	}

	@Implementation
	protected static boolean C_FlushPrefs() {
		return true;
	}

	@Implementation
	protected static void C_SetPrefAsString(String inKeyName, String inKeyValue) {
		Engine.sPrefs.put(inKeyName, inKeyValue);
	}

	@Implementation
	protected static void C_SetPrefAsInt(String inKeyName, int inValue) {
		Engine.sPrefs.put(inKeyName, inValue);
	}

	@Implementation
	protected static void C_SetPrefAsDouble(String inKeyName, double inValue) {
		Engine.sPrefs.put(inKeyName, inValue);
	}

	@Implementation
	protected static String C_GetPrefAsString(String inKeyName) {
		Object value = Engine.sPrefs.get(inKeyName);
		return value == null ? null : value.toString();
	}

	@Implementation
	protected static int C_GetPrefAsInt(String inKeyName) {
		Object value = Engine.sPrefs.get(inKeyName);
		return value instanceof Number ? ((Number) value).intValue() : Integer.MIN_VALUE;
	}

	@Implementation
	protected static double C_GetPrefAsDouble(String inKeyName) {
		Object value = Engine.sPrefs.get(inKeyName);
		return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
	}
}
