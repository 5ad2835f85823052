/*
 * Engine stand-in (see Engine.java): View3DController's native side, the engine's map view. It
 * keeps what the screen tells it and draws nothing; its drawer menu is the engine's command table,
 * which the static UiController.C_ExecuteCommand runs too.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@Implements(View3DController.class)
public class ShadowView3DController extends ShadowActivity {
	@RealObject
	private View3DController mReal;

	/** A drawer item: its label, icon among the resources, command, and what the command does. */
	static class Item {
		final Supplier<String> mLabel;
		final String mIcon, mCommand;
		final Consumer<View3DController> mRun;

		Item(Supplier<String> inLabel, String inIcon, String inCommand, Consumer<View3DController> inRun) {
			mLabel = inLabel;
			mIcon = inIcon;
			mCommand = inCommand;
			mRun = inRun;
		}

		Item(String inKey, String inLabel, String inIcon, String inCommand, Consumer<View3DController> inRun) {
			this(() -> LanguageMgr.GetText(inKey, "app_gui_lan", inLabel), inIcon, inCommand, inRun);
		}
	}

	static final List<Item> sMenu = new ArrayList<>();
	static {
		sMenu.add(new Item("tracks_key", "Tracks", "tracks", "CGeoFlyerMgr::OnOpenTrackList", View3DController::OnOpenTrackList));
		sMenu.add(new Item("routes_key", "Routes", "routes", "CGeoFlyerMgr::OnOpenRouteList", View3DController::OnOpenRouteList));
		sMenu.add(new Item("save_track_key", "Save track", "save_track", "CGeoFlyerMgr::OnSaveCurrentTrack", View3DController::OnSaveCurrentTrack));
		sMenu.add(new Item("save_route_key", "Save route", "save_route", "CGeoFlyerMgr::OnSaveCurrentRoute", View3DController::OnSaveCurrentRoute));
		sMenu.add(new Item("search_key", "Search", "search", "CGeoFlyerMgr::OnSearch", View3DController::OnSearch));
		sMenu.add(new Item("images_labels_key", "Images and labels", "layers", "CGeoFlyerMgr::OnImagesAndLabels", View3DController::OnImagesAndLabels));
		sMenu.add(new Item("camera_key", "Camera", "camera", "CGeoFlyerMgr::OnOpenCamera", View3DController::OnOpenCamera));
		sMenu.add(new Item("help_key", "Help", "help", "CGeoFlyerMgr::OnHelp",
				vc -> vc.OpenWebView("file://" + ResourceMgr.GetLanguageResFilePath("help", "index.html"),
						LanguageMgr.GetText("help_key", "app_gui_lan", "Help"), 0L)));
		sMenu.add(new Item("exit_key", "Exit", "exit", "CGeoFlyerMgr::OnExit", ShadowView3DController::Exit));
		sMenu.add(new Item("fly_to_key", "Fly to", "fly_to", "CGeoFlyerMgr::OnFlyTo", MapTools::FlyTo));
		sMenu.add(new Item("add_poi_key", "Add POI", "add_poi", "CGeoFlyerMgr::OnAddPoi", MapTools::AddPoi));
		sMenu.add(new Item("export_pois_key", "Export POIs", "export_pois", "CGeoFlyerMgr::OnExportPois", View3DController::OnExportPois));
		sMenu.add(new Item("sign_in_key", "Sign in", "sign_in", "CGeoFlyerMgr::OnSignIn", MapTools::SignIn));
		sMenu.add(new Item("places_key", "Places", "places", "CGeoFlyerMgr::OnPlaces", MapTools::Places));
		sMenu.add(new Item("imagery_key", "Imagery", "imagery", "CGeoFlyerMgr::OnImagery", ShadowLayersViewController::ChooseImagery));
		sMenu.add(new Item(ShadowLocationDevice::Label, "gps", "CGeoFlyerMgr::OnGps", ShadowLocationDevice::Gps));
		sMenu.add(new Item("compass_key", "Compass", "compass", "CGeoFlyerMgr::OnCompass", CompassCamera::OnCompass));
		sMenu.add(new Item("ar_camera_key", "AR camera", "ar_camera", "CGeoFlyerMgr::OnArCamera", CompassCamera::OnArCamera));
		sMenu.add(new Item("take_photo_key", "Take photo", "take_photo", "CGeoFlyerMgr::OnTakePhoto", CompassCamera::OnTakePhoto));
	}

	/** Runs a command of the table, or one that the engine keeps for a secondary thread. */
	static boolean Execute(String inCmd) {
		if (inCmd.equals("CGeoFlyerMgr::OnMenuOpen") || inCmd.equals("CGeoFlyerMgr::OnMenuClosed"))
			return true;
		for (Item item : sMenu) {
			if (item.mCommand.equals(inCmd)) {
				if (Engine.sView != null)
					item.mRun.accept(Engine.sView);
				return true;
			}
		}
		Runnable command = Engine.sCommands.get(inCmd);
		if (command != null)
			command.run();
		return command != null;
	}

	private static void Exit(View3DController inVc) {
		Engine.sResumable = false;
		// The engine stops what it started for its map.
		ShadowLocationDevice.Stop();
		if (CompassCamera.sCompass != null)
			CompassCamera.OnCompass(inVc);
		if (CompassCamera.sStream != null)
			CompassCamera.OnArCamera(inVc);
		inVc.StartExitProcedure();
	}

	@Implementation
	protected long C_CreateGeoFlyerViewController() {
		Engine.sView = mReal;
		return Engine.sViewHandle = Engine.NewHandle();
	}

	@Implementation
	protected void C_DestroyGeoFlyerViewController(long inVc) {
		if (Engine.sViewHandle == inVc) {
			Engine.sView = null;
			Engine.sViewHandle = 0;
		}
	}

	@Implementation
	protected String C_OnStart(long inVc) {
		mReal.OnReadyForTimeEvolution();
		mReal.Show3dView();
		Engine.sChanged = true;
		return "";
	}

	@Implementation
	protected void C_ReleaseGeoFlyer(long inVc) {
		C_DestroyGeoFlyerViewController(inVc);
	}

	@Implementation
	protected boolean C_Update(long inVc) {
		CompassCamera.OnUpdate();
		boolean changed = Engine.sChanged;
		Engine.sChanged = false;
		return changed;
	}

	// What the screen tells the engine: kept, nothing is drawn.
	static int sWidth, sHeight, sRotation;
	static double sScale = 1.0;
	static boolean sPaused, sInBackground;

	@Implementation
	protected void C_On3dFrameRectChanged(long inVc, int w, int h) {
		sWidth = w;
		sHeight = h;
		Engine.sChanged = true;
	}

	@Implementation
	protected void C_OnResume(long inVc) {
		sPaused = false;
		Engine.sChanged = true;
	}

	@Implementation
	protected void C_OnPause(long inVc) {
		sPaused = true;
	}

	@Implementation
	protected void C_OnStop(long inVc) {
		sPaused = true;
	}

	@Implementation
	protected void C_AppHasGoneInBackground(long inVc) {
		sInBackground = true;
	}

	@Implementation
	protected void C_AppDidBecomeActive(long inVc) {
		sInBackground = false;
		Engine.sChanged = true;
	}

	@Implementation
	protected void C_OnMemoryWarning(long inVc) {
	}

	@Implementation
	protected void C_SetScreenOrientation(long inVc, int theRot) {
		sRotation = theRot;
		Engine.sChanged = true;
	}

	@Implementation
	protected void C_SetContentScaleFactor(long inVc, double contentScaleFactor) {
		sScale = contentScaleFactor;
		Engine.sChanged = true;
	}

	@Implementation
	protected void C_OnTouch(long inVc, android.view.MotionEvent event) {
		Engine.sChanged = true;
	}

	@Implementation
	protected String C_GetMenuItemCommand(long inVc, int menuPos) {
		return sMenu.get(menuPos).mCommand;
	}

	@Implementation
	protected int C_GetMenuItemCount(long inVc) {
		return sMenu.size();
	}

	@Implementation
	protected String C_GetMenuItemIconPath(long inVc, int menuPos) {
		return ResourceMgr.GetResourcePath("icons/" + sMenu.get(menuPos).mIcon + ".png");
	}

	@Implementation
	protected String C_GetMenuItemLabel(long inVc, int menuPos) {
		return sMenu.get(menuPos).mLabel.get();
	}

	@Implementation
	protected void C_ExecuteCommand(long inVc, String inCmd) {
		Execute(inCmd);
	}

	/** Back: closes the drawer, or asks whether to leave the map. */
	@Implementation
	protected void C_OnBackPressed(long inVc) {
		if (mReal.IsMenuOpen()) {
			mReal.HideMenu(false);
			return;
		}
		final View3DController vc = mReal;
		long ask = Engine.Ask(new Engine.Answer() {
			@Override
			public void OnChoice(int inChoice) {
				if (inChoice == 0)
					Exit(vc);
			}
		});
		UiController.GetUiController(ask).MessageBox(LanguageMgr.GetText("exit_key", "app_gui_lan", "Exit"),
				LanguageMgr.GetText("exit_map_msg_key", "app_gui_lan", "Leave the map?"),
				new String[] { LanguageMgr.GetText("yes_key", "app_gui_lan", "Yes"),
						LanguageMgr.GetText("no_key", "app_gui_lan", "No") },
				UiController.kNormal);
	}

	@Implementation
	protected void C_OnDoubleTap(long inVc, android.view.MotionEvent event) {
		MapTools.EditPoiAtPosition();
	}

	@Implementation
	protected String C_ExportPoisToGpx(String fullFolderPathName) {
		return MapTools.ExportPoisToGpx(fullFolderPathName);
	}
}
