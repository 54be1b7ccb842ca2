/*
 * Keeps the alarm settings, account state and unlock password hash in the default
 * SharedPreferences. The constructor and reload() copy every key into public fields, with defaults
 * for missing keys. save() and setPassword() write with commit and then reload, while the
 * single-value setters write one key and update only their own field. Each instance holds its own
 * copy of the fields, so another instance only sees later changes after reload().
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.security.MessageDigest;

/**
 * Every alarm setting, kept in the default SharedPreferences under the field's name. The fields
 * are read in the constructor and again by reload().
 */
public class AlarmSettings
{
	/**
	 * The one store all instances share; the public fields are copies of its values.
	 */
	private final SharedPreferences	prefs;

	/**
	 * Times are in seconds. cameraFacing holds a Camera facing constant, or -1 for no photos.
	 */
	public int		activationTime, triggerTime, sensitivity, model, soundType, photoNumber, cameraFacing;
	public boolean	paranoid, mute, chargerLock, emailVerified, accountConfirmed;
	public String	soundPath, email, accountEmail, smsCode, clientId, passwordHash, unlockPassword;

	public AlarmSettings(Context context)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		reload();
	}

	public void reload()
	{
		// Defaults apply only to missing keys: for example, a 10 s arming delay, a 5 s trigger
		// delay and sensitivity 5.
		activationTime = prefs.getInt("activationTime", 10);
		triggerTime = prefs.getInt("triggerTime", 5);
		sensitivity = prefs.getInt("sensitivity", 5);
		paranoid = prefs.getBoolean("paranoid", false);
		model = prefs.getInt("model", 0);
		soundType = prefs.getInt("soundType", 0);
		// A null path means no custom sound has been chosen.
		soundPath = prefs.getString("soundPath", null);
		email = prefs.getString("email", "");
		photoNumber = prefs.getInt("photoNumber", 1);
		mute = prefs.getBoolean("mute", false);
		chargerLock = prefs.getBoolean("chargerLock", false);
		cameraFacing = prefs.getInt("cameraFacing", Camera.CameraInfo.CAMERA_FACING_FRONT);
		emailVerified = prefs.getBoolean("emailVerified", false);
		accountEmail = prefs.getString("accountEmail", "");
		accountConfirmed = prefs.getBoolean("accountConfirmed", false);
		smsCode = prefs.getString("smsCode", null);
		clientId = prefs.getString("clientId", null);
		passwordHash = prefs.getString("passwordHash", null);
		// Holds the stored hash, not a plain-text password.
		unlockPassword = passwordHash;
	}

	public void save(int activationTime, int triggerTime, int sensitivity, boolean paranoid, int model, String soundPath,
			String email, int photoNumber, boolean mute, boolean chargerLock, int soundType, int cameraFacing)
	{
		// commit writes synchronously, so the following reload reads the new values.
		prefs.edit().putInt("activationTime", activationTime).putInt("triggerTime", triggerTime)
				.putInt("sensitivity", sensitivity).putBoolean("paranoid", paranoid).putInt("model", model)
				.putString("soundPath", soundPath).putString("email", email).putInt("photoNumber", photoNumber)
				.putBoolean("mute", mute).putBoolean("chargerLock", chargerLock).putInt("soundType", soundType)
				.putInt("cameraFacing", cameraFacing).commit();
		reload();
	}

	/**
	 * True when any value differs from the stored one. A stored empty email stands for the email
	 * the screen shows by default.
	 */
	public boolean hasChanges(Context context, int activationTime, int triggerTime, int sensitivity, boolean paranoid,
			int model, String soundPath, String email, int photoNumber, boolean mute, boolean chargerLock,
			int soundType, int cameraFacing)
	{
		String storedEmail = this.email;
		if (TextUtils.isEmpty(storedEmail))
			storedEmail = accountConfirmed && !TextUtils.isEmpty(accountEmail) ? accountEmail : AppUtils.getAccountEmail(context);
		return activationTime != this.activationTime || triggerTime != this.triggerTime || sensitivity != this.sensitivity
				|| paranoid != this.paranoid || model != this.model || !TextUtils.equals(soundPath, this.soundPath)
				|| !TextUtils.equals(email, storedEmail) || photoNumber != this.photoNumber || mute != this.mute
				|| chargerLock != this.chargerLock || soundType != this.soundType || cameraFacing != this.cameraFacing;
	}

	public boolean hasUnlockPassword()
	{
		// True only when a hash is stored and it is not empty.
		return !TextUtils.isEmpty(passwordHash);
	}

	public boolean isPassword(String password)
	{
		// Compares hashes. It returns false with no stored password, whatever the input.
		return hasUnlockPassword() && passwordHash.equals(hash(password));
	}

	public void setPassword(String password)
	{
		// Stores only the hash; reload then updates passwordHash and unlockPassword.
		prefs.edit().putString("passwordHash", hash(password)).commit();
		reload();
	}

	/**
	 * 2 when there is no own email to verify (empty, or an account email), else 0 when verified
	 * and 1 when not.
	 */
	public int getVerificationStatus(Context context)
	{
		// For example, an email equal to the Google account, or to the confirmed account email,
		// gives 2. Another address gives 0 or 1 depending on emailVerified.
		if (TextUtils.isEmpty(email) || email.equals(AppUtils.getAccountEmail(context))
				|| (accountConfirmed && email.equals(accountEmail)))
			return 2;
		return emailVerified ? 0 : 1;
	}

	public void setEmailVerified(boolean verified)
	{
		prefs.edit().putBoolean("emailVerified", verified).commit();
		// Updates only this field and does not call reload.
		emailVerified = verified;
	}

	public void saveEmail(String email)
	{
		prefs.edit().putString("email", email).commit();
		this.email = email;
	}

	public void setClientId(String clientId)
	{
		prefs.edit().putString("clientId", clientId).commit();
		this.clientId = clientId;
	}

	public void setSmsCode(String smsCode)
	{
		prefs.edit().putString("smsCode", smsCode).commit();
		this.smsCode = smsCode;
	}

	public void setAccount(String accountEmail, boolean confirmed)
	{
		prefs.edit().putString("accountEmail", accountEmail).putBoolean("accountConfirmed", confirmed).commit();
		this.accountEmail = accountEmail;
		accountConfirmed = confirmed;
	}

	/**
	 * The SHA-256 digest of the UTF-8 bytes as lowercase hex, two characters per byte, 64 in all.
	 */
	private static String hash(String password)
	{
		StringBuilder hex = new StringBuilder();
		try
		{
			for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
		}
		catch (Exception e)
		{
			// Rethrown unchecked; SHA-256 and UTF-8 are always present on Android, so this only
			// guards the checked exceptions.
			throw new IllegalStateException(e);
		}
		return hex.toString();
	}
}
