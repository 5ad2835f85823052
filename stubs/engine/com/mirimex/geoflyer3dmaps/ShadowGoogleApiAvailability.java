/*
 * Play services stand-in: the device's Google Play services, which Robolectric lacks (the real
 * check answers 9, missing). Here they are present.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

	@Implementation
	protected int isGooglePlayServicesAvailable(Context inContext) {
		// Always SUCCESS here, where the real check inspects the Play services installed on the
		// device.
		return ConnectionResult.SUCCESS;
	}
}
