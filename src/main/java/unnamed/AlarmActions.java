/*
 * Builds the app's broadcast action names by appending a fixed suffix to the package name, so two
 * installs with different packages do not share actions.
 */
package unnamed;

import android.content.Context;

/** Broadcast actions of the alarm; senders set the intent's package to the app's own. */
public class AlarmActions
{
	public static String getSilenceAction(Context context)
	{
		return context.getPackageName() + ".SILENCE";
	}

	public static String getDeactivateAction(Context context)
	{
		return context.getPackageName() + ".DEACTIVATE";
	}

	public static String getLightAction(Context context)
	{
		return context.getPackageName() + ".LIGHT";
	}
}
