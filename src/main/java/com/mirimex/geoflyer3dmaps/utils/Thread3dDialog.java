/*
 * Base dialog that keeps a Handler and a render-thread flag given at construction and exposes them
 * through getters; LoginDialog and WaitingDialog pass both straight through.
 */
package com.mirimex.geoflyer3dmaps.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

public class Thread3dDialog extends Dialog 
{
	protected Handler mHandler = null;
	protected boolean mIsOnRenderThread = false;
	
	public Thread3dDialog(Context context, int theme, Handler inHandler, boolean isOnRenderThread) 
	{
		super(context, theme);

		mHandler = inHandler;
		mIsOnRenderThread = isOnRenderThread;
	}
	
	public boolean IsOnRenderThread()
	{
		return mIsOnRenderThread;
	}
	
	public Handler GetHandler()
	{
		return mHandler;
	}
}
