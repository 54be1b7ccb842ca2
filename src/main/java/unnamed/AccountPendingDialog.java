/*
 * Tells the user that the stored account email is waiting for confirmation. Check asks the server
 * on a background task and, once confirmed, stores the account as confirmed; otherwise it shows
 * the pending text again. Other account clears the stored account and opens WebLoginDialog. Both
 * paths end with the callback refreshing the admin state.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.json.JSONObject;

/** For an account not yet confirmed: Check asks the server again, Other account clears it. */
public class AccountPendingDialog extends AlertDialog
{
	public AccountPendingDialog(final Context context, final ConfigurationCallback callback)
	{
		super(context);
		final AlarmSettings settings = new AlarmSettings(context);
		// Built once and reused as the retry message when the server says the account is still
		// unconfirmed.
		final String pending = String.format(context.getString(R.string.account_pending), settings.accountEmail);
		setMessage(pending);
		setButton(BUTTON_POSITIVE, context.getString(R.string.check), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				new AsyncTask<Void, Void, JSONObject>()
				{
					@Override
					protected JSONObject doInBackground(Void... params)
					{
						// Sends the account email and this device's id.
						return WebApi.call("checkAccount", new RequestParam("email", settings.accountEmail),
								new RequestParam("deviceId", AppUtils.getDeviceId(context)));
					}

					@Override
					protected void onPostExecute(JSONObject result)
					{
						// optBoolean gives false when the key is missing, which counts as still
						// pending.
						if (result.optBoolean("confirmed"))
						{
							// Keeps the same email and marks it confirmed in preferences and
							// fields.
							settings.setAccount(settings.accountEmail, true);
							AppUtils.showMessage(context, context.getString(R.string.login_ok));
						}
						else
							AppUtils.showMessage(context, pending);
						// Runs on both outcomes so the caller's screen matches the stored account
						// state.
						callback.refreshAdminState();
					}
				}.execute();
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.other_account), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Stores an empty, unconfirmed account before the new login starts.
				settings.setAccount("", false);
				callback.refreshAdminState();
				new WebLoginDialog(context, callback).show();
			}
		});
	}
}
