/*
 * Play services stand-in: the fused location provider of the device's Play services. It hands the
 * platform GPS provider's fixes (which a run or test feeds through Robolectric's LocationManager)
 * to the app's LocationCallback as LocationResults on the given looper, and tells it when the
 * provider goes off or on, until removeLocationUpdates.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
	private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

	private static LocationManager Platform() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@Implementation
	protected Task<Void> requestLocationUpdates(LocationRequest inRequest, final LocationCallback inCallback, Looper inLooper) {
		removeLocationUpdates(inCallback); // a request with the same callback replaces the earlier one
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location inLocation) {
				ArrayList<Location> locations = new ArrayList<>();
				locations.add(inLocation);
				inCallback.onLocationResult(LocationResult.create(locations));
			}

			@Override
			public void onProviderEnabled(String inProvider) {
				inCallback.onLocationAvailability(Availability(true));
			}

			@Override
			public void onProviderDisabled(String inProvider) {
				inCallback.onLocationAvailability(Availability(false));
			}
		};
		mListeners.put(inCallback, listener);
		// Only GPS fixes reach the callback, at the request's interval and smallest displacement;
		// the request's priority and fastest interval are ignored, where Play services picks its
		// sources by priority, and each fix comes as its own LocationResult.
		Platform().requestLocationUpdates(LocationManager.GPS_PROVIDER, inRequest.getInterval(),
				inRequest.getSmallestDisplacement(), listener, inLooper);
		return Tasks.forResult(null);
	}

	@Implementation
	protected Task<Void> removeLocationUpdates(LocationCallback inCallback) {
		LocationListener listener = mListeners.remove(inCallback);
		if (listener != null)
			Platform().removeUpdates(listener);
		return Tasks.forResult(null);
	}

	/** Play services makes it from its location status: below 1000 is available. */
	private static LocationAvailability Availability(boolean inAvailable) {
		try {
			for (Constructor<?> c : LocationAvailability.class.getDeclaredConstructors()) {
				if (c.getParameterCount() == 5) {
					c.setAccessible(true);
					return (LocationAvailability) c.newInstance(inAvailable ? 0 : 1000, 0, 0, 0L, null);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		return null;
	}
}
