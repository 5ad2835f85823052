/*
 * Engine stand-in (see Engine.java): LayersViewController's native side, the engine's catalogue of
 * map layers: the base imageries (one active; one has a details page among the resources) and the
 * POI groups (each on or off) with their sub-groups, shown with an icon among the resources or as
 * text labels in their colours. It also gives the drawer's Imagery command its choice list.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(LayersViewController.class)
public class ShadowLayersViewController extends ShadowActivity {
	/** A base imagery: its name and its details page among the resources ("" for none). */
	static final String[][] sTextures = {
			{ "Satellite", "satellite.html" },
			{ "Street map", "" },
			{ "Relief", "" } };
	static int sActiveTexture = 0;

	/** A POI sub-group: its name and its icon among the resources, or "" and its text colours. */
	static class SubGroup {
		final String mName, mIcon;
		final int[] mColor;

		SubGroup(String inName, String inIcon, int[] inColor) {
			mName = inName;
			mIcon = inIcon;
			mColor = inColor;
		}
	}

	static final String[] sGroups = { "Mountains", "Places", "Water" };
	static final boolean[] sGroupActive = { true, true, false };
	static final SubGroup[][] sSubGroups = {
			{ new SubGroup("Peaks", "poi/peak.png", null),
					new SubGroup("Passes", "", new int[] { 255, 255, 255, 121, 85, 72 }) },
			{ new SubGroup("Cities", "", new int[] { 255, 255, 255, 21, 101, 192 }),
					new SubGroup("Villages", "", new int[] { 0, 0, 0, 255, 255, 255 }) },
			{ new SubGroup("Lakes", "poi/lake.png", null),
					new SubGroup("Rivers", "", new int[] { 13, 71, 161, 255, 255, 255 }) } };

	/** The drawer's Imagery command: the imageries to choose from; OK makes the chosen one active. */
	static void ChooseImagery(View3DController inVc) {
		String[] names = new String[sTextures.length];
		for (int i = 0; i < names.length; i++)
			names[i] = sTextures[i][0];
		long ask = Engine.Ask(new Engine.Answer() {
			@Override
			public void OnChoice(int inChoice) {
				if (inChoice >= 0)
					C_SetActiveTexture(inChoice);
			}
		});
		UiController.GetUiController(ask).SingleChoiceDialog(LanguageMgr.GetText("imagery_key", "app_gui_lan", "Imagery"),
				names, new String[] { LanguageMgr.GetText("ok_key", "app_gui_lan", "OK"),
						LanguageMgr.GetText("cancel_key", "app_gui_lan", "Cancel") });
	}

	@Implementation
	protected static int C_GetTextureCount() {
		return sTextures.length;
	}

	@Implementation
	protected static String C_GetTextureName(int index) {
		return sTextures[index][0];
	}

	@Implementation
	protected static synchronized int C_GetActiveTexture() {
		return sActiveTexture;
	}

	@Implementation
	protected static synchronized void C_SetActiveTexture(int index) {
		sActiveTexture = index;
		Engine.sChanged = true;
	}

	@Implementation
	protected static String C_GetTextureDescriptionUrl(int index) {
		String page = sTextures[index][1];
		return page.isEmpty() ? "" : "file://" + ResourceMgr.GetLanguageResFilePath("imagery", page);
	}

	@Implementation
	protected static int C_GetPoiGroupCount() {
		return sGroups.length;
	}

	@Implementation
	protected static String C_GetPoiGroupName(int groupIdx) {
		return sGroups[groupIdx];
	}

	@Implementation
	protected static synchronized boolean C_IsPoiGroupActive(int index) {
		return sGroupActive[index];
	}

	@Implementation
	protected static synchronized void C_SetPoiGroupActive(int groupIdx, boolean isActive) {
		sGroupActive[groupIdx] = isActive;
		Engine.sChanged = true;
	}

	@Implementation
	protected static int C_GetPoiSubGroupCount(int groupIdx) {
		return sSubGroups[groupIdx].length;
	}

	@Implementation
	protected static String C_GetPoiSubGroupName(int groupIdx, int subIdx) {
		return sSubGroups[groupIdx][subIdx].mName;
	}

	@Implementation
	protected static String C_GetPoiSubGroupIconUrl(int groupIdx, int subIdx) {
		String icon = sSubGroups[groupIdx][subIdx].mIcon;
		return icon.isEmpty() ? "" : ResourceMgr.GetResourcePath(icon);
	}

	@Implementation
	protected static int[] C_GetPoiSubGroupColor(int groupIdx, int subIdx) {
		return sSubGroups[groupIdx][subIdx].mColor;
	}
}
