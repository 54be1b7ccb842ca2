/*
 * Tells the user that a named app is missing. OK opens that package's Play Store page, and Cancel
 * only closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Says that an app is not installed; OK opens its store page. */
public class AppMissingDialog extends AlertDialog
{
	public AppMissingDialog(final Context context, final String packageName, String appName)
	{
		super(context);
		setMessage(String.format(context.getString(R.string.app_missing), appName));
		setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Started from the dialog's context, so that context must be able to start
				// activities.
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancelar), (DialogInterface.OnClickListener) null);
	}
}
