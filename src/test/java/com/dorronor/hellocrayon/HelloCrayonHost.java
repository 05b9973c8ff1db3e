package com.dorronor.hellocrayon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// Plays the host's part around HelloCrayon: the device (storage, OpenGL ES 2.0), the wait for
// the 5-second timer, and the GL surface calls that Robolectric never makes.
class HelloCrayonHost {

	static ActivityController<HelloCrayon> launch(String storageState) {
		ShadowEnvironment.setExternalStorageState(storageState);
		ActivityController<HelloCrayon> controller = Robolectric.buildActivity(HelloCrayon.class).setup();
		HelloCrayon act = controller.get();
		ConfigurationInfo gles2 = new ConfigurationInfo();
		// The major version sits in the high 16 bits, so 0x20000 is 2.0.
		gles2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
		// Setup does not add the GL view; it appears later, so the test waits for it.
		waitFor(() -> glView(act) != null);
		return controller;
	}

	// The GL host: the surface is created and sized, which initialises the engine.
	static actFrameVfRenderer surfaceChanged(HelloCrayon act, int width, int height) {
		// This is a fresh renderer driven by hand, because no GL thread runs here.
		actFrameVfRenderer renderer = new actFrameVfRenderer(act);
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, width, height);
		idle();
		return renderer;
	}

	static GLSurfaceView glView(Activity act) {
		// A GLSurfaceView is found only as the first child of the content view's first child;
		// otherwise this gives null.
		View content = ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		if (content instanceof ViewGroup && ((ViewGroup) content).getChildAt(0) instanceof GLSurfaceView)
			return (GLSurfaceView) ((ViewGroup) content).getChildAt(0);
		return null;
	}

	// What the engine received, one line a call
	static List<String> vfLines() {
		List<String> lines = new ArrayList<>();
		// Only lines logged under the tag "VF" count as engine calls.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VF"))
			lines.add(item.msg);
		return lines;
	}

	// Runs what is posted to the main looper
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the main looper until the condition holds (other threads post to it), for 15 s at most.
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try {
				// The 20 ms pause lets other threads post between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
