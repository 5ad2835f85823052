/*
 * A single shared launcher that starts the 3D view activity from a registered activity and passes
 * start, resume and resume-availability calls to static native methods. SetDelegate must be called
 * before DoStart, which does nothing while no delegate is set.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Activity;
import android.content.Intent;

public class MapLauncher
{
    public static MapLauncher GetMapLauncher()
    {
        return sThis;
    }

    public void SetDelegate(Activity inDelegate)
    {
        mDelegate = inDelegate;
    }

    public void DoStart()
    {
        if(mDelegate != null)
        {
            Intent intent = new Intent(mDelegate, View3DController.class);
            mDelegate.startActivity(intent);
        }
    }

    public void StartMap(boolean inOffline)
    {
        C_StartMap(inOffline);
    }

    public void ResumeMap()
    {
        C_ResumeMap();
    }

    public boolean ResumeAvailable()
    {
        return C_ResumeAvailable();
    }

    public static native boolean C_InitMap(boolean inOffline);
    private static native void C_StartMap(boolean inOffline);
    private static native void C_ResumeMap();
    private static native boolean C_ResumeAvailable();

    /**
     * The one instance is created when the class loads, and GetMapLauncher always returns it.
     */
    private static MapLauncher sThis = new MapLauncher();
    private Activity mDelegate = null;
}
