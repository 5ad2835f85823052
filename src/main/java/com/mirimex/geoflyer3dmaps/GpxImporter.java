/*
 * Runs GPX imports through a native importer whose handle is created in the constructor and
 * released in finalize. ImportGpx posts the native import onto a private HandlerThread, so the
 * calling thread does not block. The protected On* methods pass results to the listener when one
 * is set. Dismissal also shuts the worker thread down. ResolveUriToLocalFile copies the content
 * behind a URI into a cache file and returns that file's path.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GpxImporter {
	
	interface GpxImporterListener{
		public void onImportGpxFinish(boolean inSuccess);
		public void onResultsUserDismiss();
	}
	
	private Activity mCallerActivity = null;
	
	private HandlerThread mImportThread = null;
	private Handler mImportHandler = null;
	
	private GpxImporterListener mListener = null;
	
	/**
	 * Native importer handle, set once in the constructor and passed to every native call.
	 */
	private long mCppImporter = 0;
	
	public GpxImporter(Activity inCallerActivity) {
		mCallerActivity = inCallerActivity;
		mCppImporter = C_CreateGpxImporter();
		InitImportThread();
	}
	
	public void SetListener(GpxImporterListener inListener) {
		mListener = inListener;
	}
	
	public void ImportGpx(final String theUri) {
		// Import is an expensive operation, use worker thread
		Runnable importRunnable = new Runnable() {
	        @Override
	        public void run() {
			    // The boolean result of the native import is dropped here.
			    C_ImportGpx (mCppImporter, theUri);
	        }};
		if (mImportHandler != null) {
			mImportHandler.post(importRunnable);
		}
	}
	
	/** Protected interface */
	
	protected String ResolveUriToLocalFile(String dataString) {
		// Stays null unless both the read and the write succeed, so any IOException makes the
		// method return null.
		String outFile = null;
		InputStream inputStream = null;
        try {
            inputStream = mCallerActivity.getContentResolver().openInputStream(Uri.parse(dataString));
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with '\n', so CRLF endings are normalized and the last line
                // always gets a trailing newline.
                total.append(line).append('\n');
            }
            String result = total.toString();
            // Save this data locally
            try {
            	File path = mCallerActivity.getCacheDir();
            	// Fixed name, opened with append false, so each call overwrites the previous copy.
            	File tmpFile = new File(path, "route_track_import.gpx");
				FileOutputStream stream = new FileOutputStream(tmpFile, false);
				try {
					// getBytes() encodes with the platform default charset.
					stream.write(result.getBytes());
				} finally {
					stream.close();
				}
				outFile = tmpFile.getAbsolutePath();
            } catch (IOException e) {
                Log.e("saveData", "Could not write file: " + e.getMessage());
            }
            
        } catch (IOException e) {
            Log.e("saveData", "Could not download file data: " + e.getMessage());
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {}
        }
        return outFile;
	}

	protected void OnImportGpxFinish(boolean inSuccess) {
		if (mListener != null) {
			mListener.onImportGpxFinish(inSuccess);
		}
	}

	protected void OnResultsUserDismiss() {
		if (mListener != null) {
			mListener.onResultsUserDismiss();
		}
		// The listener is told first, then the thread is stopped; mImportHandler itself is kept.
		if (mImportHandler != null) {
			StopImportThread();
		}
	}
	
    /** Threading interface */
	
	private void InitImportThread() {
		mImportThread = new HandlerThread("ImportThread", android.os.Process.THREAD_PRIORITY_FOREGROUND) {
			@Override
			public void onLooperPrepared() {
				super.onLooperPrepared();
		        Log.i("GpxImporter", "GpxImporter::InitImportThread registerListeners executed");
			}
		};
		MyUncaughtExceptionHandler.SetAsDefaultHandler(GeoFlyerApp.getInstance(), mImportThread);
		mImportThread.start();
		// getLooper() blocks until the started thread has prepared its looper, so it must follow
		// start().
		mImportHandler = new Handler(mImportThread.getLooper());
		Log.i("GpxImporter", "GpxImporter::InitImportThread executed");
	}
	
	private void StopImportThread() {
		// Quitting is posted, so any imports already queued run before the looper stops.
		mImportHandler.post(new Runnable() {
			public void run() {
				mImportThread.quit();
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {Log.e("StopImportThread", ex.getLocalizedMessage());}
				mImportThread = null;
			}});
	}

	@Override
	protected void finalize() throws Throwable {
		C_DestroyGpxImporter(mCppImporter);
		super.finalize();
	}
	
	/** Native interface */
	
	private native long C_CreateGpxImporter();
	private native void C_DestroyGpxImporter(long inImporter);
	private native boolean C_ImportGpx(long inImporter, String inUri);

}
