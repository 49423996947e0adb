/*
 * Reads one string from the app's private shared-preferences file and returns an empty string when
 * the key is absent.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
	public static String getPreference(Context context, String name) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"net.gree.gamelib.extraPerferences",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			return prefs.getString(name, "");
		}
		return null;
	}
}
