/*
 * Shows a loading message that back and outside taps cannot close.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog extends ProgressDialog
{
	public LoadingDialog(Context context)
	{
		super(context);
		setMessage(context.getString(R.string.loading));
		setCancelable(false);
	}
}
