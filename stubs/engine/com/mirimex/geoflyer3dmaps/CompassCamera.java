/*
 * Engine stand-in (see Engine.java): the engine's compass and AR camera. Its drawer commands start
 * and stop the app's Compass and CameraVideoStream and take photos; on each map update it reads the
 * compass heading into the map and updates the camera texture. The photos taken are kept by the
 * handle of their photo page (WebViewActivity's delegate), with their notes.
 */
package com.mirimex.geoflyer3dmaps;

import com.mirimex.geoflyer3dmaps.camera.CameraVideoStream;
import com.mirimex.geoflyer3dmaps.media.SoundMgr;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class CompassCamera {
	// The texture name that the engine generates for the camera image, and the photos' largest side.
	static final int kTextureName = 1;
	static final int kMaxPhotoSize = 2048;

	static Compass sCompass = null;
	static CameraVideoStream sStream = null;
	static final float[] sImgTransform = new float[16];

	static class Photo {
		final File mFile;
		String mNotes = "";

		Photo(File inFile) {
			mFile = inFile;
		}
	}

	static final Map<Long, Photo> sPhotos = new HashMap<>();

	static String Text(String inKey, String inDefault) {
		return LanguageMgr.GetText(inKey, "app_gui_lan", inDefault);
	}

	/** Drawer Compass: starts the compass, or stops it when it runs. */
	static void OnCompass(View3DController inVc) {
		if (sCompass != null) {
			sCompass.StopUpdates();
			sCompass = null;
		} else if (Compass.IsCompassAvailable()) {
			sCompass = Compass.GetCompassDevice(Engine.NewHandle());
			sCompass.StartUpdates();
		} else
			Engine.MessageBox(Text("compass_key", "Compass"), Text("no_compass_key", "This device has no compass."));
	}

	/** Drawer AR camera: starts the camera stream over the map, or stops and releases it. */
	static void OnArCamera(View3DController inVc) {
		if (sStream != null) {
			sStream.StopCamera();
			sStream.Release();
			sStream = null;
			inVc.LockScreenOrientation(false);
		} else if (CameraVideoStream.GetNumberOfCameras() > 0) {
			File dir = new File(Engine.sBackupDir, "photos");
			dir.mkdirs();
			sStream = CameraVideoStream.CreateCameraVideoStream(Engine.NewHandle(), dir.getPath(), kMaxPhotoSize);
			sStream.OnCreateTexture(kTextureName);
			sStream.StartCamera();
			inVc.LockScreenOrientation(true);
		} else
			Engine.MessageBox(Text("ar_camera_key", "AR camera"), Text("no_camera_key", "This device has no camera."));
	}

	/** Drawer Take photo, while the AR camera runs. */
	static void OnTakePhoto(View3DController inVc) {
		if (sStream != null) {
			SoundMgr.CameraClickSound();
			sStream.TakePicture(null);
		}
	}

	/** On each map update (GL thread): the camera texture and the compass heading. */
	static void OnUpdate() {
		if (sStream != null)
			sStream.UpdateTexture(sImgTransform);
		if (sCompass != null) {
			float[] angles = sCompass.GetOrientationAngles(true);
			double heading = Math.toDegrees(angles[0]);
			if (heading != Engine.sHeading) {
				Engine.sHeading = heading;
				Engine.sChanged = true;
			}
		}
	}

	/** CameraVideoStream.C_OnPhotoSaved: opens the photo's page. */
	static void OnPhotoSaved(String inPhotoFilename) {
		File file = new File(inPhotoFilename);
		long page = Engine.NewHandle();
		sPhotos.put(page, new Photo(file));
		if (Engine.sView != null)
			Engine.sView.OpenImageWebView("file://" + file.getAbsolutePath(), file.getName(), "", page);
	}

	/** CameraVideoStream.C_OnTakePhotoFailure. */
	static void OnTakePhotoFailure(int inErrCode, String inErrMsg) {
		Engine.MessageBox(Text("take_photo_key", "Take photo"), inErrMsg);
	}

	/** WebViewActivity.C_OnEditNotes: asks for the photo's notes and shows the answer on its page. */
	static void OnEditNotes(long inPage, String inNotes) {
		final Photo photo = sPhotos.get(inPage);
		if (photo == null)
			return;
		long ask = Engine.Ask(new Engine.Answer() {
			@Override
			public void OnText(String inText) {
				photo.mNotes = inText;
				if (Engine.sView != null)
					Engine.sView.SetImageWebViewNotes(inText);
			}
		});
		UiController.GetUiController(ask).ShowEditDialog(Text("notes_key", "Notes"), photo.mFile.getName(),
				photo.mNotes, Text("ok_key", "Ok"), Text("cancel_key", "Cancel"));
	}

	/** WebViewActivity.C_DeletePhoto. */
	static void DeletePhoto(long inPage) {
		Photo photo = sPhotos.remove(inPage);
		if (photo != null)
			photo.mFile.delete();
	}
}
