// Stand-in for the Android support library's ContextCompat (no registry here serves it):
// only the call HelloCrayon makes, handed on to the framework's own Context.checkSelfPermission.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	/**
	 * Unlike the support library, this needs API 23's Context.checkSelfPermission.
	 */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
