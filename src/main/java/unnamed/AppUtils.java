/*
 * Holds static helpers for the dialogs and settings. They show OK-only messages, build vertical
 * forms of text fields, validate emails, read the first Google account name, get a device id and
 * check connectivity. The account and device-id lookups swallow exceptions and return fallbacks.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.LinearLayout;

public class AppUtils
{
	public static void showMessage(Context context, String text)
	{
		// No dismiss action.
		showMessageThen(context, text, null);
	}

	public static void showMessageThen(Context context, String text, DialogInterface.OnDismissListener onDismiss)
	{
		AlertDialog dialog = new AlertDialog.Builder(context).setMessage(text).setPositiveButton(R.string.button_ok, null)
				.create();
		// A null listener leaves the dismiss with no extra action.
		dialog.setOnDismissListener(onDismiss);
		dialog.show();
	}

	/** Adds a field with the given hint and input type to a dialog's form. */
	public static EditText addField(LinearLayout form, int hint, int inputType)
	{
		// The field uses the form's context, so it matches the dialog's theme.
		EditText field = new EditText(form.getContext());
		field.setHint(hint);
		field.setInputType(inputType);
		form.addView(field);
		return field;
	}

	public static LinearLayout newForm(Context context)
	{
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		return form;
	}

	public static boolean isValidEmail(CharSequence email)
	{
		// Empty or null text fails before the pattern is tried.
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** The first Google account's name, or "" when there is none or it can't be read. */
	public static String getAccountEmail(Context context)
	{
		try
		{
			// Reading accounts can throw without the needed permission; that case and an empty
			// array both return "".
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			if (accounts.length > 0)
				return accounts[0].name;
		}
		catch (Exception e)
		{}
		return "";
	}

	/** The IMEI where it can be read, else the ANDROID_ID. */
	public static String getDeviceId(Context context)
	{
		try
		{
			// getDeviceId throws SecurityException without phone state permission, and the catch
			// then falls through to ANDROID_ID.
			String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (!TextUtils.isEmpty(imei))
				return imei;
		}
		catch (Exception e)
		{}
		// Also used when the IMEI is null or empty.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isOnline(Context context)
	{
		// No active network gives null, which counts as offline.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
