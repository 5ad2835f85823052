/*
 * Streams a device camera's live preview into an OpenGL texture and saves still photos for a
 * native object whose handle is mCppObj. The expected order is CreateCameraVideoStream,
 * OnCreateTexture with a GL texture id, StartCamera, then UpdateTexture each frame, with
 * StopCamera or Release at the end. TakePicture hands the JPEG bytes to onPhotoDone. That method
 * writes the file and reports success or failure to the native side on the 3D thread. The query
 * methods open the camera for the call when it is not already open and release it afterwards, so
 * they also work while stopped.
 */
package com.mirimex.geoflyer3dmaps.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.util.Log;
import android.view.Surface;

import com.mirimex.geoflyer3dmaps.GeoFlyerApp;
import com.mirimex.geoflyer3dmaps.View3DController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CameraVideoStream {
	/**
	 * Indexed by display rotation (Surface.ROTATION_0 to ROTATION_270, which are 0 to 3), giving
	 * the degrees passed to setDisplayOrientation.
	 */
	private static final int[] kOrientDegPortrait = new int[] { 90, 0, 270, 180};
	private static final int[] kOrientDegLandscape = new int[] { 0, 270, 180, 90};
	private static int[] kOrientDeg = null;

	/**
	 * The table is chosen on the first call and kept, so later rotation changes only change the
	 * index. The portrait table is used when the device's natural orientation is portrait:
	 * portrait at rotation 0/180, or landscape at 90/270. For example, with the portrait table,
	 * ROTATION_90 (index 1) gives 0 degrees.
	 */
	public static int GetOrientDeg(int inIdx) {
		if (kOrientDeg == null) {
			int displRot = GeoFlyerApp.GetDisplayRotation();
			if (GeoFlyerApp.IsOrientationPortrait() &&
				(displRot == Surface.ROTATION_0 || displRot == Surface.ROTATION_180))
				kOrientDeg = kOrientDegPortrait;
			else if (GeoFlyerApp.IsOrientationLandscape() && (displRot == Surface.ROTATION_90 || displRot == Surface.ROTATION_270))
				kOrientDeg = kOrientDegPortrait;
			else
				kOrientDeg = kOrientDegLandscape;
		}
		return kOrientDeg[inIdx];
	}

	private int mCurrentCamera = 0; /* This is the camera to use */
	private Camera mCamera;
	private SurfaceTexture mSurfaceTexture;
	private long  mCppObj = 0;
	private boolean  mRunning = false;
	private Camera.Size mPreviewSize = null;
	private float[] mImgTransform = null;
	private Camera.Size mFullPicSize = null;
	private boolean  mTakingPhoto = false;
	private int mMaxPhotoSize = 2048;
	private Camera.Size mPhotoSize = null;
	private String mPhotoDirectory;
	private String mPhotoFilename = null;
	private final int kJpegQuality = 80;
	Camera.Parameters  mSaveParams = null;

	private native void C_OnPhotoSaved(long inCppObj, String inPhotoFilename);
	private native void C_OnTakePhotoFailure(long inCppObj, int inErrCode, String inErrMsg);

	private CameraVideoStream(long inCppObj) {
		super();
		mCppObj = inCppObj;
		int camNum = Camera.getNumberOfCameras();
		if (camNum > 0) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int i = 0; i < camNum; i++) {
				Camera.getCameraInfo(i, cameraInfo);
			}
		}
	}
	
	static public int GetNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}
	
	/**
	 * If the directory does not exist, mPhotoDirectory stays null and every later photo fails with
	 * "No photo folder". A size of zero or less keeps the 2048 default.
	 */
	static public CameraVideoStream CreateCameraVideoStream(long inCppObj, String inPhotoDir, int inMaxPhotoSize) {
		CameraVideoStream outCs = new CameraVideoStream(inCppObj);
		outCs.SetPhotoDirectory(inPhotoDir);
		if (inMaxPhotoSize > 0)
			outCs.mMaxPhotoSize = inMaxPhotoSize;
		return outCs;
	}
	
	/**
	 * Refused while the preview runs, because the camera is bound to the current SurfaceTexture.
	 * Any previous texture is released before it is replaced.
	 */
	public boolean OnCreateTexture(int inTxtRef) {
		boolean outSuccess = false;
		
		if (!mRunning) {
			if (mSurfaceTexture != null)
				mSurfaceTexture.release();
			mSurfaceTexture = new SurfaceTexture(inTxtRef);
			mImgTransform = new float[16];
			outSuccess = true;
		}
		return outSuccess;
	}
	
	/**
	 * Needs OnCreateTexture first. The preview size is one set earlier through SetImageSize, or
	 * else the camera's default. GetCameraArraySize is called before the preview starts so that
	 * mPhotoSize is known before the first TakePicture. On failure the camera is released and
	 * false is returned.
	 */
	public boolean StartCamera() {
		boolean result = false;
		
		if (!mRunning && mSurfaceTexture != null) {
			try {
				mCamera = Camera.open(mCurrentCamera);
				mCamera.setPreviewTexture(mSurfaceTexture);
				AdjustOrientation();
				Camera.Parameters param = mCamera.getParameters();
				if (mPreviewSize == null) {
					mPreviewSize = param.getPreviewSize();
				}
				param.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
				mCamera.setParameters(param);
				GetCameraArraySize(mCamera);
				mCamera.startPreview();
				mRunning = true;
				result = true;
			} catch (Throwable e) {
				String msg = e.getLocalizedMessage();
				Log.e("open camera error", msg);
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}
			}
		}
		return result;
	}
	
	public boolean StopCamera() {
		if (mRunning) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			mRunning = false;
		}
		
		return true;
	}
	
	/**
	 * updateTexImage must run on the thread that owns the GL context of the texture.
	 * ioImgTransform receives the 4x4 texture matrix, so it needs room for 16 floats.
	 */
	public boolean UpdateTexture(float[] ioImgTransform) {
		boolean result = false;
		
		if (mRunning) {
			try {
				mSurfaceTexture.updateTexImage();
			} catch (Throwable e) {
				Log.e("CameraVideoStream_UpdTx", e.getMessage());
				return result;
			}
			if (ioImgTransform != null) {
				mSurfaceTexture.getTransformMatrix(mImgTransform);
				System.arraycopy(mImgTransform, 0, ioImgTransform, 0, mImgTransform.length);
			}
			result = true;
		}
		return result;
	}
	
	public void Release() {
		StopCamera();
		mSurfaceTexture.release();
		mSurfaceTexture = null;
	}

	/**
	 * Returns {0, 0} when no preview size can be read. The order is height then width, except in
	 * landscape when inIncludeOrient is set: a 1280x720 preview gives {720, 1280} in portrait.
	 */
	public int[] GetCurrentImageSize(boolean inIncludeOrient) {
		int[] outSize = new int[] { 0, 0 };
		
		if (mPreviewSize == null) {
			if (mCamera == null) {
				try {
					mCamera = Camera.open(mCurrentCamera);
					mPreviewSize = mCamera.getParameters().getPreviewSize();
					mCamera.release();
					mCamera = null;
				} catch (Throwable e) {
					String msg = e.getLocalizedMessage();
					Log.e("open camera error", msg);
				}
			} else
				mPreviewSize = mCamera.getParameters().getPreviewSize();
		}

		if (mPreviewSize != null) {
			if (inIncludeOrient && GeoFlyerApp.IsOrientationLandscape()) {
				outSize[0] = mPreviewSize.width;
				outSize[1] = mPreviewSize.height;
			} else {
				outSize[0] = mPreviewSize.height;
				outSize[1] = mPreviewSize.width;
			}
		}
		return outSize;
	}

	/**
	 * Returns a flat array of pairs, or null on failure. Each pair is in device orientation: for a
	 * sensor mounted at 90 or 270 degrees, 1920x1080 becomes {1080, 1920}.
	 */
	public int[] GetImageSizes() {
		int[] outSizes = null;
		Camera theCamera = mCamera;
		try {
			if (theCamera == null)
				theCamera = Camera.open(mCurrentCamera);
			List<Size> previewSizes = theCamera.getParameters().getSupportedPreviewSizes();
			outSizes = new int[previewSizes.size() * 2];
			int offW = 1;
			int offH = 0;
			if (CameraHasDeviceOrientation(mCurrentCamera)) {
				offW = 0;
				offH = 1;
			}
			for (int i=0; i<previewSizes.size(); i++) {
				outSizes[i*2 + offW] = previewSizes.get(i).width;
				outSizes[i*2 + offH] = previewSizes.get(i).height;
			}
		} catch (Throwable e) {
			String msg = e.getLocalizedMessage();
			Log.e("camera GetImageSizes", msg);
		}
		if (theCamera != null && mCamera == null)
			theCamera.release();
		return outSizes;
	}

	public boolean SetImageSize(int inW, int inH) {
		boolean success = false;
		Camera theCamera = mCamera;
		try {
			if (theCamera == null)
				theCamera = Camera.open(mCurrentCamera);
			// Undoes the swap made in GetImageSizes, so a pair taken from there can be passed
			// straight back.
			int w = inH, h = inW;
			if (CameraHasDeviceOrientation(mCurrentCamera)) {
				w = inW;
				h = inH;
			}
			Camera.Parameters parameters = theCamera.getParameters();
			parameters.setPreviewSize(w, h);
	        theCamera.setParameters(parameters);
			// The value is read back from the parameters and kept, so StartCamera applies it even
			// when the camera was only opened for this call.
			mPreviewSize = parameters.getPreviewSize();
			success = true;
		} catch (Throwable e) {
			String msg = e.getLocalizedMessage();
			Log.e("camera SetImageSize", msg);
		}
		if (theCamera != null && mCamera == null)
			theCamera.release();
		return success;
	}

	private static boolean CameraHasDeviceOrientation(int inCameraIdx) {
		Camera.CameraInfo ci = new Camera.CameraInfo();
		Camera.getCameraInfo(inCameraIdx, ci);
		return ci.orientation == 0 || ci.orientation == 180;
	}

	/**
	 * The reported horizontal angle covers the full sensor. The vertical angle is first derived
	 * from the largest picture size. Whichever axis the preview crops is then recomputed from the
	 * preview's aspect. For example, with hFov 60 and a 4000x3000 array, vFov is about 46.8. A
	 * 1920x1080 preview is wider (1920*3000 >= 4000*1080), so vFov becomes
	 * 2*atan(1080/1920*tan30), about 36.0. The result is {vertical, horizontal}, swapped in
	 * landscape when inIncludeOrient is set, and {0, 0} on failure.
	 */
	public double[] GetCurrentFieldOfViews(boolean inIncludeOrient) {
		double[] outAngles = new double[] { 0.0, 0.0 };

		Camera theCamera = mCamera;
		try {
			if (theCamera == null)
				theCamera = Camera.open(mCurrentCamera);
			Camera.Parameters p = theCamera.getParameters();
			double hFov = p.getHorizontalViewAngle();
			Size previewSize = p.getPreviewSize();
			Size fullFrame = GetCameraArraySize(theCamera);
			double vFov = 2.0 * Math.toDegrees(Math.atan(fullFrame.height *
					Math.tan(Math.toRadians(hFov/2.0)) / fullFrame.width));
			if (previewSize.width * fullFrame.height >= fullFrame.width * previewSize.height) {
				vFov = 2.0 * Math.toDegrees(Math.atan(previewSize.height *
						Math.tan(Math.toRadians(hFov/2.0)) / previewSize.width));
			}
			else {
				hFov = 2.0 * Math.toDegrees(Math.atan(previewSize.width *
						Math.tan(Math.toRadians(vFov/2.0)) / previewSize.height));				
			}

			outAngles[0] = vFov;
			outAngles[1] = hFov;
			if (inIncludeOrient && GeoFlyerApp.IsOrientationLandscape()) {
				outAngles[0] = hFov;
				outAngles[1] = vFov;
			}
		} catch (Throwable e) {
			String msg = e.getLocalizedMessage();
			Log.e("camera SetImageSize", msg);
		}
		if (theCamera != null && mCamera == null)
			theCamera.release();
		return outAngles;
	}

	/**
	 * Returns 0 when the camera cannot be opened or queried.
	 */
	public float GetFocalLength() {
		float outFl = 0f;
		Camera theCamera = mCamera;

		try {
			if (theCamera == null)
				theCamera = Camera.open(mCurrentCamera);
			Camera.Parameters parameters = theCamera.getParameters();
			outFl = parameters.getFocalLength();
		} catch (Throwable e) {
			String msg = e.getLocalizedMessage();
			Log.e("camera GetFocalLength", msg);
		}
		if (theCamera != null && mCamera == null)
			theCamera.release();
		return outFl;		
	}
	
	public void AdjustOrientation() {
		int orient = GeoFlyerApp.GetDisplayRotation();
		int rotDeg = GetOrientDeg(orient);
		if (mCamera != null)
			mCamera.setDisplayOrientation(rotDeg);
	}
	
	/**
	 * Keeps the previous directory and returns false unless inDir is an existing directory. A
	 * trailing slash is added.
	 */
	public boolean SetPhotoDirectory(String inDir) {
		boolean result = false;
		File dir = new File(inDir);
		
		if (dir.exists() && dir.isDirectory()) {
			mPhotoDirectory = inDir;
			if (!mPhotoDirectory.endsWith("/"))
				mPhotoDirectory += "/";
			result = true;
		}
		return result;
	}
	
	/**
	 * Works only while the preview runs. mTakingPhoto, guarded by this object's lock, rejects a
	 * second request until onPhotoDone clears it. The current parameters are saved in mSaveParams
	 * so they can be restored after the capture.
	 */
	public boolean TakePicture(final String inPhotoFilename) {
		boolean result = false;

		if (mCamera != null && mRunning) {
			synchronized(this) {
				if (!mTakingPhoto) {
					mSaveParams = mCamera.getParameters();
					Size theSize = mSaveParams.getPictureSize();
					Log.i(TAG, "Camera picture size was: " + Integer.toString(theSize.width) + ", " +
							Integer.toString(theSize.height));
					Camera.Parameters theParams = mCamera.getParameters();
					// mPhotoSize is the largest picture size within mMaxPhotoSize. When none fits,
					// the camera's own picture size stays.
					if (mPhotoSize != null)
						theParams.setPictureSize(mPhotoSize.width, mPhotoSize.height);
					theParams.setJpegQuality(kJpegQuality);
					theParams.setJpegThumbnailQuality(70);
					// The rotation is captured when the photo is requested, so a later rotation
					// does not affect the saved image.
					final int rotDeg = GetOrientDeg(GeoFlyerApp.GetDisplayRotation());
					mCamera.setParameters(theParams);

			        final CameraVideoStream stream = this;
					Camera.PictureCallback theCallback = new Camera.PictureCallback() {
						public void onPictureTaken(byte[] data, Camera camera) {
							if (stream.onPhotoDone(data, inPhotoFilename, rotDeg)) {
								// Restoring the parameters and notifying the native side are
								// posted to the 3D thread. mPhotoFilename was set by onPhotoDone
								// before this runs.
								View3DController.sView3DController.ExecuteIn3dThread(new Runnable() {
									public void run() {
										if (mCamera != null)
											mCamera.setParameters(mSaveParams);
										if (mCppObj != 0)
											C_OnPhotoSaved(mCppObj, mPhotoFilename);
									}
								});
							}
						}
					};
					try {
						mCamera.takePicture(null,  null, theCallback);
						mTakingPhoto = true;
						result = true;
					} catch( RuntimeException e ) {
						String errMsg = e.getMessage();
						Log.e(TAG, errMsg);
						mCamera.setParameters(mSaveParams);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Runs in the camera's picture callback. An empty or null filename gets a timestamped name
	 * inside mPhotoDirectory. Any other name is used as a complete path. Taking the picture
	 * stopped the preview: it starts again unless the camera was stopped meanwhile.
	 */
	private boolean onPhotoDone(byte[] data, final String inPhotoFilename, int inRotDeg) {
		if (mCamera != null) {
			mCamera.setParameters(mSaveParams);
			mCamera.startPreview();
		}
		boolean result = mPhotoDirectory != null;
		
		FileOutputStream outStream = null;
		if (result && data != null) {
			try {
				int dataLength = data.length;
				String theFilename = inPhotoFilename;
				File outFile;
				if (theFilename == null || theFilename.length() == 0) {
					theFilename = "PH_" + (new Date()).getTime() + ".jpg";
					outFile = new File(mPhotoDirectory, theFilename);
				}
				else
					outFile = new File(theFilename);
				mPhotoFilename = outFile.getPath();
				outStream = new FileOutputStream(outFile);
				// A nonzero rotation is applied to the pixels: the JPEG is decoded, rotated and
				// re-encoded at kJpegQuality.
				if (inRotDeg != 0) {
					Matrix matrix = new Matrix();
					matrix.preRotate(inRotDeg);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = false;
					Bitmap theBmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
					theBmap = Bitmap.createBitmap(theBmap, 0, 0, theBmap.getWidth(), theBmap.getHeight(), matrix, true);
					theBmap.compress(Bitmap.CompressFormat.JPEG, kJpegQuality, outStream);
					outStream.close();
				}
				else {
					// Without rotation the camera's bytes are written unchanged. Only the EXIF
					// orientation tag is rewritten, and only when it differs from the value
					// matching inRotDeg.
					outStream.write(data);
					outStream.close();
					Log.v(TAG, "JpegPictureCallback dataLength = " + dataLength);
					
					ExifInterface theExif = new ExifInterface(outFile.getAbsolutePath());
					int savedRot = theExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					int theRot = ExifInterface.ORIENTATION_NORMAL;
					if (inRotDeg == 90)
						theRot = ExifInterface.ORIENTATION_ROTATE_90;
					if (inRotDeg == 180)
						theRot = ExifInterface.ORIENTATION_ROTATE_180;
					if (inRotDeg == 270)
						theRot = ExifInterface.ORIENTATION_ROTATE_270;
					if (theRot != savedRot) {
						theExif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(theRot));
						theExif.saveAttributes();
					}
				}
			} catch( Exception e ) {
				// The stream is closed on failure, and the native side gets code -1 with the
				// message.
				final String errMsg = e.getMessage();
				Log.e(TAG, errMsg);
				result = false;
				try {
					if (outStream != null)
						outStream.close();
				} catch (IOException ce) {}
				OnTakePhotoFailure(errMsg);
			}
		} else if (!result) {
			// Without a photo folder nothing is saved, and the native side is told so.
			OnTakePhotoFailure("No photo folder");
		}
		// Cleared on every path, success or failure, so TakePicture accepts the next request.
		synchronized(this) {
			mTakingPhoto = false;
		}
		return result;		
	}

	/**
	 * Native failure code -1 with the message, delivered on the 3D thread.
	 */
	private void OnTakePhotoFailure(final String inErrMsg) {
		View3DController.sView3DController.ExecuteIn3dThread(new Runnable() {
			public void run() {
				C_OnTakePhotoFailure(mCppObj, -1, inErrMsg);
			}
		});
	}
	
	/**
	 * The result is cached, so only the first call opens the camera or sorts anything. Picture
	 * sizes are sorted by width, then height. The last one is the full array size, and a walk
	 * downward picks the first whose longer side fits mMaxPhotoSize. With 4000x3000, 2048x1536 and
	 * 1600x1200 and a limit of 2048, this gives full 4000x3000 and photo 2048x1536.
	 */
	private Camera.Size GetCameraArraySize(Camera inCamera) {
		if (mFullPicSize != null)
			return mFullPicSize;

		// A null argument falls back to the open camera, and failing that to a camera opened just
		// for this call.
		Camera theCamera = inCamera == null ? mCamera : inCamera;
		try {
			if (theCamera == null)
				theCamera = Camera.open(mCurrentCamera);
			List<Size> imgSizes = theCamera.getParameters().getSupportedPictureSizes();
			Collections.sort(imgSizes, new Comparator<Size>() {
				public int compare(Size s1, Size s2) {
					if (s1.width < s2.width)
						return -1;
					if (s1.width > s2.width)
						return 1;
					if (s1.height < s2.height)
						return -1;
					return s1.height > s2.height ? 1 : 0;
				}
			});
			int idx = imgSizes.size()-1;
			mFullPicSize = imgSizes.get(idx);
			for (int i = idx; i >= 0; i--) {
				Camera.Size s = imgSizes.get(i); 
				if (Math.max(s.width, s.height) <= mMaxPhotoSize) {
					mPhotoSize = s;
					break;
				}
			}
		} catch (Throwable e) {
			String msg = e.getLocalizedMessage();
			Log.e("camera GetFocalLength", msg);
		}
		if (theCamera != null && mCamera == null)
			theCamera.release();
		
		return mFullPicSize;
	}

	
	private final static String TAG = "ContentValues";
}
