/*
 * Shows the rate prompt once the given number of days has passed since the stored first start,
 * unless it has already been answered for good. The caller sets the delay, the listener and
 * whether the prompt can be cancelled, then calls show(); the listener marks it done.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The rate-this-app prompt, shown once the delay has passed since the first start until answered for good. */
public class AppPrompt
{
	/**
	 * Shared with AppPromptListener, which sets this key.
	 */
	static final String							PROMPT_DONE	= "promptDone";

	private final Activity						activity;
	private long								delayDays;
	private DialogInterface.OnClickListener	listener;
	private boolean								cancelable	= true;

	public AppPrompt(Activity activity)
	{
		this.activity = activity;
	}

	public AppPrompt setDelay(long days)
	{
		delayDays = days;
		return this;
	}

	public AppPrompt setListener(DialogInterface.OnClickListener listener)
	{
		this.listener = listener;
		return this;
	}

	public AppPrompt setCancelable(boolean cancelable)
	{
		this.cancelable = cancelable;
		return this;
	}

	public void show()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// With no first-start record the time is taken as now, so the elapsed time is 0 and only a
		// delay of 0 shows the prompt.
		long firstStart = prefs.getLong(StartupHelper.FIRST_START, System.currentTimeMillis());
		// delayDays is a long, so the product is too. For example, 3 days gives 259200000 ms.
		if (prefs.getBoolean(PROMPT_DONE, false) || System.currentTimeMillis() - firstStart < delayDays * 24 * 3600 * 1000)
			return;
		// One listener handles all three buttons and tells them apart by the button id.
		new AlertDialog.Builder(activity).setMessage(R.string.rate_text).setCancelable(cancelable)
				.setPositiveButton(R.string.rate, listener).setNeutralButton(R.string.later, listener)
				.setNegativeButton(R.string.no_thanks, listener).show();
	}
}
