/*
 * Plays two sound effects through one SoundPool held by an eagerly created singleton. The
 * constructor builds the pool with the builder API on Lollipop and later, and with the older
 * constructor otherwise. Init must then load both files; the sound ids stay 0 until then, and
 * every play path refuses a 0 id. The click plays once, while the warning loops until
 * StopWarningSound stops the stream whose id StartWarningSound stored.
 */
package com.mirimex.geoflyer3dmaps.media;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.mirimex.geoflyer3dmaps.ResourceMgr;

public class SoundMgr
{
	/**
	 * Created when the class loads, so the pool exists before any caller reaches getInstance.
	 */
	private static SoundMgr smInstance = new SoundMgr();

	private SoundPool mSoundPool;
	private int mCameraClickSndId = 0;
	private int mAutotoolWarningSndId = 0;
	private int mAutotoolWarningPlayId = 0;

	public static SoundMgr getInstance()
	{
		return smInstance;
	}
	
	private SoundMgr()
	{
		try
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				CreateNewSoundPool();
			else
				CreateOldSoundPool();
		}
		catch(Exception e)
		{
			Log.e("SoundPool", e.getMessage());
		}
	}
	
	public void Init()
	{
		InitSoundEffects();
	}

	public static boolean CameraClickSound()
	{
		return getInstance().PlaySound(getInstance().mCameraClickSndId);
	}
	
	public static boolean StartWarningSound()
	{
		boolean outOk = true;
		SoundMgr theSndMgr = getInstance();

		if(theSndMgr != null && theSndMgr.mSoundPool != null && theSndMgr.mAutotoolWarningSndId != 0)
		{
			// A loop count of -1 repeats the sound until it is stopped; the returned stream id is
			// kept so StopWarningSound can stop this exact stream.
			theSndMgr.mAutotoolWarningPlayId = theSndMgr.mSoundPool.play(theSndMgr.mAutotoolWarningSndId, 1.0f, 1.0f, 1, -1, 1.0f);
		}
		else
		{
			theSndMgr.mAutotoolWarningPlayId = 0;
			outOk = false;
		}

		return outOk;
	}

	public static boolean StopWarningSound()
	{
		boolean outOk = false;
		SoundMgr theSndMgr = getInstance();

		// Returns true whenever the pool and warning sound exist, even if no warning stream was
		// playing.
		if(theSndMgr != null && theSndMgr.mSoundPool != null && theSndMgr.mAutotoolWarningSndId != 0)
		{
			if(theSndMgr.mAutotoolWarningPlayId != 0)
			{
				theSndMgr.mSoundPool.stop(theSndMgr.mAutotoolWarningPlayId);
				theSndMgr.mAutotoolWarningPlayId = 0;
			}

			outOk = true;
		}

		return outOk;
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void CreateNewSoundPool()
	{
		AudioAttributes theAtts = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
		// As many streams as the old pool, so a click does not stop a looping warning.
		mSoundPool = new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(theAtts).build();
	}
	
	protected void CreateOldSoundPool()
	{
		mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	}
	
	private void InitSoundEffects()
	{
		if(mSoundPool != null)
		{
			try
			{
				String theFileName = ResourceMgr.GetResourcePath("sounds/effects/camera_click.mp3");
				mCameraClickSndId = mSoundPool.load(theFileName, 1);
			}
			catch(Throwable e)
			{
			}

			try
			{
				String theFileName = ResourceMgr.GetResourcePath("sounds/effects/autotool_warning.mp3");
				// Cleared before loading, so a stream id left from an earlier load is never passed
				// to stop.
				mAutotoolWarningPlayId = 0;
				mAutotoolWarningSndId = mSoundPool.load(theFileName, 1);
			}
			catch(Throwable e)
			{
			}
		}
	}

	protected boolean PlaySound(int inSndId)
	{
		boolean outOk = true;

		// A loop count of 0 plays the sound once, at full volume on both channels and normal rate.
		if(mSoundPool != null && mCameraClickSndId != 0)
			mSoundPool.play(inSndId, 1.0f, 1.0f, 1, 0, 1.0f);
		else
			outOk = false;

		return outOk;
	}
}
