/*
 * Static front for native resource paths. Each public method passes its arguments unchanged to a
 * private native counterpart and returns that result, so the directories set through
 * SetResourceDirectories and every path lookup are held and resolved in native code.
 */
package com.mirimex.geoflyer3dmaps;

public class ResourceMgr {

	public static void SetResourceDirectories(String inResDir, String inAuxDir) {
		C_SetResourceDirectories(inResDir, inAuxDir);
	}
	
	public static String GetResourceDirectory()
	{
		// Both directory getters share one native call: false selects the main resource directory
		// and true the auxiliary one.
		return C_GetResourceDirectory(false);
	}

	public static String GetAuxResourceDirectory()
	{
		return C_GetResourceDirectory(true);
	}

	public static String GetResourcePath(String inId)
	{
		return C_GetResourcePath(inId);
	}
	
	public static String GetLanguageResFilePath(String inId, String inFilename)
	{
		return C_GetLanguageResFilePath(inId, inFilename);
	}

	public static boolean SetFileModificationTime(String inFilePath, String inTimeStr)
	{
		return C_SetFileModificationTime(inFilePath, inTimeStr);
	}

	// Native C functions
	private static native void C_SetResourceDirectories(String inResDir, String inAuxDir);
	private static native String C_GetResourceDirectory(boolean aux);
	private static native String C_GetResourcePath(String inId);
	private static native String C_GetLanguageResFilePath(String inId, String inFilename);
	private static native boolean C_SetFileModificationTime(String inFilePath, String inTimeStr);
	
}
