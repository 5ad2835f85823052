/*
 * Static helpers that report device state: the sleep-disabled preference, whether a removable SD
 * card is mounted, free bytes on internal storage and on the card, and the total size of a
 * directory tree. Each storage query picks the StatFs or Environment call that matches the running
 * SDK level. Folder sizing walks the tree with DirStats, which also totals sizes rounded up to
 * whole blocks.
 */
package com.mirimex.geoflyer3dmaps;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

// -------------------------------------------------------

public class DeviceStatus
{

    // -------------------------------------------------------

    public static boolean IsSleepDisabled()
    {
	// Any nonzero stored value counts as disabled.
	return (Preferences.GetPrefAsInt("sleep_disabled", 0) != 0 );
    }        

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean IsSdAvailable()
    {
        // Below KitKat this method always reports no card.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return false;

        Boolean isSDPresent = false;
        Boolean isRealSd = false;

        try
        {
            int sdkVersion = Build.VERSION.SDK_INT;
            // On KitKat only the primary external storage is checked: it must be mounted and not
            // emulated.
            if (sdkVersion < Build.VERSION_CODES.LOLLIPOP)
            {
                isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                isRealSd = !Environment.isExternalStorageEmulated();
            }
            else
            {
                File[] dirList = GeoFlyerApp.getInstance().getExternalFilesDirs(null);
                for (File file : dirList)
                {
                    // Null entries, which the list can hold for unavailable storage, are skipped;
                    // the first non-emulated mounted directory returns true at once.
                    if (file != null && !Environment.isExternalStorageEmulated(file))
                    {
                        isSDPresent = Environment.getExternalStorageState(file).equals(Environment.MEDIA_MOUNTED);
                        if (isSDPresent)
                            return true;
                    }
                }
            }
        }
        catch (Exception ex)
        {
           Log.e("getExternalStorageState", ex.getMessage());
        }

        // On Lollipop and later isRealSd is never set, so reaching this line there always yields
        // false. After a caught exception, the result depends on the flags set before it.
        if (!isRealSd || !isSDPresent)
            return false;
        return true;
    }

    // -------------------------------------------------------

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long GetFreeSpaceInternalMemory()
    {
	int sdkVersion = Build.VERSION.SDK_INT;
	File path = Environment.getDataDirectory();
	StatFs stat = new StatFs(path.getPath());
	long blockSize;
	long availableBlocks;
	if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2)
	{
	    blockSize = stat.getBlockSize();
	    availableBlocks = stat.getAvailableBlocks();
	}
	else
	{
	    blockSize = stat.getBlockSizeLong();
	    availableBlocks = stat.getAvailableBlocksLong();
	}

	// Multiplied as longs: for example, 1,000,000 available blocks of 4096 bytes give
	// 4,096,000,000 bytes, more than an int can hold.
	return availableBlocks * blockSize;
    }

    // -------------------------------------------------------

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long GetFreeSpaceSD()
    {
	// Stays 0 when no card is mounted or no directory reference is available.
	long freeSize = 0;
	if (IsSdAvailable())
	{
	    int sdkVersion = Build.VERSION.SDK_INT;
	    File fileRef;
	    if (sdkVersion < Build.VERSION_CODES.LOLLIPOP)
		fileRef = Environment.getExternalStorageDirectory();
	    else
		fileRef = GeoFlyerApp.GetSdAppDataDirectoryRef();

	    if (fileRef != null)
	    {
		StatFs stat = new StatFs(fileRef.getPath());
		long blockSize;
		long availableBlocks;
		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
		    blockSize = stat.getBlockSize();
		    availableBlocks = stat.getAvailableBlocks();
		}
		else
		{
		    blockSize = stat.getBlockSizeLong();
		    availableBlocks = stat.getAvailableBlocksLong();
		}

		freeSize = availableBlocks * blockSize;
	    }
	}
	return freeSize;
    }

    // -------------------------------------------------------
   
    static public long getFolderSize( File dir, long inBlockSize )
    {
	long t = System.currentTimeMillis();

	DirStats ds = new DirStats();
	ds.ScanDir( dir, inBlockSize);

	t = System.currentTimeMillis() - t;

	Log.i("getFolderSize", "Scanned " + ds.GetFileCount() + " files in " + t + " ms, file size=" + ds.GetSize() / (1024*1024) + " MB" + ", disk size=" + ds.GetSizeB() / (1024*1024) + " MB");
	// The return value is the sum of file lengths. The block-rounded disk size is only logged, and
	// the MB figures use integer division, so 1.9 MB logs as 1.
	return ds.GetSize();
    }

    // -------------------------------------------------------

    static public long GetBlockSize( String inPath )
    {
	File thePathFile = new File(inPath);
	return getBlockSize(thePathFile);
    }

    // -------------------------------------------------------

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    static private long getBlockSize(File fileRef)
    {
	// Stays 0 if the path can't be queried or the block size query throws.
	long blockSize = 0;
	try
	{
	    StatFs stat = new StatFs(fileRef.getPath());
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		blockSize = stat.getBlockSize();
	    else
		blockSize = stat.getBlockSizeLong();
	}
	catch (Exception ex)
	{
		Log.e("getBlockSize", ex.getMessage());
	}
	return blockSize;
    }

    // -------------------------------------------------------

    static class DirStats
    {
	private long mBlockSize;
	private long mDirCount;
	private long mFileCount;
	private long mSize;
	private long mSizeB;

	// --------------------------------------------------------

	public void ScanDir( File inDir, long inBlockSize )
	{
	    // A block size of 0 asks the filesystem for the real one; if that query fails as well,
	    // mBlockSize stays 0 and the disk size is not counted.
	    mBlockSize = 0;
	    if (inBlockSize == 0)
		mBlockSize = getBlockSize(inDir);
	    else
		mBlockSize = inBlockSize;

	    // All counters are reset, so one DirStats can be reused for several scans.
	    mSizeB = 0;
	    mDirCount = mFileCount = mSize = 0;

	    IntScanDir( inDir );
	}

	// --------------------------------------------------------

	public long GetSize()
	{
	    return mSize;
	}

	// --------------------------------------------------------

	public long GetSizeB()
	{
	    return mSizeB;
	}

	// --------------------------------------------------------

	public long GetFileCount()
	{
	    return mFileCount;
	}

	// --------------------------------------------------------

	public long GetDirCount()
	{
	    return mDirCount;
	}

	// --------------------------------------------------------

	private void IntScanDir( File dir )
	{
	    // The count includes the starting directory itself.
	    mDirCount++;

	    File[] files = dir.listFiles();
	    // unreadable or missing directory
	    if( files == null )
		return;

	    for( File file : files )
	    {
		// Entries that are not regular files are recursed into; for a non-directory, listFiles
		// returns null, so the entry only raises mDirCount.
		if( file.isFile() )
		{
		    long fileSize = file.length();
		    if (mBlockSize > 0)
			mSizeB += ((mBlockSize + fileSize - 1) / mBlockSize) * mBlockSize;
		    mSize += fileSize;

		    mFileCount++;
		}
		else
		    IntScanDir( file );
	    }
	}
    }
	
    // -------------------------------------------------------
}
