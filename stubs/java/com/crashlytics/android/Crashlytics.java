// Stand-in for the crash-report service's Crashlytics kit, which no package registry serves. It
// is only a kit to hand to Fabric.with; it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
	public Crashlytics()
	{
	}
}
