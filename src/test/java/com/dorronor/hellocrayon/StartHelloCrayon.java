package com.dorronor.hellocrayon;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The start, not a test: launches HelloCrayon in its host (Robolectric), plays the GL host's part
// and prints what a person would see and what the engine received.
@RunWith(RobolectricTestRunner.class)
public class StartHelloCrayon {

	@Test
	public void start() {
		HelloCrayon act = HelloCrayonHost.launch(Environment.MEDIA_MOUNTED).get();
		// One frame is drawn so that onFrame appears among the printed engine lines.
		HelloCrayonHost.surfaceChanged(act, 800, 480).onDrawFrame(null);

		System.out.println("== HelloCrayon started ==");
		System.out.println("content view: " + tree(act.findViewById(android.R.id.content)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("dialog showing: " + (dialog != null && dialog.isShowing()));
		System.out.println("billing enabled: " + HelloCrayon.isIAPEnabled());
		for (String line : HelloCrayonHost.vfLines())
			System.out.println("VF: " + line);
	}

	/**
	 * A group prints as "Name [child, child]", while a leaf or an empty group prints only its
	 * class name.
	 */
	private static String tree(View view) {
		String s = view.getClass().getSimpleName();
		if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
			s += " [";
			for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++)
				s += (n > 0 ? ", " : "") + tree(((ViewGroup) view).getChildAt(n));
			s += "]";
		}
		return s;
	}
}
