/*
 * Explains device admin and cannot be cancelled by back or an outside tap. OK asks the callback to
 * request admin, and Cancel only refreshes the admin state.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Explains device admin; OK asks the system to enable it. */
public class EnableAdminDialog extends AlertDialog
{
	public EnableAdminDialog(Context context, final ConfigurationCallback callback)
	{
		super(context);
		setMessage(context.getString(R.string.device_admin_description));
		// Forces a choice of one of the two buttons.
		setCancelable(false);
		setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				callback.requestDeviceAdmin();
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancelar), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Lets the screen redraw its admin state without making a request.
				callback.refreshAdminState();
			}
		});
	}
}
