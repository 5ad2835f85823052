/*
 * Device stand-in: Robolectric's camera hands a picture callback a few empty bytes at once; a
 * camera hands it a JPEG image later, on the main looper (for a camera opened on a thread with
 * none). This one takes a plain grey picture of the camera's picture size, and stops the preview
 * as a camera does when it takes a picture.
 */
package com.mirimex.geoflyer3dmaps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
	@RealObject
	private Camera mReal;

	/**
	 * Never calls the raw callback, which Android calls (with null data when no raw buffer was
	 * added), and fires the shutter callback synchronously rather than later.
	 */
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		mReal.stopPreview();
		if (shutter != null)
			shutter.onShutter();
		if (jpeg != null) {
			Camera.Size size = mReal.getParameters().getPictureSize();
			Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.GRAY);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					jpeg.onPictureTaken(out.toByteArray(), mReal);
				}
			});
		}
	}
}
