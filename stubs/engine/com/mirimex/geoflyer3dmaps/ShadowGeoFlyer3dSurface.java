/*
 * Stand-in for the GL surface host: Robolectric has no EGL, so the surface never gets its surface
 * callbacks. Once the view has a size, as Android would, this hands the app's own Renderer
 * onSurfaceCreated, onSurfaceChanged with the size and a frame, on the GL thread.
 */
package com.mirimex.geoflyer3dmaps;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(GeoFlyer3dSurface.class)
public class ShadowGeoFlyer3dSurface extends ShadowGLSurfaceView {
	@RealObject
	private GeoFlyer3dSurface mReal;

	@Implementation
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		reflector(SurfaceReflector.class, mReal).onSizeChanged(w, h, oldw, oldh);
		final boolean created = oldw != 0 || oldh != 0;
		final GLSurfaceView.Renderer renderer = mReal.mRenderer;
		// Renderer callbacks get null for the GL and config, unlike Android, and creation is
		// judged from a zero old size, not from the surface.
		mReal.queueEvent(new Runnable() {
			public void run() {
				if (!created)
					renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, w, h);
				renderer.onDrawFrame(null);
			}
		});
	}

	@ForType(GeoFlyer3dSurface.class)
	interface SurfaceReflector {
		@Direct
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}
}
