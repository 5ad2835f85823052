package com.mirimex.geoflyer3dmaps;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that renders only on demand. mUpdateRunnable queues onUpdate() on the render
 * thread. onUpdate() then either requests a render or reschedules through DelayedUpdate().
 * onDrawFrame() reschedules after every drawn frame, so one post keeps the loop going.
 */
public class GeoFlyer3dSurface extends GLSurfaceView
{
	private static String TAG = "GeoFlyer3dSurface";
	private static final boolean DEBUG = true;

	public static GeoFlyer3dSurface sFlyer3dSurface = null; // the singleton
	
	public boolean mDispatchEvent = true;

	private View3DController mGeoFlyerViewController = null;
	
	Handler		 mHandler = new Handler();

	// simulate OpenGL update/refresh loop
	// we processes updates and restart an invalidate() call when some processing is required
	// if no update is required then we must schedule a new update	
	Runnable mUpdateRunnable; // queues the renderer's onUpdate() on the rendering thread
	/**
	 * Default frame budget of 32 ms, about 31 frames per second. A valid, non-zero maxFps replaces
	 * it with 1000 / maxFps; for example, maxFps 25 gives 40 ms.
	 */
	double  mMinTimePerFrameMs = 32.0;
	double  mStartUpdateTimeMs = 0.0;
	
	public GeoFlyer3dSurface(Context context, View3DController inGeoFlyerViewController)
	{
		super(context);
		Log.i(TAG,"constructor() tid=" + Thread.currentThread().getId());

		mGeoFlyerViewController = inGeoFlyerViewController;
		
        // We're going to use a setPreserveEGLContextOnPause
        setPreserveEGLContextOnPause(true);
        // Use custom CEglConfigChooser setEGLConfigChooser, to force a valid EGLConfig that has a depth buffer
        setEGLConfigChooser(new CEglConfigChooser(5/*red*/, 6/*green*/, 5/*blue*/, 0/*alpha*/, 1/*wantStencil*/, 16/*depthBits*/, 32/*EGL_SAMPLES*/));
        	
        // Set the Renderer for drawing on the GLSurfaceView
        mRenderer = new Renderer();
    	setRenderer(mRenderer);
    	
        // Render the view only when there is a change in the drawing data
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        
        // The static field holds the most recently constructed surface.
        sFlyer3dSurface = this;
        
        AppConfig.ConfigReal maxFps = AppConfig.GetReal("maxFps");
        if (maxFps.valid)
        {
        	// A zero maxFps is skipped, so the division never gets a zero divisor and the default
        	// budget stays.
        	if (maxFps.value != 0)
        	{
        		mMinTimePerFrameMs = 1000 /  maxFps.value;
        	}
        }
        
        mUpdateRunnable = new Runnable()
        {
            public void run()
            {
            	queueEvent(new Runnable()
                {
                    // This method will be called on the rendering
                    // thread:
                    public void run()
                    {
                    	if (mRenderer != null)
                    	{
                    		mRenderer.onUpdate();
                    	}
                    }
                });
            }
        };
	}
	
	@Override
	public void onPause()
	{
		// Pending posts are removed before the render thread pauses, which stops the update loop.
		// onResume() restarts it with a single post.
		mHandler.removeCallbacks(mUpdateRunnable);
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mHandler.post(mUpdateRunnable);
		Log.i(TAG, "onResume");
	}
	
