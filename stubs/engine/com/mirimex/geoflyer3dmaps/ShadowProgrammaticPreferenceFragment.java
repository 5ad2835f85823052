/*
 * Engine stand-in (see Engine.java): the native side of a settings page
 * (SettingsViewController.ProgrammaticPreferenceFragment): the engine fills the page
 * (ShadowSettingsViewController.Fill).
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SettingsViewController.ProgrammaticPreferenceFragment.class)
public class ShadowProgrammaticPreferenceFragment {
	@RealObject
	private SettingsViewController.ProgrammaticPreferenceFragment mReal;

	@Implementation
	protected void C_InitSettingsHeader(long inVC, long inHeaderIdx) {
		ShadowSettingsViewController.Fill(mReal, inVC, inHeaderIdx);
	}
}
