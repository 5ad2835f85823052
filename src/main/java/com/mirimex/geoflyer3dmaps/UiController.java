/*
 * Bridges a native object to Android dialogs (message boxes, single-choice and item lists, a
 * waiting dialog, login and edit dialogs) and also runs named native commands on their own
 * HandlerThreads. Each Show or MessageBox call first records, on the calling thread, where the
 * user's answer must go back: a Handler for a looper thread, the main handler, or the GL
 * renderer's event queue. It then posts the dialog's creation to the main handler. On an answer,
 * ExecuteRunnable sends a C_On* native callback carrying mCppObj along that recorded route, and
 * the per-dialog fields are cleared so another dialog of that kind may open. Message and choice
 * dialogs are tied to AlertDialogLifecycle registrations that rebuild them when the activity is
 * recreated from saved state.
 */
package com.mirimex.geoflyer3dmaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirimex.geoflyer3dmaps.utils.EditDialog;
import com.mirimex.geoflyer3dmaps.utils.LoginDialog;
import com.mirimex.geoflyer3dmaps.utils.WaitingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Each instance serves one native peer and is itself the button listener (onClick) and dismiss
 * listener (onDismiss) of the message boxes it builds.
 */
public class UiController implements
    DialogInterface.OnClickListener,
    DialogInterface.OnDismissListener
{

	/**
	 * Box types for MessageBox: kAlert adds the system alert icon in BuildAlertDialog, while
	 * kNormal adds none.
	 */
	public static final int kNormal = 0;
	public static final int kAlert  = 1;

	/**
	 * Native peer passed as the first argument of every instance callback; when it is 0, onClick
	 * uses mOnUserChoiceRunnables instead and onWaitingDlogCancelCmd reports nothing.
	 */
	private long mCppObj = 0;
	
	/**
	 * Route back to the thread that opened the current message box. It stays null for a
	 * renderer-thread caller, which mIsMboxInRenderThread marks instead. While either is set, a
	 * box counts as open and further MessageBox calls only log.
	 */
	private Handler mBoxHandler           = null;
	private boolean mIsMboxInRenderThread = false;

	/**
	 * Same answer route and open-dialog guard as the message box fields, for the single-choice and
	 * item-list dialogs.
	 */
	private Handler mSChoiceHandler              = null;
	private boolean mIsSChoiceInRenderThread     = false;
	/**
	 * Index of the radio item last tapped in BuildSingleChoiceDialog; reset to 0 on every build,
	 * so the first item is the default answer.
	 */
	private int     mSelectedItem                = 0;

	/**
	 * Set and cleared in runnables posted to the main handler; while set, another
	 * ShowWaitingDialog only logs an error.
	 */
	private WaitingDialog mWaitingDlog           = null;

	/**
	 * Non-null from the posted build until the user confirms, cancels or the dialog's dismiss
	 * command runs; ShowLoginDialog returns early while it is set.
	 */
	private LoginDialog mLoginDlog = null;

	/**
	 * mAlertDialog is the message box last built, so DismissMessageBox can close it; mEditDlog
	 * guards the edit dialog the way mLoginDlog guards the login dialog.
	 */
	private AlertDialog mAlertDialog  = null;
	private EditDialog  mEditDlog     = null;

    /**
     * Bookkeeping for one command thread: the callback to run when it ends, the HandlerThread to
     * quit, and the ref that keys it in sThreads.
     */
    private static class ThreadInfo {
        Runnable mCallback;
        HandlerThread mHandlerThread;
        long mThreadRef;
    }
    /**
     * Running command threads by ref, guarded by synchronizing on the map itself; refs start at 1
     * and each new one is one higher, so 0 never names a thread.
     */
    private static Map<Long,ThreadInfo> sThreads = new HashMap<Long,ThreadInfo>();
    private static long sThreadRefCount = 0;

	/**
	 * Activity-lifecycle registrations of the open message box and the open single-choice dialog;
	 * each is set when its dialog is first built and cleared by that dialog's dismiss listener.
	 */
	private AlertDialogLifecycle mAlertDialogLifecycle = null;
	private AlertDialogLifecycle mSChoiceDialogLifecycle = null;

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public UiController(long inCppObj) {
		// Only the native pointer is kept; no dialog state exists until a Show or MessageBox call.
		mCppObj = inCppObj;
	}
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	static public UiController GetUiController(long inCppObj) {
		// Returns a new controller on each call, so dialog state is never shared between two
		// native peers.
		return new UiController(inCppObj);
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	//return: a ref number of the started thread
	static public long ExecuteInSecondaryThread(final String inCmdId, Runnable inCallback) {
		// Starts a HandlerThread named by the command id and runs C_ExecuteCommand for that id on
		// it. The returned ref is what TerminateSecondaryThread needs to quit the thread and run
		// inCallback. Example: the first call returns 1, the next returns 2.
		long outThredRef;
        final ThreadInfo ti = new ThreadInfo();
		ti.mCallback = inCallback;
		ti.mHandlerThread = new HandlerThread(inCmdId);

        // The entry is stored before the thread starts. A command that terminates its own thread
        // at once can then already find its ref. The ref is counted under the same lock, so two
        // threads never get the same one.
        synchronized (sThreads) {
            sThreadRefCount++;
            ti.mThreadRef = sThreadRefCount;
            sThreads.put(ti.mThreadRef, ti);
        }
		outThredRef = ti.mThreadRef;

		ti.mHandlerThread.start();

		// getLooper blocks until the new thread has prepared its looper, so the handler is bound
		// to that thread and the command runs there rather than on the caller's thread.
		Looper looper = ti.mHandlerThread.getLooper();
		Handler handler = new Handler(looper);

		handler.post(new Runnable() {
			@Override
			public void run() {
				// A false result means the native side knows no command by this id; only a log
				// line follows, and the thread keeps running until its ref is terminated.
				boolean done = C_ExecuteCommand(inCmdId);
				if (!done) {
					Log.e("ExecInSecondaryThread", "Command " + inCmdId + " not found");
				}
			}
		});

		return outThredRef;
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	static public boolean TerminateSecondaryThread(long inThreadRef, final String inCppCmd) {
		// The ref is removed under the map lock, so only the first terminate call for a ref finds
		// its entry and returns true; unknown or already terminated refs return false and schedule
		// nothing.
		boolean outExec;
		final ThreadInfo ti;

        synchronized (sThreads) {
            ti = sThreads.remove(inThreadRef);
        }

		if (ti != null) {

            // Quitting, the callback and the optional follow-up command all run later on the UI
            // thread, in that order; this method returns before they run. quit lets a message
            // already running finish but drops any not yet delivered.
            GeoFlyerApp.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ti.mHandlerThread.quit();

                    if (ti.mCallback != null) {
                        ti.mCallback.run();
                    }

                    // A null or empty command name means no follow-up command.
                    if (inCppCmd != null && inCppCmd.length() > 0) {
                        C_ExecuteCommand(inCppCmd);
                    }
                }
            });

			outExec = true;
		}
		else {
			outExec = false;
		}

		return outExec;
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public void AlertBox(String inTitle, String inMsg) {
		// Alert variant with a single localized Ok button and the alert icon.
		MessageBox(inTitle, inMsg, null, kAlert);
	};
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public void MessageBox(final String inTitle, final String inMsg, String[] inButtons, final int type) {
		// Serialized on this controller so two threads cannot both pass the open-box check below
		// at once.
		synchronized (this) {
            final String[] buttons;
			// A null button list becomes one localized Ok button; an empty array shows nothing and
			// records no route.
			if (inButtons == null) {
                buttons = new String[1];
                buttons[0] = LanguageMgr.GetText("ok", "iphone_gui_lan", "Ok");
            } else if (inButtons.length < 1) {
				return;
            } else {
                buttons = inButtons;
            }

			// A caller that has no looper and is not the renderer thread records neither a handler
			// nor the flag, so it is not blocked here and its click later reaches only
			// ExecuteRunnable's error log.
			if (mBoxHandler != null || mIsMboxInRenderThread) {
				Log.e("MessageBox" + inTitle, "Multiple calls to MessageBox");
			}
			else {
				mIsMboxInRenderThread = false;

				// Picks where the click will be sent from the calling thread: another looper
				// thread gets a Handler on its own looper, the main thread gets the app's main
				// handler, and a looper-less thread is compared with the GL renderer thread, which
				// is reached through queueEvent.
				Looper currLooper = Looper.myLooper();
				if (currLooper != null) {
					if (!currLooper.equals(Looper.getMainLooper())) {
						//secondary threads: post to the current looper
						mBoxHandler = new Handler();
					}
					else {
						//main thread: post to ui thread
						mBoxHandler = GeoFlyerApp.getInstance().getHandler();
					}
				}
				else if (GeoFlyer3dSurface.sFlyer3dSurface != null) {
					mIsMboxInRenderThread = Thread.currentThread().equals(GeoFlyer3dSurface.sFlyer3dSurface.getRendererThread());
				}

                final UiController controller = this;

				// Building and showing always happen on the main handler. The builder closure is
				// kept by the lifecycle registration so the same box can be rebuilt for a
				// recreated activity.
				GeoFlyerApp.getInstance().getHandler().post(new Runnable() {
					public void run() {
						mAlertDialogLifecycle = RegisterAlertDialogLifecycle(new AlertDialogBuilder() {
							@Override
							public AlertDialog onBuildDialog(Context inContext) {
								mAlertDialog = BuildAlertDialog(inContext, inTitle, inMsg, buttons, controller, type);
                                // With the controller as dismiss listener, mAlertDialogLifecycle
                                // is unregistered whenever the box closes, whether by a button or
                                // by DismissMessageBox.
                                mAlertDialog.setOnDismissListener(controller);
								return mAlertDialog;
							}
							@Override
							public void onPrepareToDismiss(AlertDialog inDialog) {
								// Runs when the lifecycle drops the box for a fresh activity start
								// or a destroy without saved state; no choice is reported, but the
								// route is cleared so a new box can open.
								mBoxHandler = null;
								mIsMboxInRenderThread = false;
							}
						});
					}
				});
			}
		}
	}

    /**
     * Maps buttons 0, 1 and 2 to positive, negative and neutral, leaves empty title or message
     * unset, and makes the box non-cancelable so only a button closes it.
     */
    private AlertDialog BuildAlertDialog(Context currActivity,String inTitle, String inMsg, String[] inButtons,
                                 DialogInterface.OnClickListener theListener, int type)
    {
        AlertDialog dialog;
        int apiLevel = Build.VERSION.SDK_INT;
        // Example: on API 22 the buttons {Yes, No, Later} take the custom branch; on API 23, or on
        // API 22 with two buttons, the standard builder is used.
        if (inButtons.length >= 3 && apiLevel >= Build.VERSION_CODES.LOLLIPOP && apiLevel < Build.VERSION_CODES.M) {
			//API 21-22 with three buttons: use the custom layout
            dialog = BuildCustomDialog(currActivity, inTitle, inMsg, inButtons, theListener);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
            if (inTitle.length() > 0) {
                builder.setTitle(inTitle);
            }

            if (inMsg.length() > 0) {
                builder.setMessage(inMsg);
            }

            builder.setInverseBackgroundForced(true);
            builder.setCancelable(false);

            builder.setPositiveButton(inButtons[0], theListener);
            if (inButtons.length >= 2) {
                builder.setNegativeButton(inButtons[1], theListener);
            }
            // Buttons past the third are ignored in both branches.
            if (inButtons.length >= 3) {
                builder.setNeutralButton(inButtons[2], theListener);
            }

            if (type == kAlert) {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
            }

            dialog = builder.create();
        }
        return dialog;
	}

    /**
     * Inflates message_box_view and wires its buttons by hand. Each button passes theListener the
     * same BUTTON_* code the standard builder would, so onClick maps them to the same indexes.
     * Unused negative or neutral buttons are hidden.
     */
    private AlertDialog BuildCustomDialog(Context currActivity,String inTitle, String inMsg, String[] inButtons,
                                        final DialogInterface.OnClickListener theListener)
    {
        LayoutInflater inflater = (LayoutInflater)
                currActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.message_box_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
        builder.setView(view);

        TextView title = (TextView)view.findViewById(R.id.title);
        if (title != null && inTitle.length() > 0) {
            title.setText(inTitle);
        }

        TextView body = (TextView)view.findViewById(R.id.body);
        if (body != null && inMsg.length() > 0) {
            body.setText(inMsg);
        }

        builder.setInverseBackgroundForced(true);
        builder.setCancelable(false);

        // The dialog is created before the click listeners so each listener can hand this dialog
        // to theListener, which dismisses it.
        final AlertDialog dlg = builder.create();

        Button posBtn = (Button)view.findViewById(R.id.positiveButton);
        // Unlike the other two, the positive button is used without a null check, so the layout
        // must contain it.
        posBtn.setText(inButtons[0]);
        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theListener.onClick(dlg, AlertDialog.BUTTON_POSITIVE);
            }
        });

        Button negBtn = (Button)view.findViewById(R.id.negativeButton);
        if (inButtons.length >= 2 && negBtn != null) {
            negBtn.setText(inButtons[1]);
            negBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    theListener.onClick(dlg, AlertDialog.BUTTON_NEGATIVE);
                }
            });
        } else if (negBtn != null){
            negBtn.setVisibility(View.GONE);
        }

        Button neuBtn = (Button)view.findViewById(R.id.neutralButton);
        if (inButtons.length >= 3 && neuBtn != null) {
            neuBtn.setText(inButtons[2]);
            neuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    theListener.onClick(dlg, AlertDialog.BUTTON_NEUTRAL);
                }
            });
        } else if (neuBtn != null){
            neuBtn.setVisibility(View.GONE);
        }

        return dlg;
    }

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public void SingleChoiceDialog(final String inTitle, final String[] inItems, final String[] inButtons) {

		// Two forms share one answer route. With buttons, a radio list whose buttons send the
		// choice; with null buttons, a plain item list that sends the tapped index. Null or empty
		// items, or an empty button array, show nothing.
		synchronized (this) {
			if (inItems == null || inItems.length < 1) {
				return;
			}

			if (inButtons != null && inButtons.length < 1) {
				return;
			}

			// As with the message box, only one single-choice dialog at a time; a second request
			// only logs.
			if (mSChoiceHandler != null || mIsSChoiceInRenderThread) {
				Log.e("SingleChoiceDialog" + inTitle, "Multiple calls to SingleChoiceDialog");
			}
			else {
				mIsSChoiceInRenderThread = false;

				Looper currLooper = Looper.myLooper();
				if (currLooper != null) {
					if (!currLooper.equals(Looper.getMainLooper())) {
						//secondary threads: post to the current looper
						mSChoiceHandler = new Handler();
					}
					else {
						//main thread: post to ui thread
						mSChoiceHandler = GeoFlyerApp.getInstance().getHandler();
					}
				}
				else if (GeoFlyer3dSurface.sFlyer3dSurface != null) {
					mIsSChoiceInRenderThread = Thread.currentThread().equals(GeoFlyer3dSurface.sFlyer3dSurface.getRendererThread());
				}

				// Posted to the main handler; the builder chooses the form on each (re)build from
				// whether buttons were given.
				GeoFlyerApp.getInstance().getHandler().post(new Runnable() {
					public void run() {
                        mSChoiceDialogLifecycle = RegisterAlertDialogLifecycle(new AlertDialogBuilder() {
                            @Override
                            public AlertDialog onBuildDialog(Context inContext) {
                                AlertDialog dialog;
                                if (inButtons != null) {
                                    dialog = BuildSingleChoiceDialog(inContext, inTitle, inItems, inButtons);
                                } else {
                                    dialog = BuildItemsDialog(inContext, inTitle, inItems);
                                }
                                // Set on every build, including rebuilds for a recreated activity,
                                // so whichever dialog instance closes unregisters the lifecycle.
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        UnregisterAlertDialogLifecycle(mSChoiceDialogLifecycle);
                                        mSChoiceDialogLifecycle = null;
                                    }
                                });
                                return dialog;
                            }
                            @Override
                            public void onPrepareToDismiss(AlertDialog inDialog) {
                                // Clears only the route; the lifecycle is unregistered by the
                                // dismiss listener above.
                                mSChoiceHandler = null;
                                mIsSChoiceInRenderThread = false;
                            }
                        });
					}
				});
			}
		}
	}

    private AlertDialog BuildSingleChoiceDialog(Context currActivity, String inTitle, String[] inItems, final String[] inButtons) {
		AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
		if (inTitle.length() > 0) {
			builder.setTitle(inTitle);
		}

		// Preselects the first item, so confirming without tapping sends 0.
		mSelectedItem = 0;
		builder.setSingleChoiceItems(inItems, mSelectedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSelectedItem = which;
			}
		});

		DialogInterface.OnClickListener theListener;
		theListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive button sends the selected index; other buttons send their raw
				// DialogInterface code, which is negative. Example: tap item 2, press positive and
				// 2 is sent; press negative and BUTTON_NEGATIVE (-2) is sent whatever was
				// selected. The native side can tell them apart because item indexes start at 0.
				final int code = (which == DialogInterface.BUTTON1)? mSelectedItem : which;
				ExecuteRunnable(new Runnable() {
					@Override
					public void run() {
						C_OnUserChoice(mCppObj, code);
					}
				}, mSChoiceHandler, mIsSChoiceInRenderThread, "SingleChoiceDialog Click");
				// The route is cleared right after forwarding, so a new single-choice dialog is
				// allowed before this one finishes dismissing.
				mSChoiceHandler = null;
				mIsSChoiceInRenderThread = false;

				dialog.dismiss();
			}
		};

		builder.setPositiveButton(inButtons[0], theListener);
		if (inButtons.length >= 2) {
			builder.setNegativeButton(inButtons[1], theListener);
		}
		if (inButtons.length >= 3) {
			builder.setNeutralButton(inButtons[2], theListener);
		}

		builder.setInverseBackgroundForced(true);
		builder.setCancelable(false);

		return builder.create();
	}

    /**
     * A tap sends the item's index and closes the list. This form is cancelable; cancelling sends
     * BUTTON_NEGATIVE (-2), so a cancel cannot be taken for an item.
     */
    private AlertDialog BuildItemsDialog(Context currActivity,String inTitle, String[] inItems) {
		AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
		if (inTitle.length() > 0) {
			builder.setTitle(inTitle);
		}

		DialogInterface.OnClickListener theListener;
		theListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				ExecuteRunnable(new Runnable() {
					@Override
					public void run() {
						C_OnUserChoice(mCppObj, which);
					}
				}, mSChoiceHandler, mIsSChoiceInRenderThread, "ItemsDialog Click");
				mSChoiceHandler = null;
				mIsSChoiceInRenderThread = false;


				dialog.dismiss();
			}
		};

		builder.setItems(inItems, theListener);

		// Cancelling does not call the item listener, so this listener reports the cancel on the
		// same route and clears it.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				ExecuteRunnable(new Runnable() {
					@Override
					public void run() {
						C_OnUserChoice(mCppObj, AlertDialog.BUTTON_NEGATIVE);
					}
				}, mSChoiceHandler, mIsSChoiceInRenderThread, "ItemsDialog Click");
				mSChoiceHandler = null;
				mIsSChoiceInRenderThread = false;

			}
		});
		builder.setInverseBackgroundForced(true);
		builder.setCancelable(true);


		return builder.create();
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	private Runnable[] mOnUserChoiceRunnables = null;
	/**
	 * Variant for callers without a native peer: the runnable at the pressed button's index runs
	 * on the caller's route. The array is stored before the box is requested and onClick uses it
	 * only when mCppObj is 0. Example: buttons {Save, Discard} with runnables {r0, r1}; Discard
	 * runs r1. A shorter array leaves later buttons without an action.
	 */
	public void MessageBox(String inTitle, String inMsg, String[] inButtons, Runnable[] inRunnables) {
		mOnUserChoiceRunnables = inRunnables;
		MessageBox(inTitle, inMsg, inButtons, kNormal);
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////		
	@Override
	public void onClick(DialogInterface dialog, int inButtonIdx) {
        // Maps the DialogInterface button codes back to button indexes: positive 0, negative 1,
        // neutral 2; any other code falls back to 0.
        final int theButtIdx;
        if (inButtonIdx == DialogInterface.BUTTON_POSITIVE) {
            theButtIdx = 0;
        } else if (inButtonIdx == DialogInterface.BUTTON_NEGATIVE) {
            theButtIdx = 1;
        } else if (inButtonIdx == DialogInterface.BUTTON_NEUTRAL) {
            theButtIdx = 2;
        } else {
            theButtIdx = 0;
        }

		Runnable theExecRun = null;
		
		// A native peer takes precedence; the runnables are used only when there is none.
		if (mCppObj != 0) {
			theExecRun = new Runnable() {				
				@Override
				public void run() {
					C_OnUserChoice(mCppObj, theButtIdx);	
				}
			};
		}
		else if (mOnUserChoiceRunnables != null &&
			theButtIdx < mOnUserChoiceRunnables.length) {
				
			theExecRun = mOnUserChoiceRunnables[theButtIdx];
		}
			
		if (theExecRun != null) {
			ExecuteRunnable(theExecRun, mBoxHandler, mIsMboxInRenderThread, "MessageBox Click");
		}				
			
		// State is cleared before dismissing, so the dismiss listener and any next MessageBox see
		// no open box.
		mOnUserChoiceRunnables = null;

		mBoxHandler = null;
		mIsMboxInRenderThread = false;
		
		dialog.dismiss();
	}
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public void DismissMessageBox() {
		// Posted after MessageBox's own post, so a box asked just before is built first. Then
		// mAlertDialog is taken and cleared, so repeated calls dismiss once. No choice is reported
		// to the native side or to the runnables.
		GeoFlyerApp.getInstance().getHandler().post(new Runnable() {
			public void run() {
				final AlertDialog boxdlog = mAlertDialog;
				mAlertDialog = null;
				if (boxdlog != null) {
					mBoxHandler = null;
					mIsMboxInRenderThread = false;
					boxdlog.dismiss();
				}
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops the lifecycle callbacks from rebuilding a box that has closed.
        UnregisterAlertDialogLifecycle(mAlertDialogLifecycle);
        mAlertDialogLifecycle = null;
    }

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public void ShowWaitingDialog(final String inMsg, final boolean inShowSpinner, final boolean inShowCancelButt,
		boolean inAllowUseRenderThread) 
	{
		// Unlike the other dialogs, render-thread routing is opt-in. If it is not allowed or there
		// is no surface, a looper-less caller's cancel goes to the main handler. Otherwise both
		// the renderer thread and View3DController.s3dThread use queueEvent, and any other
		// looper-less thread gets the main handler.
		boolean isOnRenderThread = false;
		Handler handler          = null;
		
		Looper currLooper = Looper.myLooper();		
		if (currLooper != null) {			
			if (!currLooper.equals(Looper.getMainLooper())) {				
				//secondary threads: post to the current looper
				handler = new Handler();			
			}
			else {
				//main thread: post to ui thread
				handler = GeoFlyerApp.getInstance().getHandler();		
			}
		}	
		else if (inAllowUseRenderThread && GeoFlyer3dSurface.sFlyer3dSurface != null) {	
			Thread the3dThread    = View3DController.s3dThread;		
			Thread renderThread   = GeoFlyer3dSurface.sFlyer3dSurface.getRendererThread();

			isOnRenderThread = Thread.currentThread().equals(renderThread) ||
					    	   Thread.currentThread().equals(the3dThread);
						
			if (!isOnRenderThread) {
				handler = GeoFlyerApp.getInstance().getHandler();
			}				
		}					
		else {
			handler = GeoFlyerApp.getInstance().getHandler();
		}
		
		final Handler h                 = handler;
		final boolean isOnRt            = isOnRenderThread;
		
		// Created on the main thread with the current activity. The route travels inside the
		// dialog, and the cancel path reads it back from there.
		GeoFlyerApp.getInstance().getHandler().post(new Runnable() {
			public void run() {
				if (mWaitingDlog != null) {
					Log.e("ShowWaitingDialog", "ERROR: waitinDialog already open");
				}
				else {
					mWaitingDlog = new WaitingDialog(GeoFlyerApp.getInstance().getCurrentActivity(),
						                             h, isOnRt);
					mWaitingDlog.SetTxtMessage(inMsg);

					// With a cancel button, pressing it runs onWaitingDlogCancelCmd; otherwise the
					// button gets an empty label and no command.
					if (inShowCancelButt) {
						Runnable waitingCancelCmd = new Runnable() {
							@Override
							public void run() {
								onWaitingDlogCancelCmd();	
							}
						};									
						mWaitingDlog.SetupButton(LanguageMgr.GetText("cancel_key", "app_gui_lan", "Cancel"), 
							                     waitingCancelCmd);
					}
					else {							
						mWaitingDlog.SetupButton("", null);
					}

					mWaitingDlog.show();
					mWaitingDlog.ShowSpinner(inShowSpinner);						
				}
			}
		});

		// The sleep is on the calling thread, and the method returns without confirming that the
		// dialog is showing.
		try {
			//give time to process the open request of the dialog
			Thread.sleep(300);
		} catch (Throwable ex) {}

		return;
	}
			
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public boolean UpdateWaitingDlog(final String inMsg, final boolean inShowCancelButton) {
		// A null or empty message keeps the current text and also skips the wait below. The result
		// is true even when no waiting dialog is open, a case that is only logged.
		GeoFlyerApp.getInstance().getHandler().post(new Runnable() {
			public void run() {
				if (mWaitingDlog != null) {
				    if (inMsg != null && inMsg.length() > 0) {
                        mWaitingDlog.SetTxtMessage(inMsg);
                    }
					mWaitingDlog.ShowCancelButton(inShowCancelButton);
				}
				else {
					Log.e("UpdateWaitingDlogMsg", "ERROR: no current waitingDialog");
				}
			}
		});

        if (inMsg != null && inMsg.length() > 0) {
            try {
                //give time to process the update request of the dialog
                Thread.sleep(300);
            } catch (Throwable ex) {
            }
        }

		return true;
	}
		
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	private void onWaitingDlogCancelCmd() {
		// The native cancel is sent only when there is a native peer, on the route recorded when
		// the dialog opened; the dialog is dismissed in every case.
		if (mCppObj != 0) {
			final WaitingDialog wdlog = mWaitingDlog;
			
			ExecuteRunnable(new Runnable() {
				@Override
				public void run() {
					C_OnWaitingDlogCancel(mCppObj);
				}
			}, wdlog.GetHandler(), wdlog.IsOnRenderThread(), "WaitingDlogCancel");
		}
		
		DismissWaitingDialog();	
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public void DismissWaitingDialog() {
		GeoFlyerApp.getInstance().getHandler().post(new Runnable() {
			public void run() {
				if (mWaitingDlog != null) {
					// The dialog's context must be a ContextWrapper; its base context is checked,
					// and dismiss is skipped while that activity is finishing or destroyed. An
					// IllegalArgumentException from dismiss is ignored. The field is cleared
					// either way, so a new waiting dialog can open.
					Context context = ((ContextWrapper) mWaitingDlog.getContext()).getBaseContext();
					try{
						if (!(context instanceof Activity)) {
							mWaitingDlog.dismiss();
						}
						else if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
							mWaitingDlog.dismiss();
						}
					}
					catch(IllegalArgumentException ex){}
					mWaitingDlog = null;
				}
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public boolean IsWaitingDialogVisible() {
        // True from when the posted show runs until the posted dismiss runs; right after
        // ShowWaitingDialog it reads false if the main thread has not yet run that post.
        return (mWaitingDlog != null);
	}
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public void ShowLoginDialog(final String  inTitle, final String inUser,
    		                    final String  inPassword, final boolean inRememberLogin,
    		                    final String  inLoginStr, final String inCancelStr,
                                final String inSignUpUrl) {

		// Checked on the calling thread, before the posted build sets the field; only one login
		// dialog at a time.
		if (mLoginDlog != null) {
			Log.e("ShowLoginDialog", "ERROR: loginDialog already open");
			return;
		}
		
		boolean isOnRenderThread = false;
        Handler handler = null;
		// Same thread checks as the waiting dialog, with render threads always considered; a
		// looper-less thread that is neither render thread gets no route.
		Looper currLooper = Looper.myLooper();		
		if (currLooper != null) {			
			if (!currLooper.equals(Looper.getMainLooper())) {				
				//secondary threads: post to the current looper
				handler = new Handler();			
			} else {
				//main thread: post to ui thread
				handler = GeoFlyerApp.getInstance().getHandler();
			}
		}	
		else if (GeoFlyer3dSurface.sFlyer3dSurface != null) {	
			Thread the3dThread    = View3DController.s3dThread;		
			Thread renderThread   = GeoFlyer3dSurface.sFlyer3dSurface.getRendererThread();

			isOnRenderThread = Thread.currentThread().equals(renderThread) ||
					    	   Thread.currentThread().equals(the3dThread);				
		}

		final Handler  h               = handler;
		final boolean  isOnRt          = isOnRenderThread;



		// Login runs onLoginDialogEnter and cancel runs onLoginDialogCancel. Dismiss only clears
		// the field, so closing the dialog any other way still allows a later ShowLoginDialog.
		final Runnable   loginCmd   = new Runnable() {
            @Override
            public void run() {
                onLoginDialogEnter();
            }
        };
		final Runnable   cancelCmd  = new Runnable() {
            @Override
            public void run() {
                onLoginDialogCancel();
            }
        };

        final Runnable   dismissCmd = new Runnable() {
            @Override
            public void run() {
                mLoginDlog = null;
            }
        };

        // The activity is read on the calling thread before the post, so the dialog attaches to
        // the activity that was current at call time.
        final Activity currActivity = GeoFlyerApp.getInstance().getCurrentActivity();

        GeoFlyerApp.getInstance().getHandler().post(new Runnable() {
			public void run() {
				mLoginDlog = new LoginDialog(currActivity, h, isOnRt, loginCmd);

				mLoginDlog.SetTitleString(inTitle);
				mLoginDlog.SetUsernamePassword(inUser, inPassword);
				mLoginDlog.SetRememberLogin(inRememberLogin);
				mLoginDlog.SetCancelCommand(cancelCmd);
                mLoginDlog.SetDismissCommand(dismissCmd);

				mLoginDlog.SetLoginButtString(inLoginStr);
				mLoginDlog.SetCancelButtString(inCancelStr);

                mLoginDlog.SetSignUpUrl(inSignUpUrl);

				mLoginDlog.show();
			}
		});		
		
		return;
	}
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	private void onLoginDialogEnter() {
		// The entered values are read before forwarding, and the call goes out on the route
		// recorded at show time. The field is then cleared, so a repeated enter command finds null
		// and reports nothing more.
		if (mLoginDlog != null) {
			final String  user            = mLoginDlog.GetUsername();        
			final String  pw              = mLoginDlog.GetPassword();
			final boolean rl              = mLoginDlog.GetRememberLogin();
			
			ExecuteRunnable(new Runnable() {
				@Override
				public void run() {
					C_OnLoginDlogLogin(mCppObj,
									   user, pw, rl);	
				}}, mLoginDlog.GetHandler(), mLoginDlog.IsOnRenderThread(), "LoginEnter");
				
			mLoginDlog = null;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	private void onLoginDialogCancel() {
		// mLoginDlog is read without a null check, so this must run only while the login dialog is
		// open; the field is cleared after the cancel is queued.
		ExecuteRunnable(new Runnable() {
			@Override
			public void run() {
				C_OnLoginDlogCancel(mCppObj);	
			}}, mLoginDlog.GetHandler(), mLoginDlog.IsOnRenderThread(), "LoginCancel");
				
		mLoginDlog = null;
	}
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public void ShowEditDialog(final String inTitle, final String inEditLabel,
	                           final String inEditText, final String inEditStr, final String inCancelStr) {

        // Mirrors ShowLoginDialog for a single text field: the same one-at-a-time check, thread
        // routing, and enter, cancel and dismiss commands.
        if (mEditDlog != null) {
            Log.e("ShowEditDialog", "ERROR: editDialog already open");
            return;
        }

        boolean isOnRenderThread = false;
        Handler handler = null;
        Looper currLooper = Looper.myLooper();
        if (currLooper != null) {
            if (!currLooper.equals(Looper.getMainLooper())) {
                //secondary threads: post to the current looper
                handler = new Handler();
            } else {
                //main thread: post to ui thread
                handler = GeoFlyerApp.getInstance().getHandler();
            }
        } else if (GeoFlyer3dSurface.sFlyer3dSurface != null) {
            Thread the3dThread = View3DController.s3dThread;
            Thread renderThread = GeoFlyer3dSurface.sFlyer3dSurface.getRendererThread();

            isOnRenderThread = Thread.currentThread().equals(renderThread) ||
                    Thread.currentThread().equals(the3dThread);
        }

        final Handler h = handler;
        final boolean isOnRt = isOnRenderThread;


        final Runnable editCmd = new Runnable() {
            @Override
            public void run() {
                onEditDialogEnter();
            }
        };
        final Runnable cancelCmd = new Runnable() {
            @Override
            public void run() {
                onEditDialogCancel();
            }
        };

        final Runnable dismissCmd = new Runnable() {
            @Override
            public void run() {
                mEditDlog = null;
            }
        };

        // As for the login dialog, the activity is taken on the calling thread before the post.
        final Activity currActivity = GeoFlyerApp.getInstance().getCurrentActivity();

        GeoFlyerApp.getInstance().getHandler().post(new Runnable() {
            public void run() {
                mEditDlog = new EditDialog(currActivity, h, isOnRt, editCmd);

                mEditDlog.SetTitleString(inTitle);
                mEditDlog.SetEditLabelString(inEditLabel);
                mEditDlog.SetText(inEditText);
                mEditDlog.SetCancelCommand(cancelCmd);
                mEditDlog.SetDismissCommand(dismissCmd);

                mEditDlog.SetEditButtString(inEditStr);
                mEditDlog.SetCancelButtString(inCancelStr);

                mEditDlog.show();
            }
        });

        return;
    }

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
    private void onEditDialogEnter() {
        if (mEditDlog != null) {
            // The text is captured before forwarding so the native call gets it as entered, and
            // the cleared field stops a second report.
            final String editText = mEditDlog.GetText();

            ExecuteRunnable(new Runnable() {
                @Override
                public void run() {
                    C_OnEditDlogEnter(mCppObj, editText);
                }
            }, mEditDlog.GetHandler(), mEditDlog.IsOnRenderThread(), "EditTextEnter");

            mEditDlog = null;
        }
    }

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
    private void onEditDialogCancel() {
        // Like the login cancel, this reads mEditDlog without a null check and so must run only
        // while the edit dialog is open.
        ExecuteRunnable(new Runnable() {
            @Override
            public void run() {
                C_OnEditDlogCancel(mCppObj);
            }
        }, mEditDlog.GetHandler(), mEditDlog.IsOnRenderThread(), "LoginCancel");

        mEditDlog = null;
    }

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
    public void DismissEditDialog() {
        // Same guarded dismissal as DismissWaitingDialog; no cancel is reported to the native
        // side.
        GeoFlyerApp.getInstance().getHandler().post(new Runnable() {
            public void run() {
                if (mEditDlog != null) {
                    Context context = ((ContextWrapper) mEditDlog.getContext()).getBaseContext();
                    try{
                        if (!(context instanceof Activity)) {
                            mEditDlog.dismiss();
                        }
                        else if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                            mEditDlog.dismiss();
                        }
                    }
                    catch(IllegalArgumentException ex){}
                    mEditDlog = null;
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private void ExecuteRunnable(final Runnable inRunnable, Handler inHandler,
                                 boolean isOnRenderThread, String inRunnableName) {

        // A recorded handler wins; otherwise a render-thread opener is reached through the GL
        // surface's event queue. With neither, the reply is only logged and never reaches its
        // target.
        if (inHandler != null) {
            inHandler.post(inRunnable);
        } else if (isOnRenderThread) {
            //queue in the renderer thread for processing
            GeoFlyer3dSurface.sFlyer3dSurface.queueEvent(inRunnable);
        } else {
            Log.e("ExecuteRunnable", "ERROR: no thread to forward the runnable cmd: " + inRunnableName);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private interface AlertDialogBuilder
    {
        /**
         * onBuildDialog must build without showing and may be called again for a recreated
         * activity; onPrepareToDismiss lets the owner clear its answer route before the lifecycle
         * dismisses the dialog.
         */
        AlertDialog onBuildDialog(Context inCurrContext);
        void onPrepareToDismiss(AlertDialog inDialog);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private class AlertDialogLifecycle implements Application.ActivityLifecycleCallbacks
    {
        /**
         * mActivity is the activity holding mDialog; mSavedState notes that some activity saved
         * its state since the last destroy, which marks the coming destroy as a recreation.
         */
        AlertDialogBuilder mBuilder     = null;
        AlertDialog        mDialog      = null;
        Activity           mActivity    = null;
        boolean            mSavedState  = false;

        AlertDialogLifecycle(@NonNull AlertDialogBuilder inBuilder, @Nullable AlertDialog inDialog, @Nullable Activity inActivity) {
            mBuilder = inBuilder;
            mDialog = inDialog;
            mActivity = inActivity;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Every activity creation reaches this, not only the dialog's own activity.
            if (savedInstanceState != null) {
                //activity recreated with a saved state: rebuild the dialog
                mDialog = mBuilder.onBuildDialog(activity);
                mActivity = activity;
                mDialog.show();
            } else {
                //fresh start: dismiss any dialog that might be running
                if (mDialog != null) {
                    // The owner's route is cleared first; no choice is reported for a dialog
                    // dropped this way.
                    mBuilder.onPrepareToDismiss(mDialog);
                    mDialog.dismiss();
                    mDialog = null;
                    mActivity = null;
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

		@Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Set when any activity saves state, not only mActivity; the next destroy reads it and
            // resets it.
            mSavedState = true;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only a destroy of the dialog's own activity without saved state drops the dialog for
            // good. Example: a configuration change that saves state keeps it for a rebuild in
            // onActivityCreated, while finishing the activity dismisses it and clears the owner's
            // route.
            if (!mSavedState && mDialog != null && mActivity != null && mActivity.equals(activity)) {
                mBuilder.onPrepareToDismiss(mDialog);
                mDialog.dismiss();
                mDialog = null;
                mActivity = null;
            }

            // Reset after every destroy, so one save covers one destroy only.
            mSavedState = false;
        }
    }

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
    private AlertDialogLifecycle RegisterAlertDialogLifecycle(AlertDialogBuilder inBuilder) {
        // With a current activity the dialog is built and shown at once. With none, nothing shows
        // now, and the dialog appears only if an activity is later created from saved state.
        Activity currActivity = GeoFlyerApp.getInstance().getCurrentActivity();
        AlertDialog dialog = null;
        if (currActivity != null) {
            dialog = inBuilder.onBuildDialog(currActivity);
            dialog.show();
        }

		Log.d("RegisterLifecycle", "RegisterAlertDialogLifecycle done");
        // The caller keeps the registration in its own field (the message box's, or the
        // single-choice dialog's), so one open dialog of each kind is unregistered on its dismiss.
        AlertDialogLifecycle lifecycle = new AlertDialogLifecycle(inBuilder, dialog, currActivity);
		// Registered on the application, so the callbacks see every activity until the dialog's
		// dismiss listener unregisters them.
		GeoFlyerApp.getInstance().registerActivityLifecycleCallbacks(lifecycle);
        return lifecycle;
    }

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
    private boolean UnregisterAlertDialogLifecycle(AlertDialogLifecycle inLifecycle) {
		Log.d("UnregisterLifecycle", "UnregisterAlertDialogLifecycle done");
        // Always returns true, and both callers ignore the result.
        GeoFlyerApp.getInstance().unregisterActivityLifecycleCallbacks(inLifecycle);
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
	// calls to the C++ application
	///////////////////////////////////////////////////////////////////////////	
	native private static boolean C_ExecuteCommand(String inCmd);

	/**
	 * Each instance callback passes mCppObj so the native side finds the peer that asked.
	 * C_OnUserChoice gets a button index from 0 to 2, a list index, or a negative DialogInterface
	 * code, depending on the dialog.
	 */
	native private void C_OnUserChoice(long inCppObj, int inChoice);	
	native private void C_OnWaitingDlogCancel(long inCppObj);

    /**
     * Receives the username, password and remember-login flag as read from the dialog when login
     * was pressed.
     */
    native private void C_OnLoginDlogLogin(long inCppObj, String inUser,
                                           String inPassword, boolean inRememberLogin);	
	native private void C_OnLoginDlogCancel(long inCppObj);

    native private void C_OnEditDlogEnter(long inCppObj, String inEditText);
    native private void C_OnEditDlogCancel(long inCppObj);
}
