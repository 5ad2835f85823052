/*
 * Static pass-throughs to native code that set and read the current language id. GetText fetches
 * text by id and context, passing inDefText on unchanged.
 */
package com.mirimex.geoflyer3dmaps;

public class LanguageMgr {
	
	public static void SetCurrentLanguage (String inLangId) {
		C_SetCurrentLanguage (inLangId);
	}
	
	public static String GetCurrentLanguage() {
		return C_GetCurrentLanguage();
	}
	
	public static String GetText (String inTxtId, String inLangContext, String inDefText) {
		return C_GetText (inTxtId, inLangContext, inDefText);
	}
	
	/** Native interface */

	private native static void		C_SetCurrentLanguage (String inLangId); 
	private native static String	C_GetCurrentLanguage();
	private native static String	C_GetText (String inTxtId, String inLangContext, String inDefText);
	
}
