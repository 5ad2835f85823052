/*
 * Runs a first launch up to the upgrade screen and checks how the purchase outcome decides what
 * follows. Outcomes are set up through IabHelper.recordPurchase with the product ids of
 * ShadowLicenseMgr, and the checks cover whether LiteInfoActivity or HomeActivity comes next and
 * whether full features become available. The tests also cover the lite path from the home screen.
 */
package com.mirimex.geoflyer3dmaps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.mirimex.geoflyer3dmaps.utils.billing.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest extends AppRun {

	/** A first run up to the upgrade screen. */
	private void GoUpgrade() {
		host.StartApp();
		host.Top().findViewById(R.id.acceptEulaButton).performClick();
		host.Run();
	}

	@Test
	public void BuyEndsUnpaidThenTheUpgradeScreenAgain() {
		GoUpgrade();
		host.Top().findViewById(R.id.buy_perm_lic_butt).performClick();
		host.Run();
		// The store's answer comes back from PurchaseActivity as it closes.
		assertTrue(host.Screen(), host.Screen().contains("CLicenseMgr::eUserCancelled"));
		assertFalse(host.Top() instanceof LiteInfoActivity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.Run();
		assertTrue(host.Top() instanceof LiteInfoActivity);
		// Even an empty feature key reports no full version.
		assertFalse(LicenseMgr.GetLicenseMgr().IsFullFeatureAvailable("", null));
	}

	@Test
	public void PaidBuyGoesOnToTheHomeScreen() {
		GoUpgrade();
		// The purchase is recorded before the buy tap, so the store answers that the version is
		// paid.
		IabHelper.recordPurchase(ShadowLicenseMgr.FULL_VERSION_ID);
		host.Top().findViewById(R.id.buy_perm_lic_butt).performClick();
		host.Run();
		assertTrue(host.Screen(), host.Top() instanceof HomeActivity);
		assertTrue(LicenseMgr.GetLicenseMgr().IsFullFeatureAvailable("export_gpx_key", null));
	}

	@Test
	public void RecordedPurchaseStartsStraightHome() {
		// A purchase recorded before the app starts is found at launch, so accepting the EULA
		// skips the upgrade screen.
		IabHelper.recordPurchase(ShadowLicenseMgr.SUBSCRIPTION_ID);
		GoUpgrade();
		assertTrue(host.Screen(), host.Top() instanceof HomeActivity);
		assertTrue(LicenseMgr.GetLicenseMgr().IsFullFeatureAvailable("export_gpx_key", null));
	}

	@Test
	public void StartOfflineOnLiteOpensTheUpgradeScreenAndContinueStartsNothing() {
		GoHome().findViewById(R.id.startOfflineButt).performClick();
		host.Run();
		assertTrue(host.Top() instanceof LiteInfoActivity);
		host.Top().findViewById(R.id.continue_lite_butt).performClick();
		host.Run();
		assertTrue(host.Top() instanceof HomeActivity);
		// Continuing as lite returns home without starting a map, so there is no map to resume.
		assertFalse(MapLauncher.GetMapLauncher().ResumeAvailable());
	}
}
