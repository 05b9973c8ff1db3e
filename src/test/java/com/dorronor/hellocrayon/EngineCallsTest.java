/*
 * Calls the actFrameVfJni entry points the way the native engine does and checks what the activity
 * does with them: dialogs, toasts, key and lifecycle forwarding, sound playback, and image
 * picking, saving and sharing. Answers sent back to the engine are read from the "VF" log lines.
 * Because they arrive from the GL thread, the tests poll with awaitEngine rather than asserting at
 * once. Dialog buttons and activity results take effect only once the main looper runs, so click,
 * pick and the explicit idle calls run it after each action.
 */
package com.dorronor.hellocrayon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// The engine's calls into the app, made as the native engine would make them
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {

	/**
	 * Kept alongside the activity so a test can drive its lifecycle through pause, stop, destroy
	 * and recreate.
	 */
	ActivityController<HelloCrayon> controller;
	HelloCrayon act;

	@Before
	public void launch() {
		controller = HelloCrayonHost.launch(Environment.MEDIA_MOUNTED);
		act = controller.get();
	}

	static AlertDialog latestDialog() {
		// Robolectric's latest shown AlertDialog; each engine popup is checked through it right
		// after the call that opens it.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(int button) {
		latestDialog().getButton(button).performClick();
		// The button's handler posts its work to the main looper, so running the looper makes its
		// effect visible.
		HelloCrayonHost.idle();
	}

	// The engine's answer arrives on the GL thread
	static void awaitEngine(String line) {
		// Runs the main looper between checks, for up to 15 seconds, until the given engine line
		// is logged.
		HelloCrayonHost.waitFor(() -> HelloCrayonHost.vfLines().contains(line));
	}

	@Test
	public void backKeyAndExitApp() {
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key is forwarded to the engine as onButtonBack().
		assertTrue(HelloCrayonHost.vfLines().contains("onButtonBack()"));

		actFrameVfJni.exitApp();
		assertEquals("Exit App", shadowOf(latestDialog()).getTitle());
		click(DialogInterface.BUTTON_NEGATIVE);
		// Cancelling the Exit App dialog leaves the activity running; confirming it finishes the
		// activity.
		assertFalse(act.isFinishing());

		actFrameVfJni.exitApp();
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(act.isFinishing());
	}

	@Test
	public void lifecycleReachesEngineOnlyOnceInitialised() {
		controller.pause().resume();
		actFrameVfRenderer renderer = HelloCrayonHost.surfaceChanged(act, 800, 480);
		// Pause and resume made before the engine is initialised are not passed on.
		assertFalse(HelloCrayonHost.vfLines().contains("onPause()"));
		assertFalse(HelloCrayonHost.vfLines().contains("onResume()"));

		ShadowLog.clear();
		// A further onSurfaceCreated on an initialised engine is reported as onResume(), and is
		// followed by one frame, then pause and destroy in that order.
		renderer.onSurfaceCreated(null, null);
		renderer.onDrawFrame(null);
		controller.pause().stop().destroy();
		assertEquals(java.util.Arrays.asList("onResume()", "onFrame()", "onPause()", "onDestroy()"),
				HelloCrayonHost.vfLines());
		// Destroying the activity releases the billing helper.
		assertNull(act.mHelper);
	}

	@Test
	public void engineDialogsAnswerOnGlThread() {
		actFrameVfJni.popupMessageBoxOk("Title", "Message");
		assertEquals("Message", shadowOf(latestDialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		// The OK box answers 0, and the negative button of the Yes/No box answers 1.
		awaitEngine("onCallbackMessageBox(0)");

		actFrameVfJni.popupMessageBoxYesNo("Title", "Sure?");
		click(DialogInterface.BUTTON_NEGATIVE);
		awaitEngine("onCallbackMessageBox(1)");

		actFrameVfJni.popupMenuWithItems("Pick", new String[] { "Red", "Green", "Blue" });
		shadowOf(latestDialog()).clickOnItem(2);
		HelloCrayonHost.idle();
		// The chosen item's index, 2 for Blue, goes back to the engine.
		awaitEngine("onCallbackPopupMenuSelect(2)");

		actFrameVfJni.showTextToast("Hello");
		// The toast is shown through the main looper, so it can be read only after an idle.
		HelloCrayonHost.idle();
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
	}

	// SoundPool as a device runs it: each load gives a new sound id, play gives a new stream id for a
	// loaded sound and 0 for one that is not loaded, and stop, pause and volume act on a stream id.
	@Implements(SoundPool.class)
	public static class DeviceSoundPool extends ShadowSoundPool {
		/**
		 * Static so the test can read the calls without holding the shadow instance; nothing
		 * resets it between tests, so soundFromAssets clears it before the calls it checks.
		 */
		static final List<String> heard = new ArrayList<>();
		/**
		 * Sound ids that were loaded and not yet unloaded.
		 */
		final Set<Integer> loaded = new HashSet<>();
		int sounds = 0;
		/**
		 * Stream ids start above 100, so the first play returns 101 while sound ids start at 1; a
		 * control handed a sound id instead of a stream id shows up in heard with the wrong
		 * number.
		 */
		int streams = 100;
		int notLoadedPlays = 0;

		@Implementation
		protected int _load(FileDescriptor fd, long offset, long length, int priority) {
			// Any file gets the next id (1, 2, 3 and so on) and counts as loaded at once.
			loaded.add(++sounds);
			return sounds;
		}

		@Implementation
		protected boolean unload(int soundID) {
			return loaded.remove(soundID);
		}

		@Implementation
		protected int _play(int soundID, float left, float right, int priority, int loop, float rate, int playerIId) {
			// One play of an unloaded sound is allowed; a second fails the test, because code that
			// retries until a stream starts would otherwise loop forever when an unloaded sound
			// always returns 0.
			if (!loaded.contains(soundID) && ++notLoadedPlays > 1)
				throw new AssertionError("play spins on sound " + soundID + ", which is not loaded");
			heard.add("play " + soundID + " loop " + loop);
			// An unloaded sound still has its play logged, but it gets stream 0.
			return loaded.contains(soundID) ? ++streams : 0;
		}

		@Implementation
		protected void stop(int streamID) {
			heard.add("stop " + streamID);
		}

		@Implementation
		protected void pause(int streamID) {
			heard.add("pause " + streamID);
		}

		@Implementation
		protected void _setVolume(int streamID, float left, float right) {
			heard.add("volume " + streamID);
		}
	}

	@Test
	@Config(shadows = DeviceSoundPool.class)
	public void soundFromAssets() {
		actFrameVfJni.soundDestruct();
		// Before soundInit, load and play still return 0.
		assertEquals(0, actFrameVfJni.soundLoad("tick.wav", false));
		assertEquals(0, actFrameVfJni.soundPlay(1));

		DeviceSoundPool.heard.clear();
		assertEquals(0, actFrameVfJni.soundInit());
		// music becomes sound 1 and tick sound 2; the unknown asset then returns -1.
		int music = actFrameVfJni.soundLoad("tick.wav", true);
		int tick = actFrameVfJni.soundLoad("tick.wav", false);
		assertEquals(-1, actFrameVfJni.soundLoad("missing.wav", true));
		assertEquals(0, actFrameVfJni.soundPlay(music));
		assertEquals(0, actFrameVfJni.soundPlay(tick));
		assertEquals(0, actFrameVfJni.soundVolume(tick, 0.5f));
		assertEquals(0, actFrameVfJni.soundPause(tick));
		assertEquals(0, actFrameVfJni.soundStop(music));
		// Music loops and a sound plays once; the controls reach the stream that play started
		assertEquals(Arrays.asList("play 1 loop -1", "play 2 loop 0", "volume 102", "pause 102", "stop 101"),
				DeviceSoundPool.heard);

		assertEquals(0, actFrameVfJni.soundPauseAllChannel());
		assertEquals(0, actFrameVfJni.soundResumeAllChannel());
		assertEquals(0, actFrameVfJni.soundStopAllChannel());
		// After release tick is unloaded, so the next play gets stream 0 and uses up the one
		// allowed unloaded play.
		assertEquals(0, actFrameVfJni.soundRelease(tick));
		// A sound that is not loaded is not played, and play returns
		assertEquals(0, actFrameVfJni.soundPlay(tick));
		assertEquals(0, actFrameVfJni.soundDestruct());
		// After soundDestruct, a control call returns -1.
		assertEquals(-1, actFrameVfJni.soundStop(tick));
	}

	// The gallery's content provider: one image whose DATA column holds its path
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Ignores the URI and every query argument and always returns one row, with the path
			// in the DATA column.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
			c.addRow(new Object[] { "/sdcard/DCIM/cat.jpg" });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Opens the picker, checks that it asks for any image through a chooser, and returns the given
	 * URI as the picked result.
	 */
	void pick(String uri) {
		actFrameVfJni.pickImageFile();
		Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
		Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
		// Runs the work that the result handler posted.
		HelloCrayonHost.idle();
	}

	@Test
	public void pickImage() {
		pick("file:///sdcard/My%20Pic.png");
		// A file URI is percent-decoded to its path, with %20 becoming a space.
		awaitEngine("onCallbackPickImageFile(/sdcard/My Pic.png)");

		// Registers Gallery under the authority "gallery", so the next content URI resolves to it
		// and its DATA path is used.
		Robolectric.buildContentProvider(Gallery.class).create("gallery");
		pick("content://gallery/images/1");
		awaitEngine("onCallbackPickImageFile(/sdcard/DCIM/cat.jpg)");

		pick("file:///sdcard/notes.txt");
		// A file that is neither JPG nor PNG is refused with a toast.
		assertEquals("Only JPG, PNG Image Files are supported", ShadowToast.getTextOfLatestToast());

		// No provider answers this authority, so no image path can be found.
		pick("content://nowhere/images/1");
		assertEquals("Cannot Find Selected Image Data", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveImageAsksPermission() {
		String[] write = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		actFrameVfJni.popupShareImage();
		// Saving first asks for write access to external storage; the same request code is used
		// for both answers below.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
		int code = shadowOf(act).getLastRequestedPermission().requestCode;

		act.onRequestPermissionsResult(code, write, new int[] { PackageManager.PERMISSION_DENIED });
		HelloCrayonHost.idle();
		// A denial ends in a toast.
		assertEquals(act.getString(R.string.msg_write_external_denied), ShadowToast.getTextOfLatestToast());

		act.onRequestPermissionsResult(code, write, new int[] { PackageManager.PERMISSION_GRANTED });
		HelloCrayonHost.idle();
		assertEquals("Save Image", shadowOf(latestDialog()).getTitle());
		// Item 1 of the Save Image list is passed back to the engine as its index.
		shadowOf(latestDialog()).clickOnItem(1);
		HelloCrayonHost.idle();
		awaitEngine("onCallbackSaveImage(1)");
	}

	@Test
	public void shareAndSavedImage() throws Exception {
		// The image lies under HelloCrayon in the app's external files dir and is a real 4 by 4
		// PNG.
		File dir = new File(act.getExternalFilesDir(null), "HelloCrayon");
		dir.mkdirs();
		File png = new File(dir, "drawing.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		actFrameVfJni.shareImageFile(png.getPath());
		Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("HelloCrayon Made this Image", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.parse("file://" + png.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

		actFrameVfJni.handleImageSaved("drawing.png");
		HelloCrayonHost.idle();
		assertEquals("Image Saved drawing.png", ShadowToast.getTextOfLatestToast());
		// The saved image is inserted into the external MediaStore images table.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(act.getContentResolver()).getInsertStatements().get(0).getUri());

		shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, null);
		// A successful share result deletes the shared file.
		assertFalse(png.exists());

		// The share result can reach the activity after it was recreated
		controller.recreate();
		// The new instance receives a result for a share it did not start; the test passes if this
		// call does not throw.
		controller.get().onActivityResult(HelloCrayon.REQ_CODE_SHARE_IMAGE, Activity.RESULT_OK, null);
	}
}
