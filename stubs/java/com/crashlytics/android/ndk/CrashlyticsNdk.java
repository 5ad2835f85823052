// Stand-in for the crash-report service's native-crash kit (Crashlytics NDK), which no package
// registry serves. It is only a kit to hand to Fabric.with; it reports nothing.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit
{
	public CrashlyticsNdk()
	{
	}
}
