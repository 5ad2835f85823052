/*
 * Engine stand-in (see Engine.java): LanguageMgr's native side. It keeps the language; the
 * engine's translation tables can't be had, so every text is the caller's default.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LanguageMgr.class)
public class ShadowLanguageMgr {

	@Implementation
	protected static void C_SetCurrentLanguage(String inLangId) {
		Engine.sLanguage = inLangId;
	}

	@Implementation
	protected static String C_GetCurrentLanguage() {
		return Engine.sLanguage;
	}

	@Implementation
	protected static String C_GetText(String inTxtId, String inLangContext, String inDefText) {
		return inDefText;
	}
}
