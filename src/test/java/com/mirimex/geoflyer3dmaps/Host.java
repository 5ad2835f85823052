/*
 * Emulates the Android activity host for Robolectric tests. Launch builds and sets up activities,
 * Follow picks up starts, finishes and resumes after each looper idle, and Finish hands results
 * back and resumes the activity below. Run is the pump tests call after every action: it lets the
 * map's GL thread catch up and advances the main looper clock in 50 ms steps. EndProcess and
 * NewProcess reset the app's static state by reflection, so that a test or a relaunch begins like
 * a new process. Screen renders the visible texts for the log and for asserts.
 */
package com.mirimex.geoflyer3dmaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android host as far as the app needs it under Robolectric: it launches the activities that
 * the app starts, keeps the back stack, runs each activity's lifecycle, hands results back to the
 * activity that asked for them, runs the main looper, and keeps the intents meant for other apps.
 */
class Host {
	/**
	 * One back stack entry. requester and requestCode say where the result goes. resumed tracks
	 * whether Host has resumed the controller, so that pause and stop are only called to match it.
	 */
	static class Entry {
		ActivityController<? extends Activity> controller;
		Entry requester;
		Intent intent;
		int requestCode;
		boolean resumed;
	}

	final List<Entry> stack = new ArrayList<>();
	/** Where each screen reached is printed, or null. */
	java.io.PrintStream log;
	/**
	 * The last screen text printed, so that a log line appears only when the screen changes.
	 */
	private String mShown = "";
	/**
	 * Intents with no component, or whose class is not found, in the order they were started.
	 * Tests read them instead of another app being launched.
	 */
	final List<Intent> external = new ArrayList<>();
	/**
	 * The most recently built activity, whose shadow is used to read started activities. It stays
	 * null until the first launch, so nothing is read before then.
	 */
	private Activity mAnyActivity;

	/** Starts the activity as the launcher or another app would. */
	Activity Start(Intent inIntent) {
		// A requestCode of -1 means no result is handed back when this entry finishes.
		Launch(inIntent, null, -1);
		Run();
		return Top();
	}

