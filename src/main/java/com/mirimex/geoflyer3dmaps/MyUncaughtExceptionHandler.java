/*
 * Process-wide crash handler that logs the stack trace and then kills the process. Each overload
 * installs the shared instance as the default handler only if it is not already installed. The
 * Context overload does something extra on a call that finds the handler already installed: it
 * sets up Crashlytics once, tracked by a flag on the instance. So Crashlytics starts on the second
 * context call, not the first.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler{

	private static final MyUncaughtExceptionHandler instance=new MyUncaughtExceptionHandler();

	private final String TAG = getClass().getName();

	public static MyUncaughtExceptionHandler GetInstance()
	{
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception)
	{
		// The full trace goes to standard error and to the log under the class name. The message
		// is logged on its own, and String.valueOf turns a null message into "null".
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));
		System.err.println(stackTrace);
		String msg = exception.getMessage();

		Log.e("UncaughtException", String.valueOf(msg));

		String trace = stackTrace.toString();

		Log.e(TAG, trace);

		// Because the process is killed and exits here, any previously installed default handler
		// is never called.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Set once Crashlytics has been set up through the installed instance, so a later context call
	 * does not set it up again.
	 */
	private boolean mCrashLyticsInit = false;
	public static void SetAsDefaultHandler()
	{
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(MyUncaughtExceptionHandler.GetInstance());
			Log.i("MyExcHand", "Instatiated MyUncaughtExceptionHandler");
		}
	}

	public static void SetAsDefaultHandler(Context inCtx)
	{
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(MyUncaughtExceptionHandler.GetInstance());
			Log.i("MyExcHand", "Instatiated MyUncaughtExceptionHandler");
		}
		else
		{
			MyUncaughtExceptionHandler meh = (MyUncaughtExceptionHandler)Thread.getDefaultUncaughtExceptionHandler();
			if(!meh.mCrashLyticsInit)
			{
				SetUpCrashLytics(inCtx);
				meh.mCrashLyticsInit = true;
			}
		}
	}
	public static void SetAsDefaultHandler(Context inCtx, Thread inThread)
	{
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(MyUncaughtExceptionHandler.GetInstance());
		}
	}

	private static void SetUpCrashLytics(Context inCtx)
	{
		Fabric.with(inCtx, new Crashlytics(), new CrashlyticsNdk());

		Log.i("MyExcHand", "Instatiated Crashlytics");
	}
}
