/*
 * A new-password dialog that first asks for and checks the current password.
 */
package unnamed;

import android.content.Context;

public class ChangePasswordDialog extends NewPasswordDialog
{
	public ChangePasswordDialog(Context context)
	{
		super(context, true);
	}
}
