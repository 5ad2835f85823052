/*
 * Engine stand-in (see Engine.java): the engine's map cache controller behind MapCacheViewController's
 * list. The cache is the folders under the app's no-backup data folder: maps/<region>/<map> and
 * toponyms/<set>. Sizes are measured and folders deleted through the list's own FolderSize and
 * DeleteFolder, as the engine calls them.
 */
package com.mirimex.geoflyer3dmaps;

import android.widget.BaseAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBaseAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

@Implements(className = "com.mirimex.geoflyer3dmaps.MapCacheViewController$CacheListAdapter")
public class ShadowCacheListAdapter extends ShadowBaseAdapter {
	@RealObject
	private BaseAdapter mReal;

	private static File[] Folders(File inDir) {
		File[] dirs = inDir.listFiles(File::isDirectory);
		if (dirs == null)
			return new File[0];
		Arrays.sort(dirs);
		return dirs;
	}

	private static File[] Regions() {
		return Folders(new File(Engine.sNoBackupDir, "maps"));
	}

	private static File[] Toponyms() {
		return Folders(new File(Engine.sNoBackupDir, "toponyms"));
	}

	private Object Call(String inMethod, String inPath) {
		try {
			java.lang.reflect.Method m = mReal.getClass().getMethod(inMethod, String.class);
			m.setAccessible(true);
			return m.invoke(mReal, inPath);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private String Size(File inDir) {
		long bytes = (Long) Call("FolderSize", inDir.getPath());
		if (bytes < 1024)
			return bytes + " B";
		if (bytes < 1024 * 1024)
			return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
		return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
	}

	@Implementation
	protected long C_CreateMapCacheViewController() {
		return Engine.NewHandle();
	}

	@Implementation
	protected int C_GetMapRegionCount(long inVcCpp) {
		return Regions().length;
	}

	@Implementation
	protected String C_GetMapRegionName(long inVcCpp, int inIdx) {
		return Regions()[inIdx].getName();
	}

	@Implementation
	protected int C_GetMapCount(long inVcCpp, int inRegionIdx) {
		return Folders(Regions()[inRegionIdx]).length;
	}

	@Implementation
	protected String C_GetMapName(long inVcCpp, int inRegionIdx, int inMapIdx) {
		return Folders(Regions()[inRegionIdx])[inMapIdx].getName();
	}

	@Implementation
	protected String C_GetMapSize(long inVcCpp, int inRegionIdx, int inMapIdx) {
		return Size(Folders(Regions()[inRegionIdx])[inMapIdx]);
	}

	@Implementation
	protected int C_GetTopoCount(long inVcCpp) {
		return Toponyms().length;
	}

	@Implementation
	protected String C_GetTopoName(long inVcCpp, int inTopoIdx) {
		return Toponyms()[inTopoIdx].getName();
	}

	@Implementation
	protected String C_GetTopoSize(long inVcCpp, int inTopoIdx) {
		return Size(Toponyms()[inTopoIdx]);
	}

	@Implementation
	protected boolean C_ClearCacheMap(long inVcCpp, int inRegionIdx, int inMapIdx) {
		return (Boolean) Call("DeleteFolder", Folders(Regions()[inRegionIdx])[inMapIdx].getPath());
	}

	@Implementation
	protected boolean C_ClearCacheTopo(long inVcCpp, int inTopoIdx) {
		return (Boolean) Call("DeleteFolder", Toponyms()[inTopoIdx].getPath());
	}
}
