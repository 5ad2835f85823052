/*
 * Stand-in for the GL surface host (see ShadowGeoFlyer3dSurface): Robolectric has no EGL, so a
 * render request never reaches the renderer and the map's update loop stops at the first change.
 * As Android does once the surface exists, a request hands the app's Renderer a frame on the GL
 * thread.
 */
package com.mirimex.geoflyer3dmaps;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

import java.lang.ref.WeakReference;

@Implements(className = "android.opengl.GLSurfaceView$GLThread", isInAndroidSdk = false)
public class ShadowGLThread {
	@RealObject
	private Thread mReal;

	/**
	 * Queues onDrawFrame with a null GL at once, where Android's GLThread only flags a render and
	 * later draws with a real GL10 object.
	 */
	@Implementation
	protected void requestRender() {
		final GLSurfaceView view = reflector(GLThreadReflector.class, mReal).getGLSurfaceViewWeakRef().get();
		if (view instanceof GeoFlyer3dSurface) {
			final GLSurfaceView.Renderer renderer = ((GeoFlyer3dSurface) view).mRenderer;
			view.queueEvent(new Runnable() {
				public void run() {
					renderer.onDrawFrame(null);
				}
			});
		}
	}

	@ForType(className = "android.opengl.GLSurfaceView$GLThread")
	interface GLThreadReflector {
		@Accessor("mGLSurfaceViewWeakRef")
		WeakReference<GLSurfaceView> getGLSurfaceViewWeakRef();
	}
}
