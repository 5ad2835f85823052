/*
 * Keeps one shared instance that listens to the accelerometer and magnetometer, smooths each
 * stream with an exponential running average, and on request turns the two averages into a
 * GL-oriented 3x3 rotation matrix or into azimuth, pitch and roll. Sensor callbacks write the
 * averages and the readers consume them, both under the instance lock. It also tracks sensor
 * accuracy and opens a calibration dialog on the UI thread, which the user can silence for an
 * hour. StartUpdates must run before readings reflect the device; until both sensors have
 * reported, the readers return identity or unchanged angles.
 */
package com.mirimex.geoflyer3dmaps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.mirimex.geoflyer3dmaps.utils.CompassCalibrDialog;

import org.traxnet.shadingzen.math.Matrix4;
import org.traxnet.shadingzen.math.Quaternion;

/********************************************************
 * The Compass class:
 *          - allows to acquire compass either as rotation matrix
 *            or as azimuth-pitch-roll angles
 ********************************************************/
public class Compass implements SensorEventListener
{
    private long mCppMgr = 0;

    // singleton
    private static Compass sThis = null;
    private float mMagneticDeclinationcAngle = 0;
    private float mMagneticOffsetAngle = 0;

    // rotation by 90 degrees in the XY plane
    static private final float[] kRotXY = new float[]{
    		0f, 1f, 0f,
    		-1f, 0f, 0f,
    		0f, 0f, 1f
    };
    // this is applied to make the rotation compatible with GL coords
    static private final Quaternion kTransfQ = new Quaternion();
    static private final float[] kTransf = new float[]{
    		0.0f, 0.0f, -1.0f,
    		-1.0f, 0.0f, 0.0f,
    		0.0f, 1.0f, 0.0f
    } ;
    // returned when no rotation can be computed
    static private final float[] kIdentMatrix = new float[]{
    		1.0f, 0.0f, 0.0f,
    		0.0f, 1.0f, 0.0f,
    		0.0f, 0.0f, 1.0f
    } ;    
    
    private SensorManager mSensorManager = null;
    private float[] mRotationMatrix = new float[9];
    private final float[] mOrientationAngles = new float[3];

    /**
     * mGravity and mMagnetic hold the latest raw sample of each sensor; they are allocated on the
     * first event and overwritten in place after that.
     */
    private float[] mGravity = null, mMagnetic = null, mInitialRotationMatrix = null;
    private long mLastAccMagEventTime = 0;
    
    static final private int kAccMagSamplingTimeMicrosec = 50000;	// 20Hz

// define rotation quaternion
    private final Quaternion mMagneticDeclinationQ = new Quaternion();
    private final Quaternion mRotQ = new Quaternion();

    /**
     * Being a synchronized static method, it creates at most one instance even when two threads
     * call it at once; later calls return that instance and ignore inCppMgr.
     */
    public static synchronized Compass GetCompassDevice( long inCppMgr )
    {
        // singletone pattern
        if( sThis == null ) {
            sThis = new Compass( inCppMgr );
            // kTransfQ is static but is filled only here, so it is built once, together with the
            // first instance.
            kTransfQ.fromMatrix( kTransf );

		    Log.i( "Compass", "Compass created" );            
        }
		
        return sThis;
    }

    private Compass( long inCppMgr )
    {
    	mCppMgr = inCppMgr;
        mSensorManager = (SensorManager) GeoFlyerApp.getInstance().getSystemService(Context.SENSOR_SERVICE);
        boolean res = IsCompassAvailable();
        Log.i( "Compass", "Compass available: " + res  );
    }

    private float[] mGravityRunAverage = null;
    private float[] mMagneticRunAverage = null;
    /**
     * These are the weights of a new sample in the running averages. A gravity reading of 10.0
     * against an average of 9.0 gives 0.03*10 + 0.97*9 = 9.03. The magnetic average, weighted
     * 0.02, reacts even more slowly.
     */
    private float mGravityMergeFactor = 0.03f;
    private float mMagneticMergeFactor = 0.02f;
    
