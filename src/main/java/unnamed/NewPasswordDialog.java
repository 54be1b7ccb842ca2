/*
 * Asks for a new unlock password twice, and with askCurrent also for the current one. OK checks
 * the fields in order and shows the first error it finds; only when all checks pass does it store
 * the new password's hash.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Stores a new unlock password, given twice; ChangePasswordDialog asks the current one first. */
public class NewPasswordDialog extends AlertDialog
{
	public NewPasswordDialog(Context context)
	{
		this(context, false);
	}

	protected NewPasswordDialog(final Context context, boolean askCurrent)
	{
		super(context);
		final AlarmSettings settings = new AlarmSettings(context);
		// Masked text for every field.
		int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		LinearLayout form = AppUtils.newForm(context);
		// Only the protected constructor with true adds this field; the public one passes false.
		final EditText current = askCurrent ? AppUtils.addField(form, R.string.password_current, type) : null;
		final EditText password = AppUtils.addField(form, R.string.password, type);
		final EditText repeat = AppUtils.addField(form, R.string.password_repeat, type);
		setView(form);
		setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String text = password.getText().toString();
				// Order of checks: the current password is checked first, then empty fields, then
				// a mismatch, so a wrong current password is reported even when the new fields are
				// empty.
				if (current != null && !settings.isPassword(current.getText().toString()))
					AppUtils.showMessage(context, context.getString(R.string.password_wrong));
				else if (text.isEmpty() || repeat.getText().length() == 0)
					AppUtils.showMessage(context, context.getString(R.string.password_empty));
				else if (!text.equals(repeat.getText().toString()))
					AppUtils.showMessage(context, context.getString(R.string.password_mismatch));
				else
					settings.setPassword(text);
			}
		});
		// Cancel closes the dialog and changes nothing.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancelar), (OnClickListener) null);
	}
}
