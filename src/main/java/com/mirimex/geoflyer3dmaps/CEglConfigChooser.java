/*
 * Picks the EGL surface configuration for a GLSurfaceView by calling eglChooseConfig with
 * attribute sets that fall back step by step. The public chooseConfig first tries the stored
 * colour, depth, stencil and sample sizes, then drops multisampling, then drops the stencil
 * buffer, calling the private overload each time. That overload asks EGL for the number of
 * matches, fetches the list and filters it with findConfigAttrib. The fields are set once in the
 * constructor and only read afterwards.
 */
package com.mirimex.geoflyer3dmaps;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an EGLConfig that always has a depth buffer. Colour, depth and stencil sizes are
 * minimums; among the matching configs the one whose colour sizes equal the asked ones is
 * preferred. When no config offers the asked multisampling, the search is repeated without it,
 * and then without the stencil buffer.
 */
public class CEglConfigChooser implements GLSurfaceView.EGLConfigChooser
{
	private static final String TAG = "CEglConfigChooser";

	protected int mRedSize;
	protected int mGreenSize;
	protected int mBlueSize;
	protected int mAlphaSize;
	/**
	 * Minimum stencil size in bits; 0 asks for no stencil buffer.
	 */
	protected int mStencilSize;
	protected int mDepthSize;
	/**
	 * Samples per pixel for multisampling; 0 or 1 asks for none.
	 */
	protected int mSamples;

	public CEglConfigChooser(int red, int green, int blue, int alpha, int wantStencil, int depthBits, int samples)
	{
		mRedSize = red;
		mGreenSize = green;
		mBlueSize = blue;
		mAlphaSize = alpha;
		mStencilSize = wantStencil;
		// A depth buffer is always required.
		mDepthSize = Math.max(depthBits, 1);
		mSamples = samples;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		EGLConfig config = null;

		// With 8 samples and stencil 8 the attempts are (stencil 8, samples 8), then (8, 0), then
		// (0, 0); with 0 or 1 samples the first attempt is skipped.
		if (mSamples > 1)
		{
			config = chooseConfig(egl, display, mStencilSize, mSamples);
			if (config == null)
				Log.i(TAG, "No config with " + mSamples + " samples, trying without multisampling");
		}

		if (config == null)
			config = chooseConfig(egl, display, mStencilSize, 0);

		if (config == null && mStencilSize > 0)
		{
			Log.i(TAG, "No config with a stencil buffer, trying without it");
			config = chooseConfig(egl, display, 0, 0);
		}

		// Every attempt found nothing, so GLSurfaceView gets an exception instead of a null
		// config.
		if (config == null)
			throw new IllegalArgumentException("No EGL config with a depth buffer of " + mDepthSize + " bits");

		return config;
	}

	/**
	 * Returns null when no config matches.
	 */
	private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, int inStencil, int inSamples)
	{
		int[] attribs;
		// When no multisampling is wanted the sample attributes are left out entirely, so EGL's
		// default of no sample buffers applies.
		if (inSamples > 1)
		{
			attribs = new int[] {
				EGL10.EGL_RED_SIZE, mRedSize,
				EGL10.EGL_GREEN_SIZE, mGreenSize,
				EGL10.EGL_BLUE_SIZE, mBlueSize,
				EGL10.EGL_ALPHA_SIZE, mAlphaSize,
				EGL10.EGL_DEPTH_SIZE, mDepthSize,
				EGL10.EGL_STENCIL_SIZE, inStencil,
				EGL10.EGL_SAMPLE_BUFFERS, 1,
				EGL10.EGL_SAMPLES, inSamples,
				EGL10.EGL_NONE
			};
		}
		else
		{
			attribs = new int[] {
				EGL10.EGL_RED_SIZE, mRedSize,
				EGL10.EGL_GREEN_SIZE, mGreenSize,
				EGL10.EGL_BLUE_SIZE, mBlueSize,
				EGL10.EGL_ALPHA_SIZE, mAlphaSize,
				EGL10.EGL_DEPTH_SIZE, mDepthSize,
				EGL10.EGL_STENCIL_SIZE, inStencil,
				EGL10.EGL_NONE
			};
		}

		int[] numConfigs = new int[1];
		// This first pass, with a null array, only fills numConfigs with the number of matches,
		// which then sizes the array for the second pass.
		if (!egl.eglChooseConfig(display, attribs, null, 0, numConfigs))
		{
			Log.w(TAG, "eglChooseConfig failed: " + egl.eglGetError());
			return null;
		}

		int count = numConfigs[0];
		if (count <= 0)
			return null;

		EGLConfig[] configs = new EGLConfig[count];
		if (!egl.eglChooseConfig(display, attribs, configs, count, numConfigs))
		{
			Log.w(TAG, "eglChooseConfig failed: " + egl.eglGetError());
			return null;
		}

		// The list is sorted with the largest colour buffers first; an exact colour match is
		// preferred, otherwise the first config with the needed depth and stencil is taken.
		EGLConfig firstFit = null;
		// numConfigs[0] is read again because the second call rewrites it with the number of
		// configs actually stored.
		for (int i = 0; i < numConfigs[0]; i++)
		{
			EGLConfig config = configs[i];
			if (config == null)
				continue;

			int depth = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
			int stencil = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
			// Depth and stencil are checked again on each returned config. A config whose
			// attribute query fails reads as 0 and is skipped, since mDepthSize is always at least
			// 1.
			if (depth < mDepthSize || stencil < inStencil)
				continue;

			if (firstFit == null)
				firstFit = config;

			int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
			int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
			int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
			int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
			// Example: asked for 5-6-5-0 with a list that starts at 8-8-8-8, the 8-8-8-8 config
			// becomes firstFit, but the loop keeps going until it finds a 5-6-5-0 config.
			if (r == mRedSize && g == mGreenSize && b == mBlueSize && a == mAlphaSize)
				return config;
		}

		return firstFit;
	}

	private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute)
	{
		int[] value = new int[1];
		if (egl.eglGetConfigAttrib(display, config, attribute, value))
			return value[0];

		return 0;
	}
}
