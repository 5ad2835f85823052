/*
 * Engine stand-in (see Engine.java): EditPoiDialog's native side, the POI dialog's answer
 * (MapTools).
 */
package com.mirimex.geoflyer3dmaps;

import com.mirimex.geoflyer3dmaps.utils.EditPoiDialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@Implements(EditPoiDialog.class)
public class ShadowEditPoiDialog extends ShadowDialog {

	@Implementation
	protected void C_OnSetPoiNameDescription(long inCppObj, String inName, String inDesc) {
		MapTools.SetPoiNameDescription(inCppObj, inName, inDesc);
	}

	@Implementation
	protected void C_OnEditPoiDlogDismiss(long inCppObj) {
		MapTools.sPoiDialogs.remove(inCppObj);
	}
}
