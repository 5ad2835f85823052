/*
 * Owns an EGL display, config and OpenGL ES 1 context on a plain SurfaceView, and keeps a 1x1
 * pbuffer so the context always has a surface to bind even when no window exists. The constructor
 * creates the display, context and pbuffer and binds them through SetGfContext. surfaceCreated
 * then builds a window surface and binds it, and surfaceDestroyed rebinds the pbuffer before
 * destroying the window surface. SetGfContext records what it bound in the mGf fields, notifies
 * the controller, and restores the thread's previous context when that differs. ReleaseResources
 * unbinds, then destroys surfaces, context and display, while touch and DrawFrame forward to the
 * controller when mDispatchEvent is set.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GeoFlyer3dView extends SurfaceView implements SurfaceHolder.Callback
{
	private static String TAG = "GeoFlyer3dView";
	private static final boolean DEBUG = true;

	public boolean mDispatchEvent = true;
	
	private View3DController mGeoFlyerViewController  = null;
	
	private EGL10    		mEgl = null;
	private EGLDisplay      mEglDisplay = null;
    private EGLConfig       mEglConfig = null;
    
    private EGLContext      mEglContext = null;
    private EGLSurface      mEglSurface = null;
    private EGLSurface      mFakeSurface = null;
    
    /**
     * These three hold the result of the last successful SetGfContext, which need not be the
     * thread's current context, because SetGfContext may restore the earlier one afterwards.
     */
    private EGLDisplay      mGfDisplay = null;     // current context display
    private EGLContext      mGfContext = null;	   // null or the current context
    private EGLSurface      mGfSurface = null;	   // only valid if mGfContext is valid

	public GeoFlyer3dView(Context context, View3DController inGeoFlyerViewController)
	{
		super(context);
		Log.i(TAG,"constructor() tid=" + Thread.currentThread().getId());

		mGeoFlyerViewController = inGeoFlyerViewController;
		
		mEgl = (EGL10) EGLContext.getEGL();
        if (null == mEgl)
        	throwEglException("getEGL");

		// If any init step throws, ReleaseResources frees whatever was already created and the
		// error is rethrown.
		try
		{
			initGlContext();
			
			createFakeSurface();
			
			SetGfContext(mEglDisplay, mFakeSurface, mEglContext);
		}
		catch (Throwable e)
		{
			ReleaseResources();
			throw e;
		}

		// install the callback
		SurfaceHolder holder = getHolder();
		// The callback is registered only after EGL setup, so surfaceCreated finds display, config
		// and context ready.
		holder.addCallback(this);
	}
	
	/**
	 * Frees the EGL objects at garbage collection; ReleaseResources can itself throw if an EGL
	 * call fails.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		Log.i(TAG,"finalize() tid=" + Thread.currentThread().getId());

		ReleaseResources();
		super.finalize();
	}
	
	private void initGlContext()
	{
		// A second call would overwrite and leak the existing context, so it throws instead.
		if (mEglContext != null)
		{
			throwException("initGlContext","already called");
		}
        
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (EGL10.EGL_NO_DISPLAY == mEglDisplay)
        {
            mEglDisplay = null;
            throwEglException("eglGetDisplay");
        }

        int versionLocal[] = new int[2]; // major,minor
        // On success eglInitialize fills versionLocal with the major and minor version.
        if (!mEgl.eglInitialize(mEglDisplay, versionLocal))
        {
            throwEglException("eglInitialize");
        }
        
    	CEglConfigChooser  confChooser = new CEglConfigChooser(5/*red*/, 6/*green*/, 5/*blue*/, 0/*alpha*/, 1/*wantStencil*/, 16/*depthBits*/, 32/*EGL_SAMPLES*/);

    	mEglConfig = confChooser.chooseConfig(mEgl, mEglDisplay);
    	
    	// 0x3098 is the EGL attribute name for the client API version; the value 1 requests an
    	// OpenGL ES 1.x context.
    	int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    	int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE };
    	mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
    	
        // Both a null return and EGL_NO_CONTEXT count as failure; the field is cleared so
        // ReleaseResources won't try to destroy it.
        if (null == mEglContext || mEglContext == EGL10.EGL_NO_CONTEXT)
        {
            mEglContext = null;
            throwEglException("eglCreateContext");
        }
        
        Log.i(TAG,"initGlContext() ok tid=" + Thread.currentThread().getId());
	}
	
	public void createFakeSurface()
	{
		Log.i(TAG,"createFakeSurface() tid=" + Thread.currentThread().getId());

		if (mFakeSurface != null)
		{
			throwException("createFakeSurface","already called");
		}
		if (mEglDisplay == null)
		{
			throwException("createFakeSurface","eglDisplay not initialized");
		}
		if (mEglConfig == null)
		{
			throwException("createFakeSurface","mEglConfig not initialized");
		}

		// A 1x1 pbuffer, the smallest possible, exists only to give the context a drawable when no
		// window surface is available.
		int[] attribList = new int[]
					   	     {
					   	         EGL10.EGL_WIDTH, 1,
					   	         EGL10.EGL_HEIGHT, 1,
					   	         EGL10.EGL_NONE
					   	     };
		
		try
		{
			mFakeSurface = mEgl.eglCreatePbufferSurface(mEglDisplay, mEglConfig, attribList);
		}
		catch (IllegalArgumentException e)
		{
			Log.e(TAG,"eglCreatePbufferSurface",e);
			throw e; // crash
		}
		if (null == mFakeSurface || mFakeSurface == EGL10.EGL_NO_SURFACE)
		{
			mFakeSurface = null;
			throwEglException("eglCreatePbufferSurface");
		}
	}
	
	public boolean createSurface()
    {
    	boolean okStatus = false;
    	
		Log.i(TAG,"createSurface() tid=" + Thread.currentThread().getId());

		if (null == mEglDisplay)
		{
			throwException("createSurface","eglDisplay not initialized");
		}
		if (null == mEglConfig)
		{
			throwException("createSurface","mEglConfig not initialized");
		}

		// Rebinds the pbuffer and destroys any earlier window surface, so repeated surfaceCreated
		// calls don't leak surfaces.
		destroySurface(false); // delete this surface if required
		
		try
		{
			mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, getHolder(), null);
		}
		catch (IllegalArgumentException e)
		{
			Log.e(TAG,"eglCreateWindowSurface",e);
			// Returns false instead of throwing; surfaceCreated turns that false into a
			// RuntimeException.
			return okStatus;
		}
		if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE)
		{
			okStatus = true;
		}
		else
		{
			mEglSurface = null;
			// The error is read right after the failed call; only EGL_BAD_NATIVE_WINDOW is logged,
			// other codes are dropped.
			int error = mEgl.eglGetError();
			if (error == EGL10.EGL_BAD_NATIVE_WINDOW)
			{
				Log.e(TAG,"createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
			}
		}
    	
    	return okStatus;
    }
	
    private void destroySurface(boolean inLog)
    {
    	if (inLog)
    	{
			Log.i(TAG,"destroySurface() tid=" + Thread.currentThread().getId());
    	}
	    
		if (mEglSurface != null)
		{
			// The pbuffer is bound first so the window surface is no longer the recorded binding
			// when it is destroyed.
			SetGfContext(mEglDisplay, mFakeSurface, mEglContext);
	        
	        mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
	        mEglSurface = null;
		}
    }
	
    private void destroyFakeSurface(boolean inLog)
    {
    	if (inLog)
    	{
			Log.i(TAG,"destroyFakeSurface() tid=" + Thread.currentThread().getId());
    	}

		if (mFakeSurface != null)
		{
			// Passing a null surface makes SetGfContext unbind entirely (no surface, no context)
			// before the pbuffer is destroyed.
			SetGfContext(mEglDisplay, null, mEglContext);

	        mEgl.eglDestroySurface(mEglDisplay, mFakeSurface);
	        mFakeSurface = null;
		}
    }
    
	public void ReleaseResources()
	{
        if (mGfContext != null)
        {
            SetGfContext(mEglDisplay, null, null);
        }		
		
	    // The pbuffer goes first, so when destroySurface then calls SetGfContext with the now-null
	    // mFakeSurface, it unbinds rather than rebinding.
	    destroyFakeSurface(true);
		destroySurface(true);
			    
	    if (mEglContext != null)
	    {
	    	Log.i(TAG,"eglDestroyContext");
	        // The thread's current context can still be mEglContext, because SetGfContext may
	        // restore it, so EGL_NO_CONTEXT is made current before destroying.
	        EGLContext currContext = mEgl.eglGetCurrentContext();
	        if (currContext == mEglContext)
	        {
	            if (!mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT))
	            {
	                throwEglException("eglMakeCurrent EGL_NO_CONTEXT");
	            }
	        }
	        if (!mEgl.eglDestroyContext(mEglDisplay, mEglContext))
	        {
	            throwEglException("eglDestroyContext");
	        }
	        
	        mEglContext = null;
	    }
	    
	    if (mEglDisplay != null)
	    {
	        mEgl.eglTerminate(mEglDisplay);
	        mEglDisplay = null;
	    }
	}
	
	/**
	 * Returns false, after logging a warning, when eglMakeCurrent fails; returns true on success;
	 * throws if the previous context cannot be restored.
	 */
	public boolean SetGfContext(EGLDisplay inDisp, EGLSurface inSurf, EGLContext inCont)
	{
		boolean okStatus = false;

        EGLDisplay oldDisplay = mEgl.eglGetCurrentDisplay();
        EGLContext oldContext = mEgl.eglGetCurrentContext();
        EGLSurface oldReadSurf = mEgl.eglGetCurrentSurface(EGL10.EGL_READ);
        EGLSurface oldDrawSurf = mEgl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        
		EGLDisplay newDisplay = inDisp;
        EGLContext newContext = inCont;
        EGLSurface newSurface = inSurf;

        // Example: a valid context with a null surface, as in destroyFakeSurface, becomes a full
        // unbind with both context and surface cleared.
        if (newSurface == null || newSurface == EGL10.EGL_NO_SURFACE
                || newContext == null || newContext == EGL10.EGL_NO_CONTEXT)
        {
        	newContext = EGL10.EGL_NO_CONTEXT; // because surface may be NO_SURFACE meaning null_surface or EGL_NO_SURFACE
            newSurface = EGL10.EGL_NO_SURFACE;
        }

        // eglMakeCurrent() is always called, even when nothing changes
        {
            // Captured before switching so the comparison is against the thread's state on entry.
            boolean restorePrevContext = (oldContext != newContext);
            boolean success = mEgl.eglMakeCurrent(newDisplay, newSurface,newSurface, newContext);
            if (!success)
            {
                logEglErrorAsWarning(TAG, "eglMakeCurrent", mEgl.eglGetError());
                okStatus = false;
            }
            else
            {
            	if (mGeoFlyerViewController != null)
            	{
            		// The controller is told after every successful bind, unbinds included.
            		mGeoFlyerViewController.OnGlContextChanged();
                }
                
                // the context mode is ok
                mGfDisplay = newDisplay;
                
                if (newContext == EGL10.EGL_NO_CONTEXT)
                {
                    mGfSurface = null;
                    mGfContext = null;
                }
                else
                {
                	mGfSurface = newSurface;
                    mGfContext = newContext;
                }
                
                // Example: if the thread had no context and mEglContext is bound, the two differ,
                // so NO_CONTEXT is made current again; the binding remains only in the mGf fields.
                if (restorePrevContext)
                {
                    //restore the previous context
                    if (!mEgl.eglMakeCurrent(oldDisplay, oldDrawSurf, oldReadSurf, oldContext))
                    {
                        throwEglException("eglMakeCurrent: cannot restore previous context");
                    }
                }
                
                okStatus = true;
            }
        }
		
		return okStatus;
	}
      
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
        Log.i(TAG,"surfaceCreated() tid=" + Thread.currentThread().getId());
        
        // A window surface that can't be created raises a RuntimeException on the callback thread.
        if (!createSurface())
        {
        	throwException("createSurface","failure");
        }
        else
        {
        	SetGfContext(mEglDisplay, mEglSurface, mEglContext);
        }
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i(TAG,"surfaceDestroyed() tid=" + Thread.currentThread().getId());

		// set the fake surface is current
		SetGfContext(mEglDisplay, mFakeSurface, mEglContext); // make the fakeSurface as current
		
		// Runs after the pbuffer rebind above; destroySurface repeats that rebind before
		// destroying.
		destroySurface(true); // destroy surface   
	}
	
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Log.i(TAG, "surfaceChanged( " + format + " " + w + " " + h + " ) tid=" + Thread.currentThread().getId());	
		// Size changes go to the controller; the window surface itself is not recreated here.
		if (mDispatchEvent && mGeoFlyerViewController != null)
		{
			mGeoFlyerViewController.On3dFrameRectChanged(w,h);
		}
	}

	/**
	 * Only logs; the EGL context and surfaces are kept across pause.
	 */
	public void onPause()
	{
		Log.i(TAG,"onPause");
	}
	
	public void onResume()
	{
		Log.i(TAG,"onResume");
	}
	
	/**
	 * Returns false only when display, config or context is missing; the controller's onUpdate
	 * result is ignored and no buffer swap happens here.
	 */
	public boolean DrawFrame()
	{
		boolean okStatus = true;
		
		if (mEglDisplay == null || mEglConfig == null || mEglContext == null)
		{
			okStatus = false;
		}
		else
		{
			if (mDispatchEvent && mGeoFlyerViewController != null)
			{
				mGeoFlyerViewController.onUpdate();
			}
		}
		
		return okStatus;
	}
	 
    /**
     * Events are consumed only if the controller takes them; with dispatch off, false is returned
     * so the event passes on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
    	if (mDispatchEvent && mGeoFlyerViewController != null)
    	{
        	return mGeoFlyerViewController.onTouchEvent(e);
    	}
    	
    	return false;
    }
	

 	/**
 	 * Reads the pending EGL error code, so it must be called right after the failing EGL call.
 	 */
 	private void throwEglException(String function)
 	{
 		throwEglException(function, mEgl.eglGetError());
 	}
 	
 	public static void throwEglException(String function, int error)
 	{
        String message = function + " failed: " + error;
        Log.e(TAG,"throwEglException tid=" + Thread.currentThread().getId() + " " + message);
        throw new RuntimeException(message);
 	}

    public static void throwException(String function, String message)
    {
    	Log.e(TAG,function + " failed: " + message + " - tid=" + Thread.currentThread().getId());
    	throw new RuntimeException(message);
    }
    
    /**
     * Logs under this class's TAG and does not throw, so callers keep going after a failed
     * eglMakeCurrent.
     */
    public static void logEglErrorAsWarning(String tag, String function, int error)
    {
    	Log.w(TAG, function + " failed: " + error);
    }
}
