/*
 * Tells the user a password is required and refreshes the admin state through the callback when it
 * closes.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PasswordRequiredDialog extends AlertDialog
{
	public PasswordRequiredDialog(Context context, final ConfigurationCallback callback)
	{
		super(context);
		setMessage(context.getString(R.string.password_required));
		setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok), (OnClickListener) null);
		// Runs on every dismissal, whether by OK, back or an outside tap.
		setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				callback.refreshAdminState();
			}
		});
	}
}
