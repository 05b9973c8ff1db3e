// Stand-in for the Android support library's ActivityCompat (no registry here serves it):
// only the call HelloCrayon makes, handed on to the framework's own Activity.requestPermissions.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	/**
	 * Unlike the support library, this has no fallback for API levels below 23.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
