/*
 * Checks start-up in two cases. With storage mounted, a progress dialog shows and the engine waits
 * until the GL surface is sized; sizing sends onInit and hides the dialog. With storage removed,
 * an error dialog shows, and its OK button finishes the activity.
 */
package com.dorronor.hellocrayon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchInitialisesEngineLandscapeAndDismissesProgress() {
		HelloCrayon act = HelloCrayonHost.launch(Environment.MEDIA_MOUNTED).get();
		assertNotNull(HelloCrayonHost.glView(act));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertFalse(HelloCrayon.isVFInit());

		// The surface is 480 wide and 800 high, yet onInit gets 800, 480, with the larger side
		// first.
		HelloCrayonHost.surfaceChanged(act, 480, 800);

		String expected = "onInit(" + act.getApplicationInfo().sourceDir + ", " + act.getApplicationInfo().dataDir
				+ ", " + act.getExternalFilesDir(null).getAbsolutePath() + ", HelloCrayon, 800, 480)";
		assertTrue(HelloCrayonHost.vfLines().contains(expected));
		assertTrue(HelloCrayon.isVFInit());
		assertFalse(progress.isShowing());
	}

	@Test
	public void unmountedStorageDialogOkFinishes() {
		HelloCrayon act = HelloCrayonHost.launch(Environment.MEDIA_REMOVED).get();
		AlertDialog storage = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("Cannot Find Device Storage for App Data", shadowOf(storage).getMessage());
		// The activity stays open until the dialog is answered.
		assertFalse(act.isFinishing());

		storage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HelloCrayonHost.idle();
		assertTrue(act.isFinishing());
	}
}
