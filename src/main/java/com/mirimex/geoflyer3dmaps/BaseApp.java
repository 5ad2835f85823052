/*
 * Java side of a native application object. The constructor obtains a native handle in mCppObj,
 * most instance methods pass that handle with their arguments to a native call, and finalize
 * releases it. Class loading first loads the native library named in resources, falling back to
 * that name with a "_dbg" suffix. CreateCustomApp builds the subclass named in resources by
 * reflection, or BaseApp itself. Static helpers open activities by class name and start share and
 * email intents.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public class BaseApp{

	public static int SENDEMAIL_INTENT = 2000;
	
    /**
     * Handle of the native app object: zero before CreateNativeObj and after ReleaseNativeObj.
     */
    protected long 	mCppObj = 0L;
    static {
    	try {
    		 String loadLibName = GeoFlyerApp.getInstance().getResources().getString(R.string.load_libs);
    		 if ((loadLibName != null) && (loadLibName.length() > 0)) {
    			 try {
    		         	System.loadLibrary(loadLibName);  		         	
    		         }
    		         catch (Throwable e)
    		         {
    		        	 try {
    		        		 System.loadLibrary(loadLibName + "_dbg");
    		         	}
    		         	catch (Throwable e2)
    		         	{
    		         		Log.e("load library error", e2.toString());
    		        		Log.e("load library error", e2.getMessage());
    		         	}
    		         }
    		         
    		     }
    		} catch (Exception e) {
    			Log.e("BaseApp static", "ERROR: " + e.getMessage());
    		}
        }
    protected BaseApp()
	{
		CreateNativeObj();
	}

	static public BaseApp CreateCustomApp(GeoFlyerApp.Friend inFriend)
	{
		BaseApp outApp = null;
		// This call is the only use of inFriend, so a null argument throws NullPointerException
		// before the try block is reached.
		switch (inFriend.hashCode()){
		}
		try {
		    String classAppName = GeoFlyerApp.getInstance().getResources().getString(R.string.custom_app_name);		  
		    // check for the original app class name
		    if ((classAppName != null) && (classAppName.length() > 0)) {       
		        // A failure here or in the cast, such as an unknown class name, no usable
		        // no-argument constructor, or a class that is not a BaseApp, is caught below. In
		        // that case null is returned.
		        Class<?>		theClass = Class.forName(classAppName);
				outApp = (BaseApp)theClass.newInstance();
		    } else {
		    	Class<?>		theClass = Class.forName("com.mirimex.geoflyer3dmaps.BaseApp");
				outApp = (BaseApp)theClass.newInstance();
		    }
		}catch(Exception e)    {
			  Log.e("Creating BaseApp", "ERROR: " + e.getMessage());
			  //TODO: ERROR creating application
		}
		return outApp;
	}

	protected void CreateNativeObj() {
		mCppObj = C_CreateApp();
	}
	protected void ReleaseNativeObj() {
		// The handle is zeroed after release, so it never refers to a destroyed object.
		C_DestroyApp(mCppObj);
		mCppObj = 0L;
	}
	
	public void AppWillEnterBackground(){
		C_AppWillEnterBackground(mCppObj);
	}

	public void AppWillEnterForeground(){
		C_AppWillEnterForeground(mCppObj);
	}
	
	public int GetMenuItemCount(String inMenuId) {
		return C_GetMenuItemCount(mCppObj, inMenuId);
	}
	
	public String GetMenuItemLabel(String inMenuId, int inIdx) {
		return C_GetMenuItemLabel(mCppObj, inMenuId, inIdx);
	}
	
	public String GetMenuItemIconPath(String inMenuId, int inIdx) {
		return C_GetMenuItemIconPath(mCppObj, inMenuId, inIdx);
	}
	
	public String GetMenuItemCommand(String inMenuId, int inIdx) {
		return C_GetMenuItemCommand(mCppObj, inMenuId, inIdx);
	}
	
	public String GetAppInfoString() {
		return C_GetAppInfoString();
	}
	
	public void ExecuteMenuCommand(String inCmdId) {
		C_ExecuteMenuCommand(mCppObj, inCmdId);
	}
	
	public void LaunchViewController(String inViewControllerClass, boolean inFinishPrev) {
		LaunchViewController(inViewControllerClass, null, inFinishPrev);
	}
	
	public void LaunchViewController(String inViewControllerClass, Bundle inB, boolean inFinishPrev) {
		Activity ctx = GeoFlyerApp.getInstance().getCurrentActivity();
        try {
        	// A name with no dot is taken relative to the current activity's package, so "Foo"
        	// becomes that package plus ".Foo".
        	if (inViewControllerClass.indexOf(".") == -1) {
        		inViewControllerClass = ctx.getPackageName() + "." + inViewControllerClass;
        	}
			Class<?> 		actClass = Class.forName(inViewControllerClass);
			Class<?> 		prevClass = ctx.getClass();
			// Nothing is launched when the requested class is the class of the current activity.
			if (!prevClass.equals(actClass)) {
				Intent 			theIntent = new Intent(ctx, actClass);
				if (inB != null)
				{
					theIntent.putExtras(inB);
				}
				ctx.startActivity(theIntent);
				if (inFinishPrev)
				{
					// Finishing the previous activity is the default. An activity can decide
					// otherwise with a public no-argument FinishOnNextActivityLaunch that returns
					// a Boolean. If the method is absent, finishing goes ahead. If invoking it
					// throws, the failure is logged and the default stays.
					boolean finishPrev = true;
					try {
						Method tryFinishMethod = ctx.getClass().getMethod("FinishOnNextActivityLaunch", (Class[])null);
						try {
							finishPrev = (Boolean) tryFinishMethod.invoke(ctx);
						} catch (Exception e) {
							Log.e("LaunchVc", e.getMessage());
						}
						
					} catch (final NoSuchMethodException e) {
					}
					catch (final SecurityException e) {
					}
					if (finishPrev) {
						ctx.finish();
					}
				}
				
			}
		} catch (ClassNotFoundException e) {
			// Only an unknown class is caught. It shows an alert on the current activity instead
			// of propagating.
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

			builder.setTitle("LaunchViewController Error");
			builder.setMessage("Could not find activity class:" + inViewControllerClass);
			AlertDialog  alert = builder.create();
			alert.show();
		}
		
	}
	
    protected void finalize() throws Throwable {
    	// Runs when the garbage collector reclaims this object, so the native object lives as long
    	// as this Java object.
    	ReleaseNativeObj();
    	super.finalize();
    }
	
	public void Init(String inLauchArguments) {
		C_Init(mCppObj, inLauchArguments);
	}
	
	public boolean SetupLayoutLink(Activity inActivity, String inLayoutId, String inUuid) {
		return C_SetupLayoutLink(mCppObj, inActivity, inLayoutId, inUuid);
	}
	public boolean SetupListLayoutLink(Activity inActivity, String inLayoutId) {
		return C_SetupListLayoutLink(mCppObj, inActivity, inLayoutId);
	}
	public boolean SaveData(Activity inActivity, String inLayoutId, String inUuid) {
		return C_SaveData(mCppObj, inActivity, inLayoutId, inUuid);
	}
	
	public static void ExecuteMenuCommand_static(String inCmdId) {
		// Dispatches to the app instance held by GeoFlyerApp, so callers need no reference to it.
		BaseApp customApp = GeoFlyerApp.GetCustomApp();
		customApp.ExecuteMenuCommand(inCmdId);		
	}
	
	public boolean UpdateConfiguration() {
		return C_UpdateConfiguration(mCppObj);
	}
	
	public static void ExportFile(final String inPath, final String inType, final String inSubject, final String inText, final Context inCtx){
		// A null subject and a null text both fall back to the same localized string, looked up
		// under one key.
		String subject = inSubject == null ? LanguageMgr.GetText("export_subject_key","sititracks_lan","Export from SITI4tracks") : inSubject;
		String text = inText == null ? LanguageMgr.GetText("export_subject_key","sititracks_lan","Export from SITI4tracks") : inText;

		final Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		final File theFile = new File(inPath);
		Uri uri = Uri.parse("file://" + inPath);

		sendIntent.setType(inType);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.putExtra(Intent.EXTRA_TITLE, theFile.getName());
		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(uri)));
		inCtx.startActivity(Intent.createChooser(sendIntent, subject));
	}

	/**
	 * Returns false only when the chooser cannot be started. With no current activity nothing is
	 * started, yet true is still returned. inAttachmentPath must be non-null, since isEmpty is
	 * called on it. An empty path sends the email without an attachment.
	 */
	public static boolean SendEmail(String inSubject, String inRecipient, String inText, String inAttachmentPath) {
		boolean result = false;
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {inRecipient});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, inSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, inText);
		//Add attachment
		if (!inAttachmentPath.isEmpty())
		{
			try {
			    File file = new File(inAttachmentPath);
			    if (file != null)
			    {
			    	emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			    }
			}
			catch (Exception ex)
			{
				Log.e("SendFileError",  "Error in attachent: " + ex.getMessage());
			}
		}
		
		Activity ctx = GeoFlyerApp.getInstance().getCurrentActivity();
		if (ctx != null){
			try {
				// SENDEMAIL_INTENT is used as the request code, so the activity's onActivityResult
				// can recognise the reply.
				ctx.startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), SENDEMAIL_INTENT);
			} catch (ActivityNotFoundException ex) {
				Log.e("SendFileError",  "Error in startActivity: " + ex.getMessage());
				return result;
			}
		}

	return true;
	}


	
	//native methods	
	private native long C_CreateApp();

	private native void C_DestroyApp(long cppObj);
	/*** AAA DO NOT CHANGE ***/	
	protected native void C_Init(long cppObj, String inLauchArguments);
	protected native boolean C_UpdateConfiguration(long cppObj);
	protected native void C_GpsActivationRequest(long cppObj, int inMode);
	protected native boolean C_SetupListLayoutLink(long cppObj, Activity inActivity, String inLayoutId);
	protected native boolean C_SetupLayoutLink(long cppObj, Activity inActivity, String inLayoutId, String inUuid);
	protected native boolean C_SaveData(long cppObj, Activity inActivity, String inLayoutId, String inUuid);
	protected native String C_GetMenuItemCommand(long cppObj, String inMenuId, int inIdx);
	protected native String C_GetMenuItemIconPath(long cppObj, String inMenuId, int inIdx);
	protected native String C_GetMenuItemLabel(long cppObj, String inMenuId, int inIdx);
	protected native int C_GetMenuItemCount(long cppObj, String inMenuId);
	/**
	 * Unlike its neighbours, this native call takes no handle.
	 */
	protected native String C_GetAppInfoString();
	protected native void C_AppWillEnterBackground(long cppObj);
	protected native void C_AppWillEnterForeground(long cppObj);
	protected native void C_ExecuteMenuCommand(long cppObj, String inCmdId);

}
