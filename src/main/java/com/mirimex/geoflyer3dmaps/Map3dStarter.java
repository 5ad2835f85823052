/*
 * Static bridge that passes map settings (offline flag, cache directory, platform type and dataset
 * with its URL) straight to native code through private JNI methods. GetMapName returns a fixed
 * name without calling native code.
 */
package com.mirimex.geoflyer3dmaps;

public class Map3dStarter {
    static public String GetMapName() {
        return "Europe";
    }


    static public void SetOffline(boolean inOffline) {
        C_SetOffline(inOffline);
    }

    static public boolean IsOffline() {
        return C_IsOffline();
    }

    static public void SetCacheDir(String incacheDir) {
        C_SetCacheDir(incacheDir);
    }

    static public void SetPlatformType(String inType) {
        C_SetPlatformType(inType);
    }

    static public void SetMap(String inDsetId, String inGflUrl) {
        C_SetMap(inDsetId, inGflUrl);
    }

    /**
     * The native library must be loaded before any of these calls; otherwise the JVM throws
     * UnsatisfiedLinkError.
     */
    static private native void C_SetOffline(boolean inOffline);
    static private native boolean C_IsOffline();
    static private native void C_SetCacheDir(String inCacheDir);
    static private native void C_SetPlatformType(String inType);
    static private native void C_SetMap(String inDsetId, String inGflUrl);
}
