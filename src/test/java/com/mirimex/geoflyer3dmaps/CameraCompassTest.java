/*
 * Tests the compass and camera features of the map screen end to end, through the drawer commands.
 * Sensors and cameras are registered in Robolectric shadows before GoMap. Sensor events and camera
 * surfaces are then sent by hand, and host.Run is called before each check. The checks read the
 * app's effects through Engine's static fields, the latest shown dialogs and fields reached by
 * reflection.
 */
package com.mirimex.geoflyer3dmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.TextureView;
import android.widget.EditText;
import android.widget.TextView;

import com.mirimex.geoflyer3dmaps.camera.CameraViewController;
import com.mirimex.geoflyer3dmaps.utils.CompassCalibrDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CameraCompassTest extends AppRun {

	/**
	 * Sensors are added to the shared SensorManager shadow; tests call this before GoMap so the
	 * sensors are present when the app starts.
	 */
	SensorManager Sensors(Sensor... inSensors) {
		SensorManager sm = (SensorManager) GeoFlyerApp.getInstance().getSystemService(Context.SENSOR_SERVICE);
		for (Sensor s : inSensors)
			shadowOf(sm).addSensor(s);
		return sm;
	}

	/** A phone lying flat, its top pointing east. */
	void SendEast(SensorManager inSm, Sensor inAcc, Sensor inMag) {
		// Gravity lies along +z only, so the phone is flat. The field's horizontal part points
		// along -x, which is north for a flat phone whose top (+y) points east, and its -z part
		// points down into the ground.
		shadowOf(inSm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(inAcc).setValues(new float[] { 0f, 0f, 9.81f }).build());
		shadowOf(inSm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(inMag).setValues(new float[] { -20f, 0f, -40f }).build());
		host.Run();
	}

	void AddCameras(int inCount) {
		for (int i = 0; i < inCount; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Camera i faces i, so camera 0 is the back camera and camera 1 the front one; every
			// camera reports a sensor orientation of 90.
			info.facing = i;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(i, info);
		}
	}

	@Test
	public void CompassHeadingReachesTheMap() {
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		SensorManager sm = Sensors(acc, mag);
		View3DController map = GoMap();
		Drawer(map, "CGeoFlyerMgr::OnCompass");
		SendEast(sm, acc, mag);
		// East is a heading of 90 degrees, here within half a degree.
		assertEquals(90.0, Engine.sHeading, 0.5);
		// The second click turns the compass off, which must unregister every sensor listener.
		Drawer(map, "CGeoFlyerMgr::OnCompass");
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	@Test
	public void LowAccuracyShowsTheCalibrationDialog() {
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		SensorManager sm = Sensors(acc, mag);
		View3DController map = GoMap();
		Drawer(map, "CGeoFlyerMgr::OnCompass");
		// The shadow only sends sensor events, so the accuracy change is delivered by calling each
		// registered listener directly.
		for (SensorEventListener l : shadowOf(sm).getListeners())
			l.onAccuracyChanged(mag, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		host.Run();
		Dialog calibr = ShadowDialog.getLatestDialog();
		assertTrue(calibr instanceof CompassCalibrDialog && calibr.isShowing());
		assertEquals("ACCURACY: LOW", ((TextView) calibr.findViewById(R.id.accuracyTxtView)).getText().toString());
		for (SensorEventListener l : shadowOf(sm).getListeners())
			l.onAccuracyChanged(mag, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		host.Run();
		// With accuracy high the test expects an alert, and clicking its positive button must also
		// leave the calibration dialog closed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.Run();
		assertFalse(calibr.isShowing());
	}

	@Test
	public void ArPhotoIsSavedAndItsPageEditsNotesAndDeletes() {
		AddCameras(1);
		View3DController map = GoMap();
		Drawer(map, "CGeoFlyerMgr::OnArCamera");
		Drawer(map, "CGeoFlyerMgr::OnTakePhoto");
		// At most ten rounds are run while waiting for the photo page to come on top.
		for (int i = 0; i < 10 && !(host.Top() instanceof WebViewActivity); i++)
			host.Run(); // the photo is written on the camera's thread
		WebViewActivity page = (WebViewActivity) host.Top();
		File[] photos = new File(Engine.sBackupDir, "photos").listFiles();
		assertEquals(1, photos.length);
		assertEquals("file://" + photos[0].getAbsolutePath(), shadowOf(page.mWebView).getLastLoadedUrl());
		// The AR camera preview must still be running after the photo is taken; mCamera is read
		// from CompassCamera.sStream by reflection.
		Camera camera = ReflectionHelpers.getField(CompassCamera.sStream, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		page.findViewById(R.id.edit_notes_btn).performClick();
		host.Run();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.editText)).setText("Summit cross");
		edit.findViewById(R.id.editButton).performClick();
		host.Run();
		assertEquals("Summit cross", ((TextView) page.findViewById(R.id.notes_text)).getText().toString());
		page.findViewById(R.id.delete_photo_btn).performClick();
		host.Run();
		// Deleting removes the photo file and returns to the same map activity instance.
		assertFalse(photos[0].exists());
		assertTrue(host.Top() == map);
	}

	@Test
	public void EachPhotoWithNoPhotoFolderIsReported() throws IOException {
		AddCameras(1);
		View3DController map = GoMap();
		assertTrue(new File(Engine.sBackupDir, "photos").createNewFile()); // a file where the folder goes
		Drawer(map, "CGeoFlyerMgr::OnArCamera");
		// Two rounds check that the missing folder is reported on every attempt, not only the
		// first.
		for (int i = 0; i < 2; i++) {
			Drawer(map, "CGeoFlyerMgr::OnTakePhoto");
			AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(box.isShowing());
			assertEquals("No photo folder", shadowOf(box).getMessage().toString());
			box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
	}

	@Test
	public void PreviewOpensTheCameraAndSwitchChangesIt() {
		AddCameras(2);
		View3DController map = GoMap();
		Drawer(map, "CGeoFlyerMgr::OnOpenCamera");
		CameraViewController preview = (CameraViewController) host.Top();
		// The TextureView gets its surface, as Android gives it once the view is drawn.
		TextureView view = preview.findViewById(R.id.cameraPreview);
		SurfaceTexture surface = new SurfaceTexture(0);
		view.setSurfaceTexture(surface);
		// The listener is called by hand with a 720 by 1280 surface, and camera 0 must be opened
		// in response.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 720, 1280);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		preview.findViewById(R.id.switch_camera_butt).performClick();
		host.Run();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// back from the background with its surface kept, it opens the camera again
		host.stack.get(host.stack.size() - 1).controller.pause().stop().restart().resume();
		assertTrue(ReflectionHelpers.getField(preview, "mCamera") != null);
	}
}
