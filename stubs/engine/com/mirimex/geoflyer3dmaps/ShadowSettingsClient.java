/*
 * Play services stand-in: the location settings check of the device's Play services. It answers
 * from the platform LocationManager: GPS provider enabled, success; disabled, the status that
 * the user can't change the settings from the app.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SettingsClient.class)
public class ShadowSettingsClient {

	@Implementation
	protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest inRequest) {
		// The request is ignored and the task comes back already complete, unlike Play services,
		// which checks asynchronously what the request asks for.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return Tasks.forResult(new LocationSettingsResponse());
		return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
	}
}
