/*
 * Engine stand-in (see Engine.java): ResourceMgr's native side. A resource id is a path under the
 * resource folder that AppStarter set up.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Paths are built from the folder that C_SetResourceDirectories keeps in Engine, with language
 * pages one level deeper under Engine.sLanguage; modification times are parsed as UTC.
 */
@Implements(ResourceMgr.class)
public class ShadowResourceMgr {

	@Implementation
	protected static void C_SetResourceDirectories(String inResDir, String inAuxDir) {
		Engine.sResDir = inResDir;
		Engine.sAuxResDir = inAuxDir;
	}

	@Implementation
	protected static String C_GetResourceDirectory(boolean aux) {
		return aux ? Engine.sAuxResDir : Engine.sResDir;
	}

	@Implementation
	protected static String C_GetResourcePath(String inId) {
		return new File(Engine.sResDir, inId).getPath();
	}

	@Implementation
	protected static String C_GetLanguageResFilePath(String inId, String inFilename) {
		return new File(new File(C_GetResourcePath(inId), Engine.sLanguage), inFilename).getPath();
	}

	@Implementation
	protected static boolean C_SetFileModificationTime(String inFilePath, String inTimeStr) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			return new File(inFilePath).setLastModified(format.parse(inTimeStr).getTime());
		} catch (ParseException e) {
			return false;
		}
	}
}
