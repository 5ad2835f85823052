// Stand-in for the crash-report service's SDK (Fabric), which no package registry serves. with()
// only keeps the kits it is given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric
{
	private static final String TAG = "Fabric";

	private static Fabric sInstance = null;

	private final List<Kit> mKits;

	private Fabric(Kit[] kits)
	{
		mKits = Collections.unmodifiableList(new ArrayList<Kit>(Arrays.asList(kits)));
	}

	/**
	 * The first call keeps its kits; later calls return the same instance unchanged.
	 */
	public static synchronized Fabric with(Context context, Kit... kits)
	{
		if (sInstance == null)
		{
			sInstance = new Fabric(kits != null ? kits : new Kit[0]);
			Log.i(TAG, "Initialized with " + sInstance.mKits.size() + " kit(s) (stand-in, nothing is reported)");
		}

		return sInstance;
	}
}
