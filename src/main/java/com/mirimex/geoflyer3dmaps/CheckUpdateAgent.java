/*
 * Lazily created singleton that drives native update checking from app lifecycle events and 3D
 * view events. MakeActive registers four listeners, and MakeInactive removes all four. While the
 * 3D view runs, sleep drops the two lifecycle listeners and resets the check. awake adds them back
 * and starts the check with true. Other methods post a delayed check and restart the launch
 * activity as a new task.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.Intent;
import android.util.Log;

import java.util.Observer;

public class CheckUpdateAgent {

	/**
	 * Created on the first GetCheckUpdateAgent call, with no locking.
	 */
	private static CheckUpdateAgent		sThis = null;
	//CALLBACKS
	private GeoFlyerApp.ListenerObject mAppInBackgroundListener = null;
	private GeoFlyerApp.ListenerObject mAppInForegroundListener = null;
	private Observer mV3DStartListener = null;
	private Observer mV3DFinishListener = null;
		
	private CheckUpdateAgent() {}
	
	public static CheckUpdateAgent GetCheckUpdateAgent() {
		if (sThis == null) {
			sThis = new CheckUpdateAgent();
			Log.i("CheckUpdateAgent", "CheckUpdateAgent created");
		}
		
		return sThis;
	}
	
	public void MakeActive(){
		// The last argument of each AddListener matches the name of a public method below.
		// Foreground starts a check, background resets it, and 3D view start and finish call sleep
		// and awake.
		mAppInForegroundListener = GeoFlyerApp.getInstance().AddListener(this, "AppDidBecomeActive" ,"startCheckUpdate");
 		mAppInBackgroundListener = GeoFlyerApp.getInstance().AddListener(this, "AppHasGoneInBackground" ,"resetCheckUpdate");
 		mV3DStartListener = View3DController.GetView3DNotifier().AddListener(this, "3DViewStart", "sleep");
 		mV3DFinishListener = View3DController.GetView3DNotifier().AddListener(this, "3DViewFinish", "awake");
		C_MakeActive();
	}
	
	public void MakeInactive(){
		GeoFlyerApp.getInstance().RemoveListener(mAppInForegroundListener);
		GeoFlyerApp.getInstance().RemoveListener(mAppInBackgroundListener);
		mAppInForegroundListener = null;
		mAppInBackgroundListener = null;
 		View3DController.GetView3DNotifier().RemoveListener(mV3DStartListener);
		View3DController.GetView3DNotifier().RemoveListener(mV3DFinishListener);
		mV3DStartListener = null;
		mV3DFinishListener = null;
		C_MakeInactive();
	}
	
	public void sleep(){
		GeoFlyerApp.getInstance().RemoveListener(mAppInForegroundListener);
		GeoFlyerApp.getInstance().RemoveListener(mAppInBackgroundListener);
		mAppInForegroundListener = null;
		mAppInBackgroundListener = null;
		C_ResetCheckUpdate();
	}
	
	public void awake(){
		// Only the two lifecycle listeners removed by sleep are added again, since the 3D view
		// listeners stay registered. The native start receives true here, while startCheckUpdate
		// passes false.
		mAppInForegroundListener = GeoFlyerApp.getInstance().AddListener(this, "AppDidBecomeActive" ,"startCheckUpdate");
 		mAppInBackgroundListener = GeoFlyerApp.getInstance().AddListener(this, "AppHasGoneInBackground" ,"resetCheckUpdate");
		C_StartCheckUpdate(true);
	}
	
	public void startCheckUpdate() {
		C_StartCheckUpdate(false);
	}
	
	public void resetCheckUpdate(){
		C_ResetCheckUpdate();
	} 
	
	public void checkUpdateAfterDelay(int inDelay) {
		// inDelay goes straight to postDelayed, so it is in milliseconds. The native check runs on
		// the thread of the app's handler.
		GeoFlyerApp.getInstance().getHandler().postDelayed(new Runnable() {
			public void run() {
				C_CheckUpdate();
			}		
		}, inDelay);
	}
	
	public void startResourcesUpdate(){		
		final Intent intent = new Intent(GeoFlyerApp.getInstance().getCurrentActivity() , LaunchActivity.class);
		// NEW_TASK with CLEAR_TASK clears the existing task, so LaunchActivity starts as the only
		// activity in a fresh task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		 GeoFlyerApp.getInstance().startActivity(intent);
	}
	
	public void VerifyAndLauchForcedUpdate(){
		C_VerifyAndLauchForcedUpdate();
	}
	
	public static native void C_StartCheckUpdate(boolean inResume);
	private static native void C_CheckUpdate();
	public static native void C_ResetCheckUpdate();
	private static native void C_MakeActive();
	private static native void C_MakeInactive();
	public static native void C_VerifyAndLauchForcedUpdate();
		
}
