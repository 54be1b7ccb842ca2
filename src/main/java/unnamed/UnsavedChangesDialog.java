/*
 * Asks whether to save or discard unsaved changes and runs the matching listener that the caller
 * passes in. Both listeners get a null view, so they must not rely on their argument.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class UnsavedChangesDialog extends AlertDialog
{
	public UnsavedChangesDialog(Context context, final View.OnClickListener save, final View.OnClickListener discard)
	{
		super(context);
		setMessage(context.getString(R.string.unsaved_changes));
		setButton(BUTTON_POSITIVE, context.getString(R.string.save), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				save.onClick(null);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.discard), new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				discard.onClick(null);
			}
		});
	}
}
