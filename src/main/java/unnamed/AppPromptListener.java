/*
 * Handles the rate prompt's buttons. Rate and No thanks set the done flag that AppPrompt checks,
 * and Rate also opens the app's Play Store page; Later changes nothing, so the prompt comes back.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

/** Rate opens the store page and ends the prompts; No thanks ends them; Later leaves them on. */
public class AppPromptListener implements DialogInterface.OnClickListener
{
	private final Activity	activity;

	public AppPromptListener(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Later returns before the flag is written.
		if (which == DialogInterface.BUTTON_NEUTRAL)
			return;
		// Written before the store page opens, so the prompt ends even if the page does not open.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(AppPrompt.PROMPT_DONE, true).commit();
		if (which == DialogInterface.BUTTON_POSITIVE)
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
					+ activity.getPackageName())));
	}
}
