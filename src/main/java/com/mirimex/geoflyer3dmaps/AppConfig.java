/*
 * Reads configuration values by key through native lookups. Strings pass straight through, while
 * numbers and booleans come back in small holders whose valid flag separates a found value from a
 * missing one. A holder keeps its defaults (valid false, value zero or false) when no value is
 * found.
 */
package com.mirimex.geoflyer3dmaps;

public class AppConfig {
	public static class ConfigReal {
		boolean		valid = false;
		double		value = 0.0;
	};
	public static class ConfigInt {
		boolean		valid = false;
		int			value = 0;
	};
	public static class ConfigBool {
		boolean		valid = false;
		boolean		value = false;
	};

	/**
	 * Sentinels meaning "no value". A stored value that is exactly a sentinel is reported as not
	 * valid.
	 */
	static final int	kInvalidInt = Integer.MIN_VALUE;
	static final double	kInvalidReal = Float.MAX_VALUE;
	
	
	public static String GetString(String inKey){
		return AppConfig.C_GetString(inKey);
	}
	
	public static ConfigReal GetReal(String inKey){
		double val = AppConfig.C_GetReal(inKey);
		ConfigReal outVal = new ConfigReal();
		if (val != kInvalidReal) {
			outVal.valid = true;
			outVal.value = val;
		}	

		return outVal;
	}
	
	public static ConfigInt GetInteger(String inKey) {
		int val = AppConfig.C_GetInt(inKey);
		ConfigInt outVal = new ConfigInt();
		if (val != kInvalidInt) {
			outVal.valid = true;
			outVal.value = val;
		}			
		return outVal;
	}
	
	/**
	 * Native codes are mapped three ways. A negative code gives valid false, zero gives valid true
	 * with value false, and any positive code gives valid true with value true. For example, -1
	 * makes the holder invalid and 2 makes it valid and true.
	 */
	public static ConfigBool GetBoolean(String inKey) {
		int val = AppConfig.C_GetBool(inKey);
		ConfigBool outVal = new ConfigBool();
		if (val >= 0) {
			outVal.valid = true;
			outVal.value = val > 0;
		}
		return outVal;
	}
	
	/**
	 * Only a positive code gives true, so a missing key and a stored false both read as false
	 * here. Use GetBoolean when the difference matters.
	 */
	public static boolean GetBool(String inKey) {
		int val = AppConfig.C_GetBool(inKey);
		return val > 0;
	}

	private static native String 	C_GetString(String inKey);
	private static native double 	C_GetReal(String inKey);
	private static native int 		C_GetInt(String inKey);
	private static native int 		C_GetBool(String inKey);
}
