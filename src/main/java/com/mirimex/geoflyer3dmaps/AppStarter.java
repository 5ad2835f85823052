/*
 * Starts the native layer of the app. Init creates the resource directories and copies the bundled
 * asset tree again whenever the stored build stamp differs from the current one. It then passes
 * directories, device id, density and tap distances to native code before calling the app's own
 * Init. A launch-done callback is either run at once or stored until native code calls back, and
 * it then runs on the UI thread. The remaining members forward update, app id and macro calls to
 * native code.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AppStarter {

	/**
	 * Holds the deferred launch callback between OnLaunchActivityDone and
	 * OnLaunchActivityCallback. It is cleared after it runs, so it fires at most once.
	 */
	private static Runnable sCallback = null;
	static public void Init(String inLauchArguments) {
		final GeoFlyerApp theApp = GeoFlyerApp.getInstance();
		SetLaunchArguments(inLauchArguments);
		// ensure app directories
		String localDir = theApp.GetLocalDirectory();
		String bckDir = theApp.GetAppDataDirectory(true);
		String nobckDir = theApp.GetAppDataDirectory(false);
		String sharedDir = theApp.GetExternalDirectory();
		String tempDir = theApp.GetAppTempDataDirectory();
		File resDir = new File(localDir, "resources/");
		File auxResDir = new File(localDir, "res_aux/");	
		// mkdir creates only the last path level and does nothing if the directory already exists.
		resDir.mkdir();
        auxResDir.mkdir();
		
		// installHelp is true only on a run that recopied the resources. It is set whether or not
		// that copy succeeded, because the result of UpdateResources is not checked.
		boolean installHelp = false;
		if (NeedResourceUpdate()) {
			UpdateResources(theApp.getAssets(), resDir, "resources");
			installHelp = true;
		}

		// setup
		C_SetupDirectories(bckDir, nobckDir, resDir.getPath(), auxResDir.getPath(), sharedDir, tempDir);
		C_SetDeviceId(GeoFlyerApp.getDeviceId_2());
		if (installHelp) {
			C_SetupHelpNews();
		}
		C_SetupDensityDpi(GeoFlyerApp.GetDpiDensity());
		C_SetupTouchDist(theApp.GetSingleTapDist(), theApp.GetDoubleTapDist());
		theApp.Init(inLauchArguments);
	}
	
	static public void OnLaunchActivityDone(Runnable inCallback) {
		// A false result from native code runs the callback at once on the calling thread. A true
		// result stores it for later, and a second deferred call replaces the first stored
		// callback.
		if (!C_OnLaunchActivityDone()) {
			inCallback.run();
		} else {
			sCallback = inCallback;
		}
	}
	
	static public void OnLaunchActivityCallback(){
		// The work is posted to the UI thread. The null check there makes a call with nothing
		// stored, or a repeated call, do nothing.
		GeoFlyerApp.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if (sCallback != null){
					sCallback.run();
					sCallback = null;
				}				
			}
		});
	}
	
	static public void SetLaunchArguments(String inArgumentString) {
		C_SetLaunchArguments(inArgumentString);
	}

	/**
	 * Copy buffer of 16384 bytes shared by every InstallResources call, including nested ones.
	 * Nesting is harmless because each file is fully copied before recursion, but concurrent
	 * installs would share it.
	 */
	private static byte []	sAuxBuffer = new byte[16384];
	static public void SetAppId(String inAppId)
	{
		C_SetAppId(inAppId);
	}
	
	static public void SetAppMacro(String inMacroKey, String inMacroValue)
	{
		C_SetAppMacro(inMacroKey, inMacroValue);
	}
	
	static public String StartCheckUpdate(boolean inResumeUpdate)
	{
		return C_StartCheckUpdate(inResumeUpdate);
	}
	
	static public String DoUpdate()
	{
		return C_DoUpdate();
	}
	
	static public String GetUpdateStatus()
	{
		return C_GetUpdateStatus();
	}
	
	static public String GetLastError()
	{
		return C_GetLastUpdateError();
	}
	
	static public void ResetUpdate()
	{
		C_ResetUpdate();
	}
	
	/**
	 * Returns true when the stamp stored under "resource_timestamp" differs from the current build
	 * timestamp. A missing stamp is read as an empty string.
	 */
	static private boolean NeedResourceUpdate() {
		String buildTime = GeoFlyerApp.getInstance().GetBuildTimestamp();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GeoFlyerApp.getInstance());
		String prevBuildTime = prefs.getString("resource_timestamp", "");
		return !(prevBuildTime.equals(buildTime));
	}
	
	static private boolean UpdateResources(AssetManager mgr , File inResDirectory, String inAssetPath){	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GeoFlyerApp.getInstance());
		String	buildTime = GeoFlyerApp.getInstance().GetBuildTimestamp();
		double stime = System.currentTimeMillis();
		// The old tree is deleted before copying, so files dropped from the assets do not linger.
		if (inResDirectory.exists()) {
			MapCacheViewController.CacheListAdapter.deleteDirectory(inResDirectory);
			inResDirectory.mkdir();
		}
		if (!InstallResources(mgr, inResDirectory, inAssetPath))
			return false;
        
		// The stamp is written only after a complete copy, so a process killed mid-copy, or a
		// copy that failed, repeats the copy on the next launch.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("resource_timestamp", buildTime);
		ed.commit();
		stime = System.currentTimeMillis () - stime;
		Log.i("MyProgram", "UpdateResources done in "+stime+" ms.");
		return true;
	}
	
	/**
	 * Recursively copies an asset path into a directory. Each listed name is first opened as a
	 * file and streamed to the matching destination, and the copy's modification time is then set
	 * to the build timestamp. If opening a name fails and the name lists children, it is treated
	 * as a subdirectory.
	 */
	static private boolean InstallResources(AssetManager mgr , File inResDirectory, String inAssetPath) {
		try {
			String[] fileList = mgr.list(inAssetPath);
			// The root call passes "resources", so a child name x becomes "resources/x" and its
			// own children become "resources/x/y". An empty path gets no slash, so its children
			// stay bare names.
			if (inAssetPath.length() > 0) {
				inAssetPath = inAssetPath + "/";
			}

			for (String filename : fileList) {
				String theFile 	= inAssetPath + filename;
				File destFile 	= new File(inResDirectory, filename);
				try	(InputStream theInput    =  mgr.open(theFile, AssetManager.ACCESS_STREAMING);
					 OutputStream theOutput  = new FileOutputStream(destFile)) {
					int   	length;
					// read returns -1 at the end of the stream, which stops the loop.
					while ((length = theInput.read(sAuxBuffer))>0) { 
						theOutput.write(sAuxBuffer,0,length);
					}
	
					theOutput.flush();
					theOutput.close();
					theInput.close();
					//ensure file signature;
					ResourceMgr.SetFileModificationTime(destFile.getAbsolutePath(),GeoFlyerApp.getInstance().GetBuildTimestamp());
				} catch (Exception e) {
					// Opening a directory entry as a file throws: it is created and filled
					// recursively. An entry that lists nothing is a file that failed to copy.
					if (mgr.list(theFile).length == 0)
						throw e;
					if (!destFile.exists()) {
						destFile.mkdir();
					}
					// A false result from any subdirectory is passed straight up, so one failed
					// file anywhere makes the whole install return false.
					if (!InstallResources(mgr, destFile, theFile))
						return false;
				}
			}
		}catch (Exception e) {
			// A failure to list an asset path or to copy a file gets here, and it shows a short
			// toast.
			Toast toast = Toast.makeText(GeoFlyerApp.getInstance(), "Error in installing resources.", Toast.LENGTH_SHORT);
			toast.show();
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	static public String GetGflUrl(){
		return C_GetGflUrl();
	}
	/////////////////////////////////////////////////////////////////
	private static native void C_SetLaunchArguments(String inArgumentString);
	
	private static native void C_SetDeviceId(String deviceId);
	private static native void C_SetupDirectories(String bckDir, String nobckDir,
			String resDir, String auxResDir, String sharedDir, String tempDir);
	private static native void C_SetupHelpNews();
	private static native void C_SetupDensityDpi(int dpi);
	private static native void C_SetupTouchDist(int singleTapDist, int doubleTapDist);
	private static native boolean C_OnLaunchActivityDone();

	private static native void C_SetAppId(String inAppId);
	private static native void C_SetAppMacro(String inMacroKey, String inMacroValue);
	private static native String C_StartCheckUpdate(boolean inResumeUpdate);
	private static native String C_DoUpdate();
	private static native String C_GetUpdateStatus();
	private static native String C_GetLastUpdateError();
	private static native void C_ResetUpdate();
	private static native String C_GetMapId();
	private static native String C_GetGflUrl();

}