	/**
	 * Schedules the next onUpdate() so that updates start at least mMinTimePerFrameMs apart,
	 * measured from mStartUpdateTimeMs set in onUpdate(). For example, with a 32 ms budget and 20
	 * ms elapsed, the next post comes after 12 ms. mHandler belongs to the constructing thread, so
	 * the runnable runs there and only queues work for the render thread.
	 */
	public void DelayedUpdate()
	{
		double endUpdateTimeMs = System.nanoTime() / 1.0E6;
		
		// compute the time remaining
		double reminderTime = mMinTimePerFrameMs - (endUpdateTimeMs - mStartUpdateTimeMs);
		
		// Less than 1 ms left, or an overrun, posts immediately. The long cast would truncate such
		// a remainder to 0 anyway.
		if (reminderTime < 1.0) // completed
		{
			mHandler.post(mUpdateRunnable);
		}
		else
		{
			// post a update in the time remaining
			mHandler.postDelayed(mUpdateRunnable,(long) reminderTime);
		}
	}
	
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
	 * This is called during layout when the size of this view has changed. If
	 * you were just added to the view hierarchy, you're called with the old
	 * values of 0.
	 * 
	 * @param w
	 *            Current width of this view.
	 * @param h
	 *            Current height of this view.
	 * @param oldw
	 *            Old width of this view.
	 * @param oldh
	 *            Old height of this view.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private	class Renderer implements GLSurfaceView.Renderer
	{		
		private String TAG = "GeoFlyer3dSurface_Renderer";

		public Thread mRendererThread = null;

		public void Renderer()
		{
			Log.i(TAG,"Renderer() tid=" + Thread.currentThread().getId());
			boolean isOnUiThread = (Thread.currentThread() == Looper.getMainLooper().getThread());
			if (!isOnUiThread)
			{
				mRendererThread = Thread.currentThread();
				MyUncaughtExceptionHandler.SetAsDefaultHandler(GeoFlyerApp.getInstance(),mRendererThread);
			}
		}
		
        boolean contextOk = false;
		
		/**
		 * Calls OnGlContextChanged() only until contextOk is set. The surface callbacks set
		 * contextOk after their own call, so the notice is not repeated.
		 */
		public void UpdateContext()
		{
			if (!contextOk)
			{
				mGeoFlyerViewController.OnGlContextChanged();
				contextOk = true;
			}
		}
		
		/**
		 * Runs on the render thread through queueEvent(). When needsUpdate is true,
		 * requestRender() leads to onDrawFrame(), which reschedules. Otherwise the rest of the
		 * frame budget is waited out.
		 */
		public void onUpdate()
		{
			if (mDispatchEvent && mGeoFlyerViewController != null)
			{
				mStartUpdateTimeMs = System.nanoTime() / 1.0E6;
				UpdateContext();
				
				boolean needsUpdate = mGeoFlyerViewController.onUpdate();
				
				if (needsUpdate)
				{
					requestRender();
				}
				else
				{
					DelayedUpdate();
				}
			}				
		}
		
		@Override
		public void onDrawFrame(final GL10 gl)
		{
			// With dispatch off or no controller, nothing reschedules here or in onUpdate(), so
			// the loop stops until onResume() posts again.
			if (mDispatchEvent && mGeoFlyerViewController != null)
			{
				UpdateContext();
				
				mGeoFlyerViewController.onDrawFrame();
				
				DelayedUpdate();			
			}
		}

		@Override
		public void onSurfaceChanged(final GL10 gl, final int width, final int height)
		{
			Log.i(TAG, "onSurfaceChanged( " + width + " " + height + " ) tid=" + Thread.currentThread().getId());	
			if (mDispatchEvent && mGeoFlyerViewController != null)
			{
				// A size change is reported as a context change first. contextOk is then set so
				// that UpdateContext() does not repeat the notice.
				mGeoFlyerViewController.OnGlContextChanged();
				contextOk = true;
				mGeoFlyerViewController.On3dFrameRectChanged(width,height);
			}
		}

		@Override
		public void onSurfaceCreated(final GL10 gl, EGLConfig config)
		{
			// Records the render thread only when the callback comes off the UI thread.
			boolean isOnUiThread = (Thread.currentThread() == Looper.getMainLooper().getThread());
			if (!isOnUiThread)
			{
				mRendererThread = Thread.currentThread();
			}

			
			if (DEBUG) 
        	{
				Log.i(TAG, "onSurfaceCreated tid=" + Thread.currentThread().getId());
        	} 

			if (mDispatchEvent && mGeoFlyerViewController != null)
			{
				mGeoFlyerViewController.OnGlContextChanged();
				contextOk = true;
			}
		}
	}

 	public Renderer  mRenderer;

    /**
     * Returns null until onSurfaceCreated() has run on a non-UI thread.
     */
    public Thread getRendererThread()
    {
    	return mRenderer.mRendererThread;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    	super.surfaceCreated(holder);
        Log.i(TAG,"surfaceCreated()");
    }
	
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    	super.surfaceDestroyed(holder);
        Log.i(TAG,"surfaceDestroyed()");
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
    	super.surfaceChanged(holder, format, w, h);
        Log.i(TAG,"surfaceChanged()" + w + " " + h);
    }
 		
 	private void throwEglException(String function)
 	{
 		EGL10 egl = (EGL10) EGLContext.getEGL();
 		
 		throwEglException(function, egl.eglGetError());
 	}

 	/**
 	 * Logs the failing call and the EGL error code, then always throws a RuntimeException.
 	 */
 	public static void throwEglException(String function, int error)
 	{
        String message = function + " failed: " + error;
        Log.e(TAG, "throwEglException tid=" + Thread.currentThread().getId() + " " + message);

        throw new RuntimeException(message);
 	}
 	
    public static void throwException(String function, String message)
    {
    	Log.e(TAG,function + " failed: " + message + " - tid=" + Thread.currentThread().getId());

    	throw new RuntimeException(message);
    }

    public static void logEglErrorAsWarning(String tag, String function, int error)
    {
    	Log.w(TAG, function + " failed: " + error);
    }
}
