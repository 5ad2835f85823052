/*
 * Hosts a native 3D map controller inside an Android activity and relays lifecycle, touch, layout,
 * display and menu events to it. The native side is held as a long handle created in onCreate and
 * destroyed in onDestroy. Zero means there is no controller, and most native calls check for it
 * first. Most calls into native code are queued onto the 3D view's thread with queueEvent, while
 * UI work requested from that side comes back through runOnUiThread or a Handler. A lazily built
 * static notifier fires start and finish events, and a static field exposes the live instance to
 * other code.
 */
package com.mirimex.geoflyer3dmaps;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mirimex.geoflyer3dmaps.camera.CameraViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.concurrent.Semaphore;

public class View3DController extends Activity implements DrawerLayout.DrawerListener, View.OnLayoutChangeListener,
        DisplayManager.DisplayListener {

    protected static String TAG = "View3DController";
    protected static final boolean DEBUG = true;

    /**
     * Set on the 3D thread when the first frame size arrives. After that, later size changes call
     * native code directly instead of posting.
     */
    protected boolean mInitialized = false;

    /**
     * Handle of the native controller returned by C_CreateGeoFlyerViewController. It is zero
     * before creation and after ReleaseResources, and queued runnables recheck it so that work
     * queued before destruction makes no native call.
     */
    protected long mCppViewController = 0;
    protected long mNoControllerBreakpoint = 0;

    protected GeoFlyer3dSurface m3dView = null;
    protected ViewGroup m3dLayout;
    /**
     * Ratio between layout pixels and surface pixels, taken from ComputeScaleFactor. A value of 1
     * means the surface follows the layout size.
     */
    protected double m3dViewScaleFactor = 1;

    /**
     * True between appHasGoneInBackground and appDidBecomeActive. While it is set, CloseWebView
     * and CloseAllViews defer their work into mAppReactivateActions.
     */
    protected boolean mIsInBackground = false;
    /**
     * Created in onCreate on the main thread, so its posts run there.
     */
    protected Handler mHandler;

    protected GestureDetector mGestureDetector = null;

    protected DrawerLayout mDrawerLayout;
    protected ListView mDrawerList;
    /**
     * Set once by StartExitProcedure. It tells onDestroy that the native release has already run
     * on the 3D thread.
     */
    protected boolean mExiting = false;

    protected GeoFlyerApp.ListenerObject mAppInBackgroundListener = null;
    protected GeoFlyerApp.ListenerObject mAppInForegroundListener = null;

    public boolean mSkipOnCreate;

    /**
     * The live instance, set in onCreate and cleared in onDestroy. ExecuteNativeCommand and
     * CloseAllViews reach the controller through it.
     */
    public static View3DController sView3DController = null;

    /**
     * The thread on which the first queued frame-size runnable ran, recorded in
     * On3dFrameRectChanged and cleared in onDestroy.
     */
    public static Thread s3dThread = null;

    /**
     * Runnables held while the app is in the background. appDidBecomeActive runs them once and
     * then drops the list.
     */
    protected ArrayList<Runnable> mAppReactivateActions;
    /**
     * Runnables run once at the next onResume and then dropped.
     */
    protected ArrayList<Runnable> mResumeActions;

    /**
     * Shared by all instances and created lazily, so it outlives any single activity.
     */
    protected static EventNotifier sView3DNotifier = null;
    /**
     * Request code that links the chooser opened by OnExportPois to its result in
     * onActivityResult.
     */
    private static final int EXPORT_CODE = 1;

    /**
     * Keys of the two observables in the notifier. notify3DStart and notify3DFinish look them up
     * by these strings.
     */
    public static final String k3DViewStart = "3DViewStart";
    public static final String k3DViewFinish = "3DViewFinish";

    /**
     * Builds the notifier with one observable per key and stores it in the static field. Callers
     * go through GetView3DNotifierPrivate, so this runs only while the field is null.
     */
    private static EventNotifier CreateEventNotifier() {
        // here there is the code for creating new events notifier
        sView3DNotifier = new EventNotifier();
        sView3DNotifier.AddObservable(k3DViewStart, new MyObservable());
        sView3DNotifier.AddObservable(k3DViewFinish, new MyObservable());
        Log.i("View3DNotifier", "View3DNotifier created");
        return sView3DNotifier;
    }

    /**
     * Returns the shared notifier, building it on the first call.
     */
    private static EventNotifier GetView3DNotifierPrivate() {
        // for normal usage of this function
        if (sView3DNotifier == null) {
            CreateEventNotifier();
        }
        return sView3DNotifier;
    }

    // the public function for getting the manager for the observables
    public static ObserverHandlerInterface GetView3DNotifier() {
        // for normal usage of this function
        return GetView3DNotifierPrivate();
    }

    /**
     * Calls Activity.onCreate directly and skips this class's onCreate body, for callers that need
     * only the base setup.
     */
    protected void CallSuperOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored activity whose application did not report a correct launch keeps only the
        // base setup. No native controller, view or listener is created.
        if (savedInstanceState != null && !GeoFlyerApp.getInstance().mLauchedCorrectly)
            return;

        Log.d(TAG, "onCreate() tid=" + Thread.currentThread().getId());

        {
            // Published before the native controller exists, so static callers check the handle as
            // well as the instance.
            sView3DController = this;
            // Observers of the start key are notified first, before any view or native setup.
            notify3DStart();
            // Computed before the layout and view exist, because onLayoutChange reads it to size
            // the surface.
            m3dViewScaleFactor = ComputeScaleFactor();
            setContentView(R.layout.activity_view3d);
            // The handle must exist before the 3D view is created and before any event is queued
            // to it.
            mCppViewController = C_CreateGeoFlyerViewController();

            mHandler = new Handler();

            // Create an instance of GLSurfaceView
            m3dView = new GeoFlyer3dSurface(getApplication(), this);
            m3dLayout = (ViewGroup) findViewById(R.id.content3d_frame);

            // Without the frame container the view is never attached, and no layout change will
            // size it.
            if (m3dLayout != null) {
                // The four parent-aligned rules make the view fill the container, whatever the
                // wrap sizes say.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                // Index 0 places the 3D view beneath any other children of the frame.
                m3dLayout.addView(m3dView, 0, layoutParams);

                // Each layout change of the container resizes the surface and sends the scale
                // factor again.
                m3dLayout.addOnLayoutChangeListener(this);
            }

            mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // The detector's event is recycled after dispatch, so a copy is made for the
                    // runnable that runs later on the 3D thread.
                    final MotionEvent theEvent = MotionEvent.obtain(e);
                    m3dView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            if (mCppViewController != 0)
                                C_OnDoubleTap(mCppViewController, theEvent);
                            else
                                mNoControllerBreakpoint = 0;
                        }
                    });
                    // Returning true makes the detector report the event as handled, so
                    // onTouchEvent does not also queue it as a plain touch.
                    return true;
                }
            });

            mDrawerLayout = (DrawerLayout) findViewById(R.id.gf3dview_layout);
            mDrawerList = (ListView) findViewById(R.id.gf_menu);
            // Drawer open and close events reach onDrawerOpened and onDrawerClosed, which forward
            // menu commands to native code.
            mDrawerLayout.setDrawerListener(this);

            // check for the orientation
            SetupScreenOrientation();

            // check to register the event listener for display change (for multidisplay change notice)
            DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            displayManager.registerDisplayListener(this, null); // <-- set the runnable thread (null == main thread)
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart() tid=" + Thread.currentThread().getId());

        // When the device setting disables sleep, the screen stays on for as long as the activity
        // is started. onStop clears the flag again.
        boolean disabledSleep = DeviceStatus.IsSleepDisabled();
        if (disabledSleep == true) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (mInitialized) {
        }

        return;
    }

    // function for notify the event 3DViewStart
    protected void notify3DStart() {
        // set the event (set the bool 'event' to 'true')
        MyObservable ps = (MyObservable)GetView3DNotifierPrivate().GetObservable(k3DViewStart);
        // setChanged must come before notifyObservers, or Observable treats the state as unchanged
        // and notifies nobody. MyObservable makes setChanged callable from here.
        ps.setChanged();
        // notify that the event is changed 'state'
        ps.notifyObservers();
    }

    // function for notify the event 3DViewFinish
    private void notify3DFinish() {
        // set the event (set the bool 'event' to 'true')
        MyObservable ps = (MyObservable)GetView3DNotifierPrivate().GetObservable(k3DViewFinish);
        // Same order as in notify3DStart. This event is fired from onDestroy.
        ps.setChanged();
        // notify that the event is changed 'state'
        ps.notifyObservers();
    }

    /**
     * Moves menu installation and the registration of the background and foreground listeners onto
     * the UI thread, since InstallMenu touches the drawer's ListView.
     */
    protected void OnReadyForTimeEvolution() {
        final View3DController wContr = this;

        class MyRunnable implements Runnable {
            MyRunnable(Activity a) {
                mActivity = a;
            }

            @Override
            public void run() {
                InstallMenu(mActivity);
                // The last argument matches the name of a public method of this class. The
                // returned handles are removed in onDestroy.
                mAppInBackgroundListener = GeoFlyerApp.getInstance().AddListener(wContr, "AppHasGoneInBackground", "appHasGoneInBackground");
                mAppInForegroundListener = GeoFlyerApp.getInstance().AddListener(wContr, "AppDidBecomeActive", "appDidBecomeActive");
            }

            Activity mActivity;
        }

        runOnUiThread(new MyRunnable(wContr));
    }

    /**
     * Rebuilds the drawer from the native menu on the UI thread, without registering the listeners
     * again.
     */
    public void RefreshMainMenu() {
        final View3DController wContr = this;
        class MyRunnable implements Runnable {
            MyRunnable(Activity a) {
                mActivity = a;
            }

            @Override
            public void run() {
                InstallMenu(mActivity);
            }

            Activity mActivity;
        }

        runOnUiThread(new MyRunnable(wContr));
    }

    /**
     * Must run on the UI thread. It reads the item count from native code, then the label, icon
     * path and command for each index, and replaces the adapter. With a count of zero the drawer
     * gets an empty list.
     */
    protected void InstallMenu(Activity activity) {

        ArrayList<DrawerListAdapter.NavItem> navArray = new ArrayList<DrawerListAdapter.NavItem>();
        int i, iMenuItemCount = C_GetMenuItemCount(mCppViewController);
        for (i = 0; i < iMenuItemCount; i++) {
            String theLabel = C_GetMenuItemLabel(mCppViewController, i);
            String theIconPath = C_GetMenuItemIconPath(mCppViewController, i);
            String theCommand = C_GetMenuItemCommand(mCppViewController, i);
            navArray.add(new DrawerListAdapter.NavItem(theLabel, theIconPath, theCommand));
        }

        DrawerListAdapter adapter = new DrawerListAdapter(activity, navArray);
        mDrawerList.setAdapter(adapter);
        // The position passed on is the row index, which matches the native index used when the
        // list was built.
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItemFromDrawer(position);
            }
        });
    }

    // The click listener for ListView in the navigation drawer
    protected void selectItemFromDrawer(int menuPos) {
        // Uses the same lock as IsMenuOpen, ShowMenu and HideMenu, so a drawer state read from
        // another thread is not mixed with a change in progress.
        synchronized (mDrawerLayout) {
            mDrawerLayout.closeDrawer(mDrawerList);

            final DrawerListAdapter theAdapter = (DrawerListAdapter) mDrawerList.getAdapter();
            final String cmdId = theAdapter.getCommand(menuPos);
            // An empty command only closes the drawer.
            if (cmdId.length() > 0) {
                // cmdId is captured as final so the command can run later on the 3D thread, where
                // the handle is checked again.
                m3dView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (mCppViewController != 0) {
                            C_ExecuteCommand(mCppViewController, cmdId);
                        }
                    }
                });
            }
        }
    }

    /**
     * Can be called from any thread. The lock pairs it with the drawer changes.
     */
    public boolean IsMenuOpen() {
        boolean theIsOpen;
        synchronized (mDrawerLayout) {
            theIsOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        }
        return theIsOpen;
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume() tid=" + Thread.currentThread().getId());

        super.onResume();
        // The view resumes before the native resume is queued.
        m3dView.onResume();

        m3dView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCppViewController != 0)
                    C_OnResume(mCppViewController);
            }
        });

        // run blocks
        if (mResumeActions != null) {
            // Deferred actions run on the UI thread once the native resume has been queued, not
            // once it has completed.
            for (Runnable r : mResumeActions) {
                r.run();
            }
            // Dropping the list makes each action run only once, and addResumeAction starts a new
            // list.
            mResumeActions = null;
        }
    }

    /**
     * Queues an action for the next onResume. Repeated adds keep their order.
     */
    public void addResumeAction(Runnable inAction) {
        if (mResumeActions == null) {
            mResumeActions = new ArrayList<Runnable>();
        }
        mResumeActions.add(inAction);
    }

    protected native void C_OnResume(long cppViewController);

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause() tid=" + Thread.currentThread().getId());

        // The native pause is queued before the activity and the 3D view are paused.
        m3dView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCppViewController != 0) {
                    C_OnPause(mCppViewController);
                } else
                    mNoControllerBreakpoint = 0;
            }
        });

        super.onPause();
        m3dView.onPause();
    }

    protected native void C_OnPause(long cppViewController);

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop() tid=" + Thread.currentThread().getId());

        // Queued before the base onStop. The keep-on flag set in onStart is removed afterwards.
        m3dView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCppViewController != 0)
                    C_OnStop(mCppViewController);
                else
                    mNoControllerBreakpoint = 0;
            }
        });

        super.onStop();

        boolean disabledSleep = DeviceStatus.IsSleepDisabled();
        if (disabledSleep == true) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    protected native void C_OnStop(long cppViewController);

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy() tid=" + Thread.currentThread().getId());

        // m3dView is null only when onCreate returned early, in which case there is nothing to
        // undo.
        if (m3dView != null) {
            GeoFlyerApp.getInstance().RemoveListener(mAppInBackgroundListener);
            GeoFlyerApp.getInstance().RemoveListener(mAppInForegroundListener);
            ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(this);

            if (mExiting == false) {
                // Since we are not exiting, we are terminating from a system call
                // and the m3dView is active, so we need to destroy the c++ side of things...

                final Semaphore theSem = new Semaphore(0);
                Runnable glThreadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mCppViewController != 0)
                            C_ReleaseGeoFlyer(mCppViewController);
                        else
                            mNoControllerBreakpoint = 0;
                        theSem.release();
                    }
                };
                m3dView.queueEvent(glThreadRunnable);

                try {
                    // An interruption ends the wait early, and destruction continues.
                    theSem.acquire();
                } catch (InterruptedException e) {
                }
            }

            // We need to call destroy controller in onDestroy
            ReleaseResources();

            // Observers hear of the finish only after the controller is gone.
            notify3DFinish();

            // Clearing the statics stops ExecuteNativeCommand and CloseAllViews from reaching this
            // instance.
            sView3DController = null;
            s3dThread = null;
        }

        super.onDestroy();

        return;
    }

    @Override
    protected void finalize() throws Throwable {
        Log.i(TAG, "finalize() tid=" + Thread.currentThread().getId());
        ReleaseResources();
        super.finalize();
    }

    public void appHasGoneInBackground() {
        // The flag is set at once on the calling thread, so CloseWebView starts deferring before
        // the native notice runs.
        mIsInBackground = true;
        m3dView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCppViewController != 0)
                    C_AppHasGoneInBackground(mCppViewController);
            }
        });
    }

    protected native void C_AppHasGoneInBackground(long cppViewController);

    public void appDidBecomeActive() {
        mIsInBackground = false;
        m3dView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCppViewController != 0)
                    C_AppDidBecomeActive(mCppViewController);
            }
        });

        // run blocks
        if (mAppReactivateActions != null) {
            // Deferred close actions run here, on the thread that reports the app active, and then
            // the list is discarded.
            for (Runnable r : mAppReactivateActions) {
                r.run();
            }
            mAppReactivateActions = null;
        }
    }

    protected native void C_AppDidBecomeActive(long cppViewController);

    /**
     * Adds to the list run by appDidBecomeActive, creating the list on first use.
     */
    private void addAppReactivateBlock (Runnable inAction) {
        if (mAppReactivateActions == null) {
            mAppReactivateActions = new ArrayList<Runnable>();
        }
        mAppReactivateActions.add(inAction);
    }

    /**
     * The base class is not called, so Back does not finish the activity here; the press only goes
     * to native code.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed() tid=" + Thread.currentThread().getId());
        m3dView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCppViewController != 0)
                    C_OnBackPressed(mCppViewController);
            }
        });
    }

    protected native void C_OnBackPressed(long cppViewController);

    /**
     * Destroys the native controller on the calling thread and zeroes the handle. Later queued
     * runnables then skip their native calls, and a second call does nothing.
     */
    private void ReleaseResources() {
        Log.i(TAG, "ReleaseResources() tid=" + Thread.currentThread().getId());

        if (mCppViewController != 0) {
            C_DestroyGeoFlyerViewController(mCppViewController);
            mCppViewController = 0;
        }
    }

    protected native long C_CreateGeoFlyerViewController();

    protected native void C_DestroyGeoFlyerViewController(long cppViewController);

    /**
     * The first size posts to the app handler with no delay, then queues to the 3D thread, where
     * C_OnStart runs once before the size is passed on. Later sizes, once mInitialized is set,
     * call native code directly on the calling thread. Sizes that arrive before the first runnable
     * runs each post their own, and the inner mInitialized check limits C_OnStart to one call.
     */
    public void On3dFrameRectChanged(final int w, final int h) {
        if (mCppViewController != 0) {
            if (mInitialized == false) {
                Handler theHandler = GeoFlyerApp.getInstance().getHandler();
                theHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m3dView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                // A controller destroyed since the post gets no native call.
                                if (mCppViewController == 0)
                                    return;
                                if (mInitialized == false) {
                                    mInitialized = true;

                                    // first call after the on create event
                                    s3dThread = Thread.currentThread();

                                    // Runs before C_On3dFrameRectChanged, so the native side has
                                    // started before it receives a size.
                                    C_OnStart(mCppViewController);
                                }
                                C_On3dFrameRectChanged(mCppViewController, w, h);
                            }
                        });
                    }
                }, 0);
            } else
                C_On3dFrameRectChanged(mCppViewController, w, h);
        } else
            mNoControllerBreakpoint = 0;
    }

    protected native String C_OnStart(long cppViewController);

    public void onLoadGeoFlyer() {
    }

    private native String C_LoadGeoFlyer(long cppViewController);

    /**
     * Finishes the activity without the native release that StartExitProcedure queues. onDestroy
     * therefore sees mExiting as false and does the release itself, blocking until it completes.
     */
    public void OnStartMapExit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    public native void C_On3dFrameRectChanged(long cppViewController, int w, int h);

    /**
     * Returns false when there is no controller, and otherwise returns the native result.
     */
    public boolean onUpdate() {
        if (mCppViewController != 0) {
            return C_Update(mCppViewController);
        } else {
            return false;
        }
    }

    protected native boolean C_Update(long cppViewController);

    /**
     * Calls native code directly on the calling thread, unlike the queued lifecycle calls.
     */
    public void onDrawFrame() {
        if (mCppViewController != 0) {
            C_DrawFrame(mCppViewController);
        } else
            mNoControllerBreakpoint = 0;
    }

    protected native void C_DrawFrame(long cppViewController);

    public void OnGlContextChanged() {
        if (mCppViewController != 0) {
            C_OnGlContextChanged(mCppViewController);
        } else
            mNoControllerBreakpoint = 0;
    }

    public native void C_OnGlContextChanged(long cppViewController);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not report as handled go to native code as a copied event
        // queued on the 3D thread. Here only the double tap counts as handled.
        if (mGestureDetector == null || mGestureDetector.onTouchEvent(event) == false) {
            // This event must be recycled, we will pass in a copy...
            final MotionEvent theEvent = MotionEvent.obtain(event);
            m3dView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (mCppViewController != 0)
                        C_OnTouch(mCppViewController, theEvent);
                    else
                        mNoControllerBreakpoint = 0;
                }
            });
        }
        // Always reports the event as consumed.
        return true;
    }

    public native void C_OnTouch(long cppViewController, MotionEvent event);

    public native void C_OnDoubleTap(long cppViewController, MotionEvent event);

    /**
     * Removes the start placeholder group from its parent and shows the 3D view. Once the group is
     * gone, later calls only set the visibility.
     */
    public void Show3dView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set content 3d visible

                ViewGroup theGroup = (ViewGroup) findViewById(R.id.start3d_layout);
                if (theGroup != null) {
                    ViewGroup theLayout = ((ViewGroup) theGroup.getParent());
                    if (theLayout != null)
                        theLayout.removeView(theGroup);
                }

                m3dView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reads the rotation on the calling thread and queues it to native code. It shares this
     * instance's lock with GetCurrentOrientation.
     */
    protected synchronized void SetupScreenOrientation() {
        WindowManager theWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display theDisplay = theWindowManager.getDefaultDisplay();
        // One of the Surface rotation constants, captured as final before queuing.
        final int rot = theDisplay.getRotation();

        m3dView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCppViewController != 0) {
                    C_SetScreenOrientation(mCppViewController, rot);
                }
            }
        });
    }

    /**
     * Reads the default display's rotation on demand, under the same lock as
     * SetupScreenOrientation.
     */
    public synchronized int GetCurrentOrientation() {
        WindowManager theWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display theDisplay = theWindowManager.getDefaultDisplay();
        return theDisplay.getRotation();
    }

    public native void C_SetScreenOrientation(long cppViewController, int theRot);

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                               int oldBottom) {
        // Ignored until onCreate has made the view.
        if (m3dView != null) {
            // At a factor of 1 the surface follows the layout; otherwise it renders smaller and is
            // scaled up. For a 1080x1920 layout and a factor of 1.5, the fixed size is 720x1280.
            if (m3dViewScaleFactor == 1)
                m3dView.getHolder().setSizeFromLayout();
            else {
                int w = (int) Math.round(((double) (right - left)) / m3dViewScaleFactor);
                int h = (int) Math.round(((double) (bottom - top)) / m3dViewScaleFactor);
                m3dView.getHolder().setFixedSize(w, h);
            }

            // The factor is read when the runnable runs, so native code gets the value current at
            // that time.
            m3dView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (mCppViewController != 0) {
                        C_SetContentScaleFactor(mCppViewController, m3dViewScaleFactor);
                    }
                }
            });
        }
    }

    public native void C_SetContentScaleFactor(long cppViewController, double contentScaleFactor);

    public void LockScreenOrientation(final boolean inLock) {
        // The orientation is read before posting, so the lock uses the value from the time of the
        // call.
        final int currentOrientation = GeoFlyerApp.GetScreenOrientation();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inLock) {
                    // Each of the four fixed orientations locks to itself. Any other value leaves
                    // the requested orientation unchanged.
                    switch (currentOrientation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;

                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;

                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            break;

                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            break;

                        default:
                            break;
                    }
                } else {
                    // Unlocking hands control back to the sensor and sends the current rotation to
                    // native code again, since it may have changed while locked.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    SetupScreenOrientation();
                }
            }
        });
    }

    /**
     * Picks a factor from the density in steps of 150 dpi, from 1.0 at 150 or below up to 3.0
     * above 750. It then adjusts for display width: 800 or less forces 1.0, up to 1200 subtracts
     * 0.2, above 1500 adds 0.2, and widths in between keep it. For example, 640 dpi gives 2.3, and
     * a width of 1600 raises that to 2.5.
     */
    protected double ComputeScaleFactor() {
        int dpi = GeoFlyerApp.GetDpiDensity();
        double scaleFactor = 3.0;
        if (dpi <= 150)
            scaleFactor = 1.0;
        else if (dpi <= 300)
            scaleFactor = 1.4;
        else if (dpi <= 450)
            scaleFactor = 1.7;
        else if (dpi <= 600)
            scaleFactor = 2.0;
        else if (dpi <= 750)
            scaleFactor = 2.3;

        Point theSize = GeoFlyerApp.GetDisplaySize(false);
        if (theSize.x <= 800)
            scaleFactor = 1.0;
        else if (theSize.x <= 1200)
            scaleFactor = Math.max(1.0, scaleFactor - 0.2);
        else if (theSize.x > 1500)
            scaleFactor = Math.max(1.0, scaleFactor + 0.2);

        // Width divided by the factor must be at least 650, or the factor becomes width / 650.
        // Continuing the example, 1600 / 2.5 = 640, so the result is 1600 / 650 ≈ 2.46. With 420
        // dpi and width 1080, 1.7 drops to 1.5, and 1080 / 1.5 = 720 keeps it. Widths of 800 or
        // less are already at 1.0, so this step never drops the factor below 1.0.
        if (scaleFactor > 1.0 && theSize.x / scaleFactor < 650) // Avoid 3D images too small
            scaleFactor = theSize.x / 650.0;

        return scaleFactor;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Opens the drawer in both cases. The flag decides whether it is locked open or left free for
     * the user to close.
     */
    public void ShowMenu(final boolean inLockMenu) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mDrawerLayout) {
                    if (inLockMenu) {
                        mDrawerLayout.openDrawer(mDrawerList);
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                    } else {
                        mDrawerLayout.openDrawer(mDrawerList);
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                }
            }
        });
    }

    /**
     * Closes the drawer in both cases. The flag decides whether it is locked closed or left free
     * for the user to open.
     */
    public void HideMenu(final boolean inLockMenu) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mDrawerLayout) {
                    if (inLockMenu) {
                        mDrawerLayout.closeDrawer(mDrawerList);
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        mDrawerLayout.closeDrawer(mDrawerList);
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                }
            }
        });
    }

    /**
     * Drawer state changes, whether from the user or from ShowMenu and HideMenu, reach native code
     * as command strings on the 3D thread.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        m3dView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCppViewController != 0)
                    C_ExecuteCommand(mCppViewController, "CGeoFlyerMgr::OnMenuOpen");
            }
        });
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        m3dView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCppViewController != 0)
                    C_ExecuteCommand(mCppViewController, "CGeoFlyerMgr::OnMenuClosed");
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onTrimMemory(int level){
        super.onTrimMemory(level);
        String theStringLevel = String.format("Memory level: %d",level);
        Log.d("onTrimMemory", theStringLevel);
        // Moderate and higher levels, complete included, send the native memory warning. Lower
        // levels are only logged.
        if(level >= TRIM_MEMORY_MODERATE) {
            m3dView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (mCppViewController != 0)
                        C_OnMemoryWarning(mCppViewController);
                }
            });
        }
    }

    protected native void C_OnMemoryWarning(long cppViewController);

    public void OnBackToAllMaps() {
        StartExitProcedure();
    }

    /**
     * Runs once, because the flag blocks repeat calls. The native release runs on the 3D thread
     * and only then posts finish to the UI thread, so the release comes before onDestroy, which
     * skips its own release because mExiting is set.
     */
    public void StartExitProcedure() {
        if (mExiting == false) {
            mExiting = true;
            final Runnable mainThreadRunnable = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };
            final Runnable glThreadRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mCppViewController != 0)
                        C_ReleaseGeoFlyer(mCppViewController);
                    else
                        mNoControllerBreakpoint = 0;
                    runOnUiThread(mainThreadRunnable);
                }
            };
            m3dView.queueEvent(glThreadRunnable);
        }
    }

    protected native void C_ReleaseGeoFlyer(long cppViewController);

    public void OnOpenCamera() {
        // This method and the screen-opening methods after it act only when this activity is the
        // app's current one, and they start the target on the UI thread.
        if (GeoFlyerApp.getInstance().getCurrentActivity() == this) {
            final Activity theActivity = this;

            class MyRunnable implements Runnable {
                MyRunnable(Activity a) {
                    mActivity = a;
                }
                @Override
                public void run() {
                    Intent theIntent = new Intent(mActivity, CameraViewController.class);
                    startActivity(theIntent);
                }
                Activity mActivity;
            }
            runOnUiThread(new MyRunnable(theActivity));
        }
    }

    public void OnSearch() {
        if (GeoFlyerApp.getInstance().getCurrentActivity() == this) {
            final Activity theActivity = this;

            class MyRunnable implements Runnable {
                MyRunnable(Activity a) {
                    mActivity = a;
                }

                @Override
                public void run() {
                    Intent theIntent = new Intent(mActivity, SearchViewController.class);
                    startActivity(theIntent);
                }

                Activity mActivity;
            }
            runOnUiThread(new MyRunnable(theActivity));
        }
    }

    public void OnImagesAndLabels() {
        if (GeoFlyerApp.getInstance().getCurrentActivity() == this) {
            final Activity theActivity = this;

            class MyRunnable implements Runnable {
                MyRunnable(Activity a) {
                    mActivity = a;
                }

                @Override
                public void run() {
                    Intent theIntent = new Intent(mActivity, LayersViewController.class);
                    startActivity(theIntent);
                }

                Activity mActivity;
            }
            runOnUiThread(new MyRunnable(theActivity));
        }
    }

    public void OnOpenTrackList() {
        if (GeoFlyerApp.getInstance().getCurrentActivity() == this) {
            final Activity theActivity = this;

            class MyRunnable implements Runnable {
                MyRunnable(Activity a) {
                    mActivity = a;
                }

                @Override
                public void run() {
                    Intent theIntent = new Intent(mActivity, TracksViewController.class);
                    Bundle theBundle = new Bundle();
                    // The same screen serves tracks and routes, and the is_route extra picks which
                    // list it shows.
                    theBundle.putBoolean("is_route", false);
                    theIntent.putExtras(theBundle);
                    startActivity(theIntent);
                }

                Activity mActivity;
            }
            runOnUiThread(new MyRunnable(theActivity));
        }
    }

    public void OnOpenRouteList() {
        if (GeoFlyerApp.getInstance().getCurrentActivity() == this) {
            final Activity theActivity = this;

            class MyRunnable implements Runnable {
                MyRunnable(Activity a) {
                    mActivity = a;
                }

                @Override
                public void run() {
                    Intent theIntent = new Intent(mActivity, TracksViewController.class);
                    Bundle theBundle = new Bundle();
                    theBundle.putBoolean("is_route", true);
                    theIntent.putExtras(theBundle);
                    startActivity(theIntent);
                }

                Activity mActivity;
            }
            runOnUiThread(new MyRunnable(theActivity));
        }
    }

    public void OnSaveCurrentRoute() {
        if (GeoFlyerApp.getInstance().getCurrentActivity() == this) {
            final Activity theActivity = this;

            class MyRunnable implements Runnable {
                MyRunnable(Activity a) {
                    mActivity = a;
                }

                @Override
                public void run() {
                    Intent theIntent = new Intent(mActivity, TrackDetailsViewController.class);
                    Bundle theBundle = new Bundle();
                    // The route variant of the details screen; OnSaveCurrentTrack passes false
                    // instead.
                    theBundle.putBoolean("is_route", true);
                    theIntent.putExtras(theBundle);
                    startActivity(theIntent);
                }

                Activity mActivity;
            }
            runOnUiThread(new MyRunnable(theActivity));
        }
    }

    public void OnSaveCurrentTrack() {
        if (GeoFlyerApp.getInstance().getCurrentActivity() == this) {
            final Activity theActivity = this;

            class MyRunnable implements Runnable {
                MyRunnable(Activity a) {
                    mActivity = a;
                }

                @Override
                public void run() {
                    Intent theIntent = new Intent(mActivity, TrackDetailsViewController.class);
                    Bundle theBundle = new Bundle();
                    theBundle.putBoolean("is_route", false);
                    theIntent.putExtras(theBundle);
                    startActivity(theIntent);
                }

                Activity mActivity;
            }
            runOnUiThread(new MyRunnable(theActivity));
        }
    }

    public void OpenArLayersActivity() {
        if (GeoFlyerApp.getInstance().getCurrentActivity() == this) {
            final Activity theActivity = this;

            class MyRunnable implements Runnable {
                MyRunnable(Activity a) {
                    mActivity = a;
                }

                @Override
                public void run() {
                    try {
                        Intent theIntent = new Intent();
                        // The class is named by string within this app's package. If it cannot be
                        // started, the exception is logged and nothing else happens.
                        String theIntentActivity = "com.abacogroup.siti_3dar.ArLayersViewController";
                        String thePackage = getPackageName();
                        theIntent.setClassName(thePackage, theIntentActivity);
                        startActivity(theIntent);
                    }
                    catch (Exception e)
                    {
                        Log.e("OpenArLayersActivity", "Error in implementing ArLayersActivity: " + e.getMessage());
                    }
                }

                Activity mActivity;
            }
            runOnUiThread(new MyRunnable(theActivity));
        }
    }

    /**
     * Delegates to a static method on WebViewActivity and passes the native delegate handle
     * through unchanged.
     */
    public void OpenWebView(String inUrl, String inTitle, long inCppDelegate) {
        WebViewActivity.OpenWebView(inUrl, inTitle, inCppDelegate);
    }

    public void OpenImageWebView(String inHtmlUrl, String inTitle, String inNotes, long inCppDelegate) {
        WebViewActivity.OpenImageInWebView(inHtmlUrl, inTitle, inNotes, inCppDelegate);
    }

    /**
     * Updates the notes only if a web view activity currently exists.
     */
    public void SetImageWebViewNotes(final String inNotes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (WebViewActivity.sWebViewActivity != null)
                    WebViewActivity.sWebViewActivity.SetNotes(inNotes);
            }
        });
    }

    /**
     * Runs now through the UI handler, or after the app returns to the foreground if it is
     * currently in the background.
     */
    public void CloseWebView() {
        final Runnable closeWebViewRunnable = new Runnable() {
            @Override
            public void run() {
                if (WebViewActivity.sWebViewActivity != null)
                    WebViewActivity.sWebViewActivity.CloseActivity();
            }
        };

        if (mIsInBackground)
            addAppReactivateBlock(closeWebViewRunnable);
        else
            mHandler.post(closeWebViewRunnable);
    }

    /**
     * Starting this activity class with CLEAR_TOP brings the existing instance forward and
     * finishes the activities above it. Like CloseWebView, it waits while the app is in the
     * background.
     */
    public void CloseAllViews() {
        final Runnable closeWebViewRunnable = new Runnable() {
            @Override
            public void run() {
                if (sView3DController != null) {
                    Intent intent = new Intent(getApplicationContext(), View3DController.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    sView3DController.startActivity(intent);
                }
            }
        };

        if (mIsInBackground)
            addAppReactivateBlock(closeWebViewRunnable);
        else
            mHandler.post(closeWebViewRunnable);
    }

    /**
     * Checks the current activity twice, at call time and again on the UI thread, since it may
     * change in between.
     */
    public void OpenSplitWebView(String inUrl, String inTitle) {
        if (GeoFlyerApp.getInstance().getCurrentActivity() == this) {
            final Activity theActivity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (GeoFlyerApp.getInstance().getCurrentActivity() == theActivity) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m3dLayout.getLayoutParams();
                        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        // A negative height is the match or wrap constant, so it becomes half the
                        // current pixel height; for example, 1800 becomes 900. A fixed height is
                        // kept.
                        if (layoutParams.height < 0)
                            layoutParams.height = m3dLayout.getHeight() / 2;
                        m3dLayout.setLayoutParams(layoutParams);
                    }
                }
            });
        }
    }

    /**
     * The device sleep setting wins. When sleep is disabled, the flag stays as onStart set it, and
     * this call does nothing.
     */
    public void KeepScreenOn(final boolean inKeepOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean disabledSleep = DeviceStatus.IsSleepDisabled();
                if (disabledSleep == false) {
                    Window theWindow = getWindow();
                    if (inKeepOn)
                        theWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else
                        theWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * Runs only for the current activity. With no export directory, a localized alert is shown.
     * Otherwise native code writes the file on the calling thread before the share chooser is
     * posted to the UI thread.
     */
    public void OnExportPois() {
        if (GeoFlyerApp.getInstance().getCurrentActivity() == this) {
            final File cachedirFile = GeoFlyerApp.getInstance().GetCacheExportVectDirectory();

            if (cachedirFile == null) {
                String theTitle = LanguageMgr.GetText("gpx_export", "messages_lan", "GPX Export");
                String theMessageLan = LanguageMgr.GetText("export_gpx_operation_failed_key", "app_gui_lan", "The GPX export operation cannot be executed: %s.");
                String theRetry = LanguageMgr.GetText("retry_later_msg_key", "app_gui_lan", "retry later");
                // The retry text fills the %s in the message.
                String theMessage = String.format(theMessageLan, theRetry);
                UiController.GetUiController(0L).MessageBox(theTitle, theMessage, null, UiController.kAlert);
            } else {
                // export the pois into a gpx file
                final String pFileName = C_ExportPoisToGpx(cachedirFile.getAbsolutePath());

                final Activity theActivity = this;

                class MyRunnable implements Runnable {
                    MyRunnable(Activity a) {
                        mActivity = a;
                    }

                    @Override
                    public void run() {
                        File newFile = new File(pFileName);

                        // The file is shared through a content URI with read permission granted,
                        // not by path. A null URI is only logged.
                        Uri contentUri = GeoFlyerApp.getInstance().GetContentUri(newFile);
                        if (contentUri != null) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("application/gpx"); //Set the MIME type
                            // Add the URI to the Intent.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            //Broadcast the Intent.
                            startActivityForResult(Intent.createChooser(shareIntent, LanguageMgr.GetText("gpx_export", "messages_lan", "GPX Export")), EXPORT_CODE);
                        }
                        else {
                            Log.e("View3DController", "OnExportPois failed, null content uri");
                        }
                    }

                    Activity mActivity;
                }

                runOnUiThread(new MyRunnable(theActivity));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the export result is recognized, and a success is only logged. Every result still
        // goes on to the base class.
        if (requestCode == EXPORT_CODE) {
            if (resultCode == RESULT_OK) {
                Log.d("View3DController", "export done");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private native String C_ExportPoisToGpx(String fullFolderPathName);

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // A display change such as a rotation sends the current rotation to native code again.
        SetupScreenOrientation();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    public boolean FinishOnNextActivityLaunch() {
        return false;
    }

    /**
     * With a positive delay, waits on the UI handler before queuing to the 3D thread; zero or a
     * negative delay queues at once. The handle is checked when the command runs, so a controller
     * destroyed during the delay gets no call.
     */
    public void ExecuteGCommandIn3dThread(final long inGCommand, int inMsecDelay) {

        if (inMsecDelay > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    m3dView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            if (mCppViewController != 0)
                                C_DoExecuteGCommand(mCppViewController, inGCommand);
                        }
                    });
                }
            }, inMsecDelay);
        } else {
            m3dView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (mCppViewController != 0)
                        C_DoExecuteGCommand(mCppViewController, inGCommand);
                }
            });
        }
    }

    /**
     * Queues the runnable as given, without checking the handle.
     */
    public void ExecuteIn3dThread(Runnable inRunnable) {
        m3dView.queueEvent(inRunnable);
    }

    private native void C_DoExecuteGCommand(long cppViewController, long gCommand);

    public native void C_EnableTouch(long cppViewController, boolean enable);

    public void EnableTouch(boolean inEnable) {
        // Calls native code directly on the calling thread with the current handle.
        C_EnableTouch(mCppViewController, inEnable);
    }

    public native String C_GetMenuItemCommand(long cppViewController, int menuPos);

    public native int C_GetMenuItemCount(long cppViewController);

    public native String C_GetMenuItemIconPath(long cppViewController, int menuPos);

    public native String C_GetMenuItemLabel(long cppViewController, int menuPos);

    /**
     * Exists to make setChanged public, since Observable declares it protected and notify3DStart
     * and notify3DFinish call it from outside a subclass.
     */
    public static class MyObservable extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }

    /**
     * Opens the system details screen for this app's package from whichever activity is current.
     * With no current activity, nothing happens.
     */
    public void OpenCameraSettings() {
        Activity theActivity = GeoFlyerApp.getInstance().getCurrentActivity();
        if (theActivity != null) {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.parse("package:" + theActivity.getPackageName()));
            theActivity.startActivity(i);
        }
    }

    /**
     * Static entry point that runs a command on the live instance directly on the calling thread.
     * With no instance or no controller it does nothing.
     */
    public static void ExecuteNativeCommand(String inCmd) {
        if (sView3DController != null && sView3DController.mCppViewController != 0) {
            sView3DController.C_ExecuteCommand(sView3DController.mCppViewController, inCmd);
        }
    }

    private native void C_ExecuteCommand(long cppViewController, String inCmd);

}