    private int mLastAccuracy = -1;

    private boolean mShowingCalibration = false;
    /**
     * Wall-clock time of the last forced dismissal of the calibration dialog; 0 means no
     * suppression is active.
     */
    private long mNeglectUncalibrationTime = 0;
    
    private CompassCalibrDialog mCalibrDlog = null;
    
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
		Log.i( "Compass", "onAccuracyChanged: " + accuracy  );

		mLastAccuracy = accuracy;
		if( mCalibrDlog != null )
			// calibration dialog window was already shown, upd
			mCalibrDlog.OnAccuracyChanged( accuracy );
		else
			if( accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM ) {
				
				// Only accuracy below MEDIUM reaches here. After a forced dismissal at time T, an
				// event at T+30 min returns without showing anything, while one at T+61 min shows
				// the dialog again.
				if( (mNeglectUncalibrationTime > 0)  &&
					!(System.currentTimeMillis() - mNeglectUncalibrationTime > 60*60*1000 )
					)
					return;	// we need to ignore to not display the message again for one hour
				
				ShowCalibrationDialog( accuracy );
			}
    }

    public int GetAccuracy()
    {
    	return mLastAccuracy;
    }
    
    /**
     * Static so it can be asked before the singleton exists; it borrows the instance's
     * SensorManager when there is one and otherwise fetches the service, returning true only when
     * both sensors exist.
     */
    static public boolean IsCompassAvailable()
    {
        SensorManager smgr = null;
        if( sThis != null )
            smgr = sThis.mSensorManager;

        if( smgr == null )
            smgr = (SensorManager) GeoFlyerApp.getInstance().getSystemService( Context.SENSOR_SERVICE );

        // check accelerometer
        if( smgr.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ) == null )
            return false;

        // check magnetometer
        if( smgr.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD ) == null )
            return false;

        return true;
    }

    public void StartUpdates()
    {
        if( IsCompassAvailable() ) {
            boolean res1 = mSensorManager.registerListener( this, mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), kAccMagSamplingTimeMicrosec );
            boolean res2 = mSensorManager.registerListener( this, mSensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD ), kAccMagSamplingTimeMicrosec );
            Log.i( "StartUpdates", "gravity: " + res1 + "; magnetic: " + res2 );
        }        
    }

    public void StopUpdates()
    {
        // Unregisters this listener from every sensor at once; the running averages keep their
        // values, so samples after a restart blend into the old averages.
        mSensorManager.unregisterListener( this );
    }

    protected void ShowCalibrationDialog( final int inAccuracyLevel )
    {
        final Compass compass = this;
        GeoFlyerApp.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	// mCalibrDlog is assigned only on the UI thread, so several low-accuracy events
            	// can post runnables before the first runs; this check lets only the first create
            	// a dialog.
            	if( mCalibrDlog == null ) {
            		mCalibrDlog = new CompassCalibrDialog( GeoFlyerApp.getInstance().getCurrentActivity(), compass );
            		mCalibrDlog.show();
            		mCalibrDlog.OnAccuracyChanged( inAccuracyLevel );
            	}
            }
        });
    }
    
    public void OnCalibrDialogDismiss( boolean inForceDismiss )
    {
    	// A forced dismissal starts the one-hour silence checked in onAccuracyChanged; a normal
    	// dismissal clears it so the next low reading shows the dialog again.
    	if( inForceDismiss )
    		mNeglectUncalibrationTime = System.currentTimeMillis();
    	else
    		mNeglectUncalibrationTime = 0;
    	
        // Until this posted runnable runs, mCalibrDlog is still set and accuracy changes keep
        // going to the old dialog.
        GeoFlyerApp.getInstance().getHandler().post(new Runnable() {
		    @Override
		    public void run() {
		    	if( mCalibrDlog != null ) {
		    		mCalibrDlog.dismiss();
		    		mCalibrDlog = null;
		    	}
		    }
    	});
    }
    
    public void onSensorChanged(SensorEvent event)
    {
        // Locking the instance keeps GetRotationMatrix and GetOrientationAngles from reading an
        // average while it is half updated.
        synchronized (this)
        {
            switch( event.sensor.getType() )
            {
                case Sensor.TYPE_ACCELEROMETER:
                    if( mGravity == null )
                    	mGravity = new float[3];

                    System.arraycopy( event.values, 0, mGravity, 0, 3 );
                    // The first sample seeds the average directly, so the average does not start
                    // by blending toward zero.
                    if( mGravityRunAverage == null )
                    	mGravityRunAverage = mGravity.clone();
                    else {
	                    // upd the running average
	                    for( int i1 = 0; i1 < 3; i1++ ) {
	                        mGravityRunAverage[i1] = (mGravity[i1] * mGravityMergeFactor) + (mGravityRunAverage[i1] * (1.0f-mGravityMergeFactor));
	                    }
                    }
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    if( mMagnetic == null )
                    	mMagnetic = new float[3];

                    System.arraycopy( event.values, 0, mMagnetic, 0, 3 );
                    if( mMagneticRunAverage == null )
                    	mMagneticRunAverage = mMagnetic.clone();
                    else {
	                    // upd the running average
	                    for( int i1 = 0; i1 < 3; i1++ ) {
	                        mMagneticRunAverage[i1] = (mMagnetic[i1] * mMagneticMergeFactor) + (mMagneticRunAverage[i1] * (1.0f - mMagneticMergeFactor));
	                    }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public float[] GetRotationMatrix() {
        synchronized (this) {
            // With either average missing, or when SensorManager cannot derive a rotation, the
            // shared static identity array is returned, so callers must not modify it.
            if( mGravityRunAverage == null || mMagneticRunAverage == null )
                return kIdentMatrix;
            if( !SensorManager.getRotationMatrix( mRotationMatrix, null, mGravityRunAverage, mMagneticRunAverage ) )
                return kIdentMatrix;
        }
        
        // The sensor matrix is combined with the 90-degree XY rotation and then converted to a
        // quaternion for the remaining steps.
        mRotationMatrix = Gyroscope.matrixMultiplication( kRotXY, mRotationMatrix );		
    	mRotQ.fromMatrix( mRotationMatrix );
        // Negating x, y and z gives the conjugate, which for a unit quaternion is the inverse
        // rotation; kTransfQ is applied to that inverse.
        mRotQ.set( -mRotQ.x, -mRotQ.y, -mRotQ.z, mRotQ.w );	// that makes the rotation matrix compatible with GL coords
        mRotQ.mulInplace( kTransfQ );
        Matrix4 rot = mRotQ.toMatrix( );
        
        return rot.getAsArray3x3();
    }

    /**
     * Angles come from getOrientation in radians as azimuth, pitch, roll. The returned array is
     * shared and is overwritten by the next call; it stays as it was until both sensors have
     * reported at least once.
     */
    public float[] GetOrientationAngles( boolean inIncludeDeclination )
    {
        synchronized( this )
        {
            if( mGravityRunAverage == null || mMagneticRunAverage == null )
                return mOrientationAngles;
            SensorManager.getRotationMatrix(mRotationMatrix, null, mGravityRunAverage, mMagneticRunAverage);
            SensorManager.getOrientation(mRotationMatrix, mOrientationAngles);
            
            // Declination is treated as degrees and added to the azimuth only. The sum is not
            // wrapped, so 3.1 rad plus 10 degrees (0.17 rad) gives about 3.27, which is past pi.
            if( inIncludeDeclination )
               	mOrientationAngles[0] += Math.toRadians( LocationDevice.GetMagneticDeclination() );
        }

        return mOrientationAngles;
    }

    public void SetMagneticOffsetAngle( float inOffsetAngleDeg )
    {
    	// Locks on the singleton, which is this same object once GetCompassDevice has created it.
    	synchronized( Compass.sThis ) {
    		mMagneticOffsetAngle = inOffsetAngleDeg;
    	}
    }
};
