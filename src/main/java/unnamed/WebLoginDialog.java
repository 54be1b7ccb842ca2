/*
 * Validates the address on the main thread, then runs the login call on an AsyncTask background
 * thread and handles the answer back on the main thread.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** Logs in to the web account, or creates it; the account and its confirmation are stored. */
public class WebLoginDialog extends AlertDialog
{
	public WebLoginDialog(final Context context, final ConfigurationCallback callback)
	{
		super(context);
		LinearLayout form = AppUtils.newForm(context);
		final EditText email = AppUtils.addField(form, R.string.email, InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		final EditText password = AppUtils.addField(form, R.string.password, InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		setView(form);
		setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The field values are read here, on the main thread, and captured as finals for
				// the background task.
				final String address = email.getText().toString();
				final String secret = password.getText().toString();
				// An invalid address shows a message, and the dialog still closes because the
				// button dismisses it.
				if (!AppUtils.isValidEmail(address))
				{
					AppUtils.showMessage(context, context.getString(R.string.email_invalido));
					return;
				}
				new AsyncTask<Void, Void, JSONObject>()
				{
					@Override
					protected JSONObject doInBackground(Void... params)
					{
						return WebApi.call("login", new RequestParam("email", address), new RequestParam("password", secret),
								new RequestParam("deviceId", AppUtils.getDeviceId(context)));
					}

					@Override
					protected void onPostExecute(JSONObject result)
					{
						// A failed or unreachable call gives an empty object, so success reads
						// false and the failure message is shown.
						if (result.optBoolean("success"))
						{
							boolean confirmed = result.optBoolean("confirmed");
							// A successful login stores the account even when it is unconfirmed;
							// the confirmed flag decides which message follows.
							new AlarmSettings(context).setAccount(address, confirmed);
							AppUtils.showMessage(context, context.getString(confirmed ? R.string.login_ok : R.string.login_new));
						}
						else
							AppUtils.showMessage(context, context.getString(R.string.login_failed));
						// Runs after success and after failure, so the caller's admin state is
						// refreshed either way.
						callback.refreshAdminState();
					}
				}.execute();
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancelar), (OnClickListener) null);
	}
}