	Activity StartApp() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
		return Start(intent);
	}

	Activity Top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Runs the main looper for a while (its clock included), following every activity change. */
	void Run() {
		Run(3000);
	}

	void Run(int inMillis) {
		// Each step covers 50 ms of looper time, so Run(3000) makes 60 steps and Run(100) makes
		// two.
		for (int t = 0; t < inMillis; t += 50) {
			try {
				Thread.sleep(5); // the GL thread and other threads of the app go on meanwhile
				// and what was queued on the map's GL thread so far is done
				if (View3DController.sView3DController != null && GeoFlyer3dSurface.sFlyer3dSurface != null) {
					java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
					GeoFlyer3dSurface.sFlyer3dSurface.queueEvent(done::countDown);
					done.await(200, java.util.concurrent.TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Advances the looper clock by 50 ms, running the posted and delayed tasks that come
			// due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Each change can post more work, and each idle can start or finish activities, so the
			// two alternate until Follow finds nothing left to do.
			while (Follow())
				shadowOf(Looper.getMainLooper()).idle();
			if (log != null && !Screen().equals(mShown))
				log.println(mShown = Screen());
		}
	}

	/** Back, as the device's button gives it to the top activity. */
	void Back() {
		Top().onBackPressed();
		Run();
	}

	private boolean Follow() {
		boolean changed = false;
		ShadowActivity.IntentForResult started;
		// Drains every activity start recorded since the last call.
		while (mAnyActivity != null
				&& (started = shadowOf(mAnyActivity).getNextStartedActivityForResult()) != null) {
			// The requester is the topmost entry that is not finishing, so a start made by an
			// activity that also finished itself is credited to the one below it.
			Entry requester = null;
			for (Entry e : stack)
				if (!e.controller.get().isFinishing())
					requester = e;
			Launch(started.intent, requester, started.requestCode);
			changed = true;
		}
		// Walks from the top down and removes every finishing entry, including a whole stack
		// marked by FLAG_ACTIVITY_CLEAR_TASK.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			if (e.controller.get().isFinishing()) {
				Finish(e);
				changed = true;
			}
		}
		Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// An entry that ends up on top without being resumed, for example when Finish skipped one
		// that was finishing, is restarted and resumed here.
		if (top != null && !top.resumed) {
			top.controller.restart().resume();
			top.resumed = true;
			changed = true;
		}
		return changed;
	}

	@SuppressWarnings("unchecked")
	private void Launch(Intent inIntent, Entry inRequester, int inRequestCode) {
		Class<? extends Activity> cls = null;
		try {
			// Only classes that can be loaded here can be built. Otherwise the intent goes to
			// external, no entry is made, and the stack and its top stay as they were.
			if (inIntent.getComponent() != null)
				cls = (Class<? extends Activity>) Class.forName(inIntent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			cls = null;
		}
		if (cls == null) {
			external.add(inIntent);
			return;
		}
		// This only marks the old entries. Follow removes them later, once the new activity is up.
		if ((inIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
			for (Entry e : stack)
				e.controller.get().finish();
		// As Android does: the old one pauses, the new one comes up, then the old one stops.
		Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (top != null && top.resumed)
			top.controller.pause();
		Entry e = new Entry();
		e.intent = inIntent;
		e.requester = inRequester;
		e.requestCode = inRequestCode;
		stack.add(e);
		// setup runs create, start and resume and makes the activity visible, which is why resumed
		// is set to true right after.
		e.controller = Robolectric.buildActivity(cls, inIntent);
		// Set before setup, so that starts made while the new activity is being created are read
		// through it.
		mAnyActivity = e.controller.get();
		e.controller.setup();
		e.resumed = true;
		if (top != null && top.resumed) {
			top.controller.stop();
			top.resumed = false;
		}
	}

	/** As Android does: pause, the result to the one that asked, the one below back, then stop. */
	private void Finish(Entry e) {
		// The entry is removed first, so the stack's top is now the entry it uncovers, and Follow
		// will not meet it again.
		stack.remove(e);
		if (e.resumed)
			e.controller.pause();
		// A result goes only to a requester still on the stack, and only for a start with a
		// requestCode of zero or more. It carries the entry's start intent, the result code and
		// the result data.
		if (e.requester != null && e.requestCode >= 0 && stack.contains(e.requester)) {
			ShadowActivity finished = shadowOf(e.controller.get());
			shadowOf(e.requester.controller.get()).receiveResult(e.intent, finished.getResultCode(),
					finished.getResultIntent());
		}
		Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// The entry below is resumed only if the finished one was the resumed one, and only if the
		// one below is not finishing itself. Otherwise an activity about to be removed would be
		// resumed.
		if (e.resumed && top != null && !top.resumed && !top.controller.get().isFinishing()) {
			top.controller.restart().resume();
			top.resumed = true;
		}
		// The finished entry is stopped and destroyed last, after the one below is back.
		e.controller.stop().destroy();
	}

	/** The texts a person sees on the top activity and on the dialog shown over it. */
	String Screen() {
		StringBuilder out = new StringBuilder();
		Activity top = Top();
		// The result is the top activity's simple class name and a colon, then each visible
		// non-empty text in brackets in view tree order. A showing dialog's texts follow on a new
		// line after "dialog:".
		out.append(top == null ? "(no activity)" : top.getClass().getSimpleName()).append(":");
		if (top != null)
			Texts(top.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("\n  dialog:");
			Texts(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void Texts(View v, StringBuilder out) {
		// A hidden view skips its whole subtree, so no text inside a GONE or INVISIBLE group is
		// listed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(" [").append(((TextView) v).getText()).append("]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				Texts(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * Ends the app's process: the next test starts, like a new process, with the app's and the
	 * engine's static state as first loaded (each class's static initializer runs again).
	 */
	static void EndProcess() throws Exception {
		String pkg = "com/mirimex/geoflyer3dmaps";
		List<Class<?>> classes = new ArrayList<>();
		// Only directory entries of the classpath are scanned; classes inside jars are left as
		// they are.
		for (URL url : java.util.Collections.list(Host.class.getClassLoader().getResources(pkg)))
			if (url.getProtocol().equals("file"))
				Collect(new File(url.toURI()), "com.mirimex.geoflyer3dmaps", classes);
		// the support library's FileProvider keeps the folders of the process it first served
		java.lang.reflect.Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		paths.setAccessible(true);
		((java.util.Map<?, ?>) paths.get(null)).clear();
		// The key is false for every class but GeoFlyerApp, and List.sort is stable, so
		// GeoFlyerApp is cleared and initialised again last.
		classes.sort(java.util.Comparator.comparing(c -> c == GeoFlyerApp.class));
		// Every class is cleared before any initializer runs, so no initializer reads a value left
		// over from the old process.
		for (Class<?> cls : classes)
			ClearFields(cls, null);
		for (Class<?> cls : classes) {
			try {
				// The method is looked up by name on each collected class and invoked with no
				// instance.
				Method init = cls.getDeclaredMethod("__staticInitializer__");
				init.setAccessible(true);
				init.invoke(null);
			} catch (NoSuchMethodException e) {
				// no static state
			}
		}
	}

	/**
	 * Android ends the app's process and starts it again for an intent: no activity is left, and
	 * the application is created anew (its fields as new, then its onCreate).
	 */
	void NewProcess() throws Exception {
		// The controllers are dropped without being paused or destroyed, as when a process is
		// killed.
		stack.clear();
		EndProcess();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Resets the instance fields of the running Application object. This needs that object to
		// be a GeoFlyerApp, because Field.set on an object of another class throws.
		ClearFields(GeoFlyerApp.class, app);
		((List<?>) org.robolectric.util.ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks")).clear();
		app.onCreate();
	}

	/** Sets the class's non-final fields to their defaults: the static ones, or the object's. */
	private static void ClearFields(Class<?> inCls, Object inObject) throws IllegalAccessException {
		for (java.lang.reflect.Field f : inCls.getDeclaredFields()) {
			int mod = f.getModifiers();
			// Static fields are chosen when inObject is null and instance fields otherwise. Final
			// and compiler-generated fields are kept.
			if (java.lang.reflect.Modifier.isStatic(mod) == (inObject == null)
					&& !java.lang.reflect.Modifier.isFinal(mod) && !f.isSynthetic()) {
				f.setAccessible(true);
				// Element 0 of a new one-element array of the field's type is that type's default:
				// null, 0 or false.
				f.set(inObject, java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(f.getType(), 1), 0));
			}
		}
	}

	private static void Collect(File inDir, String inPkg, List<Class<?>> out) throws Exception {
		for (File f : inDir.listFiles()) {
			String name = f.getName();
			if (f.isDirectory())
				Collect(f, inPkg + "." + name, out);
			else if (name.endsWith(".class") && !name.startsWith("R$") && !name.equals("R.class")) {
				// Strips the six characters of ".class". Nested classes keep their $ name, which
				// Class.forName accepts. Loading with initialize set to false runs no static
				// initializer at this point.
				Class<?> cls = Class.forName(inPkg + "." + name.substring(0, name.length() - 6), false,
						Host.class.getClassLoader());
				// Enums, interfaces, Host itself and classes whose names end in Test are left out,
				// so their static state survives.
				if (!cls.isEnum() && !cls.isInterface() && cls != Host.class && !cls.getName().endsWith("Test"))
					out.add(cls);
			}
		}
	}
}
