/*
 * Engine stand-in (see Engine.java): BaseApp's native side, the app object and its menu commands.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseApp.class)
public class ShadowBaseApp {

	@Implementation
	protected long C_CreateApp() {
		return Engine.NewHandle();
	}

	@Implementation
	protected boolean C_UpdateConfiguration(long cppObj) {
		return true;
	}

	@Implementation
	protected void C_ExecuteMenuCommand(long cppObj, String inCmdId) {
		switch (inCmdId) {
		case "CLicenseMgr::BuyPerpetualLicense":
			LicenseMgr.BuyPerpetualLicense(ShadowLicenseMgr.FULL_VERSION_ID);
			break;
		case "CLicenseMgr::BuySubscription":
			LicenseMgr.BuySubscription(ShadowLicenseMgr.SUBSCRIPTION_ID);
			break;
		case "CLicenseMgr::ContinueCallback":
			LicenseMgr.ContinueCallback();
			break;
		}
	}
}
