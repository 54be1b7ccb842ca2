/*
 * Shows a numeric field filled with the stored SMS code and saves the edited text through
 * settings.setSmsCode when OK is pressed. Cancel has no listener, so it only closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Edits and stores the SMS trigger code. */
public class SmsCodeDialog extends AlertDialog
{
	public SmsCodeDialog(Context context, final AlarmSettings settings)
	{
		super(context);
		LinearLayout form = AppUtils.newForm(context);
		final EditText code = AppUtils.addField(form, R.string.sms_code, InputType.TYPE_CLASS_NUMBER);
		code.setText(settings.smsCode);
		setView(form);
		setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				settings.setSmsCode(code.getText().toString());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancelar), (OnClickListener) null);
	}
}
