/*
 * Shows a full-screen live camera preview in a TextureView and lets the user switch between
 * cameras 0 and 1. The camera is opened when the view's surface becomes available, or again in
 * onStart if the surface survived a stop. It is released in onStop and when the surface is
 * destroyed. SetupPreview binds the surface, starts the preview and sizes the view to the
 * preview's aspect. AdjustOrientationAndScale rotates and scales it, using the same rotation table
 * as CameraVideoStream. sCurrentCamera is static, so the chosen camera persists across instances
 * of this activity.
 */
package com.mirimex.geoflyer3dmaps.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mirimex.geoflyer3dmaps.GeoFlyerApp;
import com.mirimex.geoflyer3dmaps.R;
import com.mirimex.geoflyer3dmaps.UiController;

import java.io.IOException;

public class CameraViewController extends Activity implements TextureView.SurfaceTextureListener {
	private TextureView mPreviewView;
	private FrameLayout mPreviewFrame;
	private Camera mCamera;
	private double mPreviewScale = 1.0;
	static public int sCurrentCamera = 0;
	private double mPreviewAspectRatio = 0.0f;
	private Point mPreviewSize;
	private GeoFlyerApp.ListenerObject mAppInBackgroundListener;
	private GeoFlyerApp.ListenerObject mAppInForegroundListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup is skipped only when the activity is being restored and the app was not launched
		// correctly.
		if (savedInstanceState == null || GeoFlyerApp.getInstance().mLauchedCorrectly) {
			setContentView(R.layout.activity_camera_view);
			mPreviewFrame = (FrameLayout) findViewById(R.id.framePreview);
			mPreviewView = (TextureView) mPreviewFrame.findViewById(R.id.cameraPreview);
			mPreviewView.setSurfaceTextureListener(this);

			mAppInBackgroundListener = GeoFlyerApp.getInstance().AddListener(this,
					"AppHasGoneInBackground", "appHasGoneInBackground");
			mAppInForegroundListener = GeoFlyerApp.getInstance().AddListener(this,
					"AppDidBecomeActive", "appDidBecomeActive");

			int camNum = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(0, cameraInfo);
			// With a single camera there is nothing to switch to, so the switch button is hidden.
			if (1 == camNum) {
				View v = findViewById(R.id.switch_camera_butt);
				if (v != null)
					v.setVisibility(View.INVISIBLE);
			}
		}
	}

	protected void onStart() {
		super.onStart();
		// The surface can outlive a stop, which released the camera: it is opened again.
		if (mPreviewView.isAvailable())
			OpenCamera();
	}

	protected void onStop() {
		super.onStop();
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}
	
	protected void onDestroy() {
		GeoFlyerApp.getInstance().RemoveListener(mAppInBackgroundListener);
		GeoFlyerApp.getInstance().RemoveListener(mAppInForegroundListener);
		super.onDestroy();
	}
	
	public void appHasGoneInBackground() {
		Log.d(TAG, "<-- appHasGoneInBackground ");
	}
	
	public void appDidBecomeActive() {
		Log.d(TAG, "--> appDidBecomeActive ");
	}
	
	public void SwitchToCamera(int inCameraId) {
		// Nothing happens when the requested camera is already open. Otherwise the held camera is
		// released before the new one is opened.
		if (mCamera == null || inCameraId != sCurrentCamera) {
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
			sCurrentCamera = inCameraId;
			if (OpenCamera())
				AdjustOrientationAndScale();
		}
	}
	
	/**
	 * On failure the user sees an alert, mCamera stays null, and false is returned.
	 */
	private boolean OpenCamera() {
		boolean result;
		try {
			mCamera = Camera.open(sCurrentCamera);
			SetupPreview();
			result = true;
		} catch (Throwable e) {
			String msg = e.getMessage();
			Log.i("open camera error", msg);
			UiController.GetUiController(0L).AlertBox("Camera Error", e.getLocalizedMessage());
			result = false;
		}
	return result;
}
	
	/**
	 * The screen size is taken in portrait terms. The scale makes the preview cover the screen: a
	 * preview wider than the screen fills the height, otherwise the width. For example, a
	 * 1080x1920 screen with a 720x1280 preview gives 1080/720 = 1.5.
	 */
	private void CalcPreviewScale() {
		Point  screenSize = new Point();
		
		getWindowManager().getDefaultDisplay().getSize(screenSize);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	screenSize = new Point(screenSize.y, screenSize.x);
        }
        double aspectRatio = (double)screenSize.x / (double)screenSize.y;
        if (mPreviewAspectRatio > aspectRatio)
        	mPreviewScale = (double)screenSize.y / mPreviewSize.y;
        else
        	mPreviewScale = (double)screenSize.x / mPreviewSize.x;
	}
	
	private void CalcPreviewAspectRatio() {
		Point  screenSize = new Point();
		
		getWindowManager().getDefaultDisplay().getSize(screenSize);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	screenSize = new Point(screenSize.y, screenSize.x);
        }
		// The preview point is oriented like the screen: a 1280x720 preview on a portrait-taller
		// screen becomes (720, 1280), with aspect 0.5625.
		Size previewSize = mCamera.getParameters().getPreviewSize();
		if (screenSize.x > screenSize.y && previewSize.width > previewSize.height)
			mPreviewSize = new Point(previewSize.width, previewSize.height);
		else
			mPreviewSize = new Point(previewSize.height, previewSize.width);
		mPreviewAspectRatio = (double)mPreviewSize.x / (double)mPreviewSize.y;
		CalcPreviewScale();
	}
	
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		OpenCamera();
	}
	
	protected void SetupPreview() {
		try {
			// Order matters here: the preview must be running and its size read before the aspect
			// ratio and layout can be computed from it.
			mCamera.setPreviewTexture(mPreviewView.getSurfaceTexture());
			mCamera.startPreview();
			CalcPreviewAspectRatio();
			OnTextureViewAdjust();
		} catch (IOException ioe) {
			// Something bad happened
		}
	}
	
	protected void OnTextureViewAdjust() {
		// mPreviewAspectRatio stays 0 until CalcPreviewAspectRatio has run, so no layout is set
		// before that. In landscape the width and height are swapped.
		if (mPreviewAspectRatio != 0.0) {
	        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				mPreviewView.setLayoutParams(new FrameLayout.LayoutParams(mPreviewSize.x, mPreviewSize.y, Gravity.CENTER));
	        else
				mPreviewView.setLayoutParams(new FrameLayout.LayoutParams(mPreviewSize.y, mPreviewSize.x, Gravity.CENTER));
		}
	}

	/**
	 * Applies the scale computed in CalcPreviewScale. It must run only while mCamera is open.
	 */
	private void AdjustOrientationAndScale() {
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int orient = display.getRotation();

		int rotDeg = CameraVideoStream.GetOrientDeg(orient);

		mCamera.setDisplayOrientation(rotDeg);
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(0, cameraInfo);
		Log.d("CameraInfo", "Orientation: " + cameraInfo.orientation);
		mPreviewView.setScaleX((float)mPreviewScale);
		mPreviewView.setScaleY((float)mPreviewScale);
	}
	
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// Nothing to adjust while no camera could be opened.
		if (mCamera != null)
			AdjustOrientationAndScale();
	}
	
	public void onConfigurationChanged(Configuration inNewConfig) {
		super.onConfigurationChanged(inNewConfig);
        // mPreviewSize comes from an earlier successful OpenCamera; without one nothing is laid out.
        if (mPreviewSize == null)
        	return;
        if (inNewConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			mPreviewView.setLayoutParams(new FrameLayout.LayoutParams(mPreviewSize.x, mPreviewSize.y, Gravity.CENTER));
        else
			mPreviewView.setLayoutParams(new FrameLayout.LayoutParams(mPreviewSize.y, mPreviewSize.x, Gravity.CENTER));
	}

	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * Button handler: camera 1 switches to 0, and any other camera switches to 1.
	 */
	public void onSwitchCamera(View v) {
		if (sCurrentCamera == 1)
			SwitchToCamera(0);
		else
			SwitchToCamera(1);				
	}

	/**
	 * Returning true lets the view release the SurfaceTexture. The camera is released first, since
	 * it draws into that texture.
	 */
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		return true;
	}
	
	private static final String TAG = "CameraViewController";
}
