/*
 * Engine stand-in (see Engine.java): LicenseMgr's native side, the engine's licence manager. The
 * app is licensed only when the billing service reports the full version or the subscription
 * bought; otherwise gated features open the upgrade screen (LiteInfoActivity). The licence type
 * last learned from the store is kept in the engine's folder, and read again first on a re-read.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@Implements(LicenseMgr.class)
public class ShadowLicenseMgr {
	static final String FULL_VERSION_ID = "full_version";
	static final String SUBSCRIPTION_ID = "yearly_subscription";

	static boolean sLicensed = false;
	// While a check at the start runs: answers still awaited, whether one holds a purchase, and
	// whether the start goes on when they are in.
	private static int sChecksPending = 0;
	private static boolean sOwned = false;
	private static boolean sContinueAfterCheck = false;

	@Implementation
	protected boolean C_ValidateLicense(boolean inFreeTrialBuyChoice) {
		if (sLicensed)
			return true;
		CheckLicense(true);
		return false;
	}

	@Implementation
	protected void C_ReadCurrentLicenseType() {
		try {
			sLicensed = new String(Files.readAllBytes(LicenseFile().toPath()), StandardCharsets.UTF_8).equals("full");
		} catch (IOException e) {
			// nothing learned from the store yet
		}
		CheckLicense(false);
	}

	private static File LicenseFile() {
		return new File(Engine.sNoBackupDir, "license_type.txt");
	}

	/** What the store answered: the licence type, kept. */
	private static void Learned(boolean inLicensed) {
		sLicensed = inLicensed;
		try {
			Files.write(LicenseFile().toPath(), (inLicensed ? "full" : "lite").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// kept in memory only
		}
	}

	private static void CheckLicense(boolean inContinue) {
		sChecksPending = 2;
		sOwned = false;
		sContinueAfterCheck = inContinue;
		LicenseMgr.CheckPerpetualLicense(FULL_VERSION_ID, false);
	}

	private static boolean IsOwned(LicenseMgr.Product inProduct) {
		return inProduct != null && inProduct.mPurchaseInfo != null && !inProduct.mFake;
	}

	private static void OnChecked(boolean inOwned) {
		sOwned |= inOwned;
		if (sChecksPending > 0 && --sChecksPending == 0) {
			Learned(sOwned);
			if (sContinueAfterCheck) {
				if (sLicensed)
					LicenseMgr.ContinueCallback();
				else
					OpenUpgradeScreen();
			}
		}
	}

	private static void OpenUpgradeScreen() {
		GeoFlyerApp.GetCustomApp().LaunchViewController("LiteInfoActivity", false);
	}

	@Implementation
	protected void C_OnPerpetualLicenseChecked(LicenseMgr.Product inInfo, String inError, String inMsg) {
		OnChecked(IsOwned(inInfo));
		// The billing service runs one query at a time: the subscription is asked for next.
		if (sChecksPending > 0)
			LicenseMgr.CheckSubscription(new String[] { SUBSCRIPTION_ID }, false);
	}

	@Implementation
	protected void C_OnSubscriptionChecked(LicenseMgr.Product[] pInfos, String inError, String inMsg) {
		boolean owned = false;
		if (pInfos != null)
			for (LicenseMgr.Product info : pInfos)
				owned |= IsOwned(info);
		OnChecked(owned);
	}

	@Implementation
	protected void C_OnPurchaseHistoryChecked(LicenseMgr.History[] histories, String inError, String inMsg) {
		if (histories != null)
			for (LicenseMgr.History history : histories)
				sLicensed |= history != null && history.mHistoryInfo != null && !history.mFake;
	}

	@Implementation
	protected void C_OnPerpetualLicensePurchase(LicenseMgr.Product inInfo, String inError, String inMsg) {
		OnPurchase(inInfo, inError, inMsg);
	}

	@Implementation
	protected void C_OnSubscriptionPurchase(LicenseMgr.Product inInfo, String inError, String inMsg) {
		OnPurchase(inInfo, inError, inMsg);
	}

	private static void OnPurchase(LicenseMgr.Product inInfo, String inError, String inMsg) {
		if (inError.equals("CLicenseMgr::eNoError") && IsOwned(inInfo)) {
			Learned(true);
			LicenseMgr.ContinueCallback();
		} else {
			// The error first; its OK opens the upgrade screen again (a new screen would close it).
			long answer = Engine.Ask(new Engine.Answer() {
				@Override
				public void OnChoice(int inChoice) {
					OpenUpgradeScreen();
				}
			});
			UiController.GetUiController(answer).AlertBox(
					LanguageMgr.GetText("purchase_error_key", "app_gui_lan", "Purchase not completed"),
					inError + "\n" + inMsg);
		}
	}

	/**
	 * A gated feature: on a lite app the upgrade screen opens, unless no title is given.
	 */
	static boolean Gate(String inTitleId) {
		if (!sLicensed && inTitleId != null && inTitleId.length() > 0)
			OpenUpgradeScreen();
		return sLicensed;
	}

	@Implementation
	protected boolean C_IsFullFeatureAvailable(String inTitleId) {
		return Gate(inTitleId);
	}

	@Implementation
	protected boolean C_IsImportTracksRoutesAllowed(String inTitleId) {
		return Gate(inTitleId);
	}

	@Implementation
	protected boolean C_IsFreeTrial() {
		return false;
	}

	@Implementation
	protected String C_BuildDeveloperPayload(String inPurchaseId) {
		return Integer.toHexString(inPurchaseId.hashCode());
	}

	@Implementation
	protected String C_GetBase64EncodedPublicKey() {
		return "";
	}

	@Implementation
	protected String C_GetBuyPerpetualLicLabel() {
		return "";
	}

	@Implementation
	protected String C_GetBuySubscriptionLabel() {
		return "";
	}
}
