/*
 * Host stand-in: Robolectric's AssetManager lists every file below an asset folder, with its
 * relative path, where Android lists the folder's own entries only (files and folders). This gives
 * Android's listing, which AppStarter's resource copy relies on.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class ShadowAssetList extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
		if (all == null)
			return null;
		Set<String> entries = new LinkedHashSet<>();
		for (String name : all)
			entries.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
		return entries.toArray(new String[0]);
	}
}
