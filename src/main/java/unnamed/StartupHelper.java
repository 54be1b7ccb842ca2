/*
 * Stores the time of the first start in the default shared preferences. The value is written only
 * while the key is missing, so later starts keep the first time.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StartupHelper
{
	static final String	FIRST_START	= "firstStart";

	/** Records the time of the app's first start, once. */
	public static void onAppStart(Activity activity)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (!prefs.contains(FIRST_START))
			prefs.edit().putLong(FIRST_START, System.currentTimeMillis()).commit();
	}
}
