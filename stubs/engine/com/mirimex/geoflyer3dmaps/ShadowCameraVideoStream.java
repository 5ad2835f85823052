/*
 * Engine stand-in (see Engine.java): CameraVideoStream's native side, the engine's AR camera
 * (CompassCamera): a saved photo opens its page, a failure shows a message box.
 */
package com.mirimex.geoflyer3dmaps;

import com.mirimex.geoflyer3dmaps.camera.CameraVideoStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraVideoStream.class)
public class ShadowCameraVideoStream {

	@Implementation
	protected void C_OnPhotoSaved(long inCppObj, String inPhotoFilename) {
		CompassCamera.OnPhotoSaved(inPhotoFilename);
	}

	@Implementation
	protected void C_OnTakePhotoFailure(long inCppObj, int inErrCode, String inErrMsg) {
		CompassCamera.OnTakePhotoFailure(inErrCode, inErrMsg);
	}
}
