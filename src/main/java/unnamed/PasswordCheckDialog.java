/*
 * Asks for the unlock password and records whether it matched. With deactivate, a right answer
 * sends the deactivate broadcast, addressed only to this app's package. Callers can read the
 * result with isPasswordCorrect() after OK.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Asks the unlock password; with deactivate, the right one disarms through the deactivate broadcast. */
public class PasswordCheckDialog extends AlertDialog
{
	/**
	 * Stays false until OK is pressed, and is set again on each press.
	 */
	private boolean	passwordCorrect;

	public PasswordCheckDialog(final Context context, final boolean deactivate)
	{
		super(context);
		LinearLayout form = AppUtils.newForm(context);
		final EditText password = AppUtils.addField(form, R.string.password, InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		setView(form);
		setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Loads settings fresh, so a password changed elsewhere counts.
				passwordCorrect = new AlarmSettings(context).isPassword(password.getText().toString());
				if (!passwordCorrect)
					AppUtils.showMessage(context, context.getString(R.string.password_wrong));
				else if (deactivate)
					context.sendBroadcast(new Intent(AlarmActions.getDeactivateAction(context)).setPackage(context
							.getPackageName()));
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancelar), (OnClickListener) null);
	}

	/**
	 * Reports the result of the most recent OK press.
	 */
	public boolean isPasswordCorrect()
	{
		return passwordCorrect;
	}
}
