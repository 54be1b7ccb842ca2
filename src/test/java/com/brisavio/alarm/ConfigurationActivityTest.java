/*
 * Robolectric tests that drive ConfigurationActivity with stored preferences, a local API server
 * and two fake cameras. Tests change views directly, press dialog buttons through shadows, then
 * read the saved values back with a new AlarmSettings. Server effects are seen through the log of
 * mails the server records, and following a mail's link stands for the user clicking it. Calls to
 * the server finish on background threads, so await polls and runs the main looper until a
 * condition holds.
 */
package com.brisavio.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.brisavio.alarm.lib.PhotosActivity;
import com.brisavio.alarm.lib.admin.AdminReceiver;
import com.brisavio.alarm.lib.dialog.AudioListActivity;

import java.io.File;
import java.net.URL;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import stub.ApiServer;
import unnamed.AccountPendingDialog;
import unnamed.AlarmSettings;
import unnamed.PhotoStorage;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest
{
	Application			app	= RuntimeEnvironment.getApplication();
	SharedPreferences	prefs	= PreferenceManager.getDefaultSharedPreferences(app);
	ApiServer			server;
	ConfigurationActivity	activity;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 picks a free port, and the system property points WebApi at it.
		server = ApiServer.start(0);
		System.setProperty("alarm.api.url", server.url());
		// A fixed Android id keeps the device identity the same in every run.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// Camera id 0 faces front (1) and id 1 faces back (0), so both camera choices exist.
		camera(0, 1);
		camera(1, 0);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void opensWithStoredValues()
	{
		prefs.edit().putInt("activationTime", 20).putInt("sensitivity", 3).putBoolean("mute", true).putInt("photoNumber", 2)
				.putInt("model", 4).putInt("soundType", 3).putString("soundPath", "/music/bell.mp3").putInt("cameraFacing", 0)
				.putString("accountEmail", "acc@mail.test").putBoolean("accountConfirmed", true).commit();
		open();
		assertEquals(20, ((SeekBar) view(R.id.tempoAtivacao)).getProgress());
		// The expected texts come from the English string resources.
		assertEquals("Activation time (20 s)", text(R.id.txtTempoAtivacao));
		assertEquals("3", text(R.id.seekbarvalue));
		assertTrue(((CheckBox) view(R.id.checkMute)).isChecked());
		assertFalse(((CheckBox) view(R.id.checkParanoic)).isChecked());
		assertEquals("2", text(R.id.numberPhoto));
		Spinner models = (Spinner) view(R.id.spinnerModel);
		assertEquals(6, models.getCount());
		assertEquals(4, models.getSelectedItemPosition());
		// Only the file name of the stored sound path is shown.
		assertEquals("bell.mp3", text(R.id.audio));
		assertEquals("acc@mail.test", text(R.id.email));
		assertTrue(((RadioButton) view(R.id.rearCamera)).isChecked());
		assertEquals("Verified", text(R.id.verifiedStatus));

		ShadowCamera.clearCameraInfo();
		open();
		// With no cameras registered, the whole camera section is hidden.
		assertEquals(View.GONE, view(R.id.cameraLayout).getVisibility());
	}

	@Test
	public void savesOnlyValidInput()
	{
		open();
		((EditText) view(R.id.numberPhoto)).setText("6");
		click(R.id.btnSalvar);
		// Six photos is rejected, and nothing may be saved.
		assertEquals(app.getString(R.string.error_number_photo), message());
		((EditText) view(R.id.numberPhoto)).setText("3");
		((EditText) view(R.id.email)).setText("bad@");
		click(R.id.btnSalvar);
		assertEquals(app.getString(R.string.email_invalido), message());
		// A bad email rejects the whole save, so the valid photo number is not stored either.
		assertFalse(prefs.contains("photoNumber"));

		((EditText) view(R.id.email)).setText("me@mail.test");
		((SeekBar) view(R.id.tempoDisparo)).setProgress(9);
		click(R.id.btnSalvar);
		AlarmSettings settings = new AlarmSettings(app);
		assertEquals(3, settings.photoNumber);
		assertEquals(9, settings.triggerTime);
		assertEquals("me@mail.test", settings.email);
		assertEquals(app.getString(R.string.conf_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// Saving a new email makes the server send a mail to it, asynchronously.
		await(() -> lastMail().startsWith("MAIL to me@mail.test"));
	}

	@Test
	public void closesOrAsksToSave()
	{
		open();
		// With nothing changed, close finishes at once with no dialog.
		click(R.id.btnCloseView);
		assertTrue(activity.isFinishing());

		open();
		((SeekBar) view(R.id.seekbar)).setProgress(8);
		click(R.id.btnCloseView);
		// After a change, close asks first; discard finishes without saving, and save stores the
		// change.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertFalse(prefs.contains("sensitivity"));

		open();
		((SeekBar) view(R.id.seekbar)).setProgress(8);
		click(R.id.btnCloseView);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(8, new AlarmSettings(app).sensitivity);
	}

	@Test
	public void picksBundledOrCustomSound()
	{
		// Every data source reports 500 ms, so any chosen sound can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		open();
		click(R.id.audio);
		ShadowAlertDialog sounds = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		// Item 2 is a bundled sound that is shown by name and played as a preview.
		sounds.clickOnItem(2);
		assertEquals("Tornado", text(R.id.audio));
		assertTrue(((android.media.MediaPlayer) ReflectionHelpers.getField(activity, "mediaPlayer")).isPlaying());

		click(R.id.audio);
		// The last item opens AudioListActivity for a result instead.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AudioListActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		for (String name : new String[] { "a.mp3", "b.ogg" })
		{
			ContentValues song = new ContentValues();
			song.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
			song.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
			app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
		}
		AudioListActivity list = Robolectric.buildActivity(AudioListActivity.class, pick).setup().get();
		ListView songs = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, songs.getCount());
		songs.performItemClick(null, 1, 1);
		// The list activity is built on its own, so its result is handed back by hand with request
		// code 9000.
		activity.onActivityResult(9000, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("b.ogg", text(R.id.audio));
		click(R.id.btnSalvar);
		assertEquals(3, new AlarmSettings(app).soundType);
		// Saving stores sound type 3 and the path from the firedSoundPath extra.
		assertEquals(shadowOf(list).getResultIntent().getStringExtra("firedSoundPath"), new AlarmSettings(app).soundPath);
	}

	@Test
	public void setsAndChangesUnlockPassword()
	{
		open();
		// A first password needs a value and a matching repeat; an empty repeat or a mismatch is
		// refused, and a stored one shows as "****".
		answer(R.id.senhaDesbloqueio, "abc", "");
		assertEquals(app.getString(R.string.password_empty), message());
		answer(R.id.senhaDesbloqueio, "abc", "abd");
		assertEquals(app.getString(R.string.password_mismatch), message());
		answer(R.id.senhaDesbloqueio, "abc", "abc");
		assertEquals("****", text(R.id.senhaDesbloqueio));

		// Changing it asks for the current password first, then the new one twice.
		answer(R.id.senhaDesbloqueio, "xyz", "new", "new");
		assertEquals(app.getString(R.string.password_wrong), message());
		answer(R.id.senhaDesbloqueio, "abc", "new", "new");
		assertTrue(new AlarmSettings(app).isPassword("new"));
	}

	@Test
	public void setsSmsCodeBehindPassword()
	{
		open();
		click(R.id.txtSMSActiveCode);
		// Without an unlock password, the SMS code can't be edited and the user is told to set
		// one.
		assertEquals(app.getString(R.string.set_unlock_password), message());

		new AlarmSettings(app).setPassword("abc");
		open();
		answer(R.id.txtSMSActiveCode, "nope");
		assertEquals(app.getString(R.string.password_wrong), message());
		answer(R.id.txtSMSActiveCode, "abc");
		// The right password opens the code dialog, whose OK stores the code and masks it.
		fill(ShadowAlertDialog.getLatestAlertDialog(), "4321");
		assertEquals("4321", new AlarmSettings(app).smsCode);
		assertEquals("****", text(R.id.txtSMSActiveCode));
	}

	@Test
	public void verifiesEmailThroughMailedLink() throws Exception
	{
		prefs.edit().putString("email", "me@mail.test").commit();
		open();
		assertEquals("Not verified", text(R.id.verifiedStatus));
		click(R.id.verifyNow);
		await(() -> app.getString(R.string.confirmation_sent).equals(message()));
		assertTrue(lastMail().startsWith("MAIL to me@mail.test"));
		click(R.id.verifyNow);
		// A second send right away is refused as too many requests.
		assertEquals(app.getString(R.string.too_many_request), message());

		follow(lastMail());
		open();
		// The status is fetched again on open, so the test waits for it.
		await(() -> "Verified".equals(text(R.id.verifiedStatus)));

		// With no plain email but a confirmed account, verification mail goes to the account
		// address.
		prefs.edit().putString("email", "").putString("accountEmail", "acc@mail.test").putBoolean("accountConfirmed", true)
				.commit();
		open();
		click(R.id.verifyNow);
		await(() -> lastMail().startsWith("MAIL to acc@mail.test"));
	}

	@Test
	public void enablesDeviceAdminOnlyWithPassword()
	{
		open();
		CheckBox admin = (CheckBox) view(R.id.checkboxAdmin);
		admin.setChecked(true);
		press(AlertDialog.BUTTON_POSITIVE);
		// Without an unlock password, confirming does not enable admin and the box unchecks.
		assertFalse(admin.isChecked());

		new AlarmSettings(app).setPassword("abc");
		admin.setChecked(true);
		press(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		// Request code 9001 ties the result below back to the admin request.
		assertEquals(9001, request.requestCode);
		DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
		ComponentName component = new ComponentName(app, AdminReceiver.class);
		shadowOf(dpm).setActiveAdmin(component);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, view(R.id.btnDevicePassword).getVisibility());
		// With admin active, the device password button appears and the app's own unlock section
		// is hidden.
		assertEquals(View.GONE, view(R.id.unlockLayout).getVisibility());

		// Unchecking removes the admin at once and hides the button.
		admin.setChecked(false);
		assertFalse(dpm.isAdminActive(component));
		assertEquals(View.GONE, view(R.id.btnDevicePassword).getVisibility());
	}

	@Test
	public void logsInToWebAccount() throws Exception
	{
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// The original network is kept so it can be restored after the offline check.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		open();
		click(R.id.btnWebLogin);
		// With no active network, login stops with a message before any form.
		assertEquals(app.getString(R.string.sem_conexao), message());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		answer(R.id.btnWebLogin, "web@mail.test", "pw");
		// An unknown account is created: login_new appears and a confirmation mail is sent.
		await(() -> app.getString(R.string.login_new).equals(message()));
		assertTrue(lastMail().startsWith("MAIL to web@mail.test"));
		// A stored unconfirmed account makes the button open AccountPendingDialog; pressing OK
		// leaves a message saying it is not confirmed.
		answer(R.id.btnWebLogin);
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof AccountPendingDialog));
		assertTrue(message().contains("is not confirmed"));
		assertFalse(new AlarmSettings(app).accountConfirmed);

		follow(lastMail());
		answer(R.id.btnWebLogin);
		await(() -> app.getString(R.string.login_ok).equals(message()));
		assertTrue(new AlarmSettings(app).accountConfirmed);

		new AlarmSettings(app).setAccount("web@mail.test", false);
		click(R.id.btnWebLogin);
		// Negative in the pending dialog clears the stored account and leaves a login form, which
		// is filled with a wrong password.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("", new AlarmSettings(app).accountEmail);
		fill(ShadowAlertDialog.getLatestAlertDialog(), "web@mail.test", "wrong");
		await(() -> app.getString(R.string.login_failed).equals(message()));
	}

	@Test
	public void reportsServerDownWithoutCrashing()
	{
		// A stopped server makes every WebApi call return an empty object, so failure messages
		// must appear.
		server.stop();
		prefs.edit().putString("email", "me@mail.test").commit();
		open();
		click(R.id.verifyNow);
		await(() -> app.getString(R.string.confirmation_sent_failed).equals(message()));
		answer(R.id.btnWebLogin, "web@mail.test", "pw");
		await(() -> app.getString(R.string.login_failed).equals(message()));
	}

	@Test
	public void helpLinksAndPhotos() throws Exception
	{
		open();
		click(R.id.helpAudio);
		assertEquals(app.getString(R.string.help_audio), message());
		click(R.id.txtLink);
		assertEquals("http://app-site.example/", shadowOf(activity).getNextStartedActivity().getDataString());
		click(R.id.btnBrisavio);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		click(R.id.btnPhotos);
		// With no photos taken, a toast replaces opening the photo screen.
		assertEquals(app.getString(R.string.no_photo_taken), ShadowToast.getTextOfLatestToast());
		File photos = PhotoStorage.getPhotosDir(app);
		photos.mkdirs();
		// One image in the private photos folder is enough for the photo screen to open.
		new File(photos, "p.jpg").createNewFile();
		click(R.id.btnPhotos);
		assertEquals(PhotosActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private void open()
	{
		// Builds a fresh activity through the full lifecycle, then polls until the latest dialog
		// is no longer showing, so later steps start with no dialog open.
		activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private View view(int id)
	{
		return activity.findViewById(id);
	}

	private String text(int id)
	{
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id)
	{
		view(id).performClick();
		idle();
	}

	/** Clicks the view, then fills the dialog it opens and presses OK. */
	private void answer(int id, String... values)
	{
		// With no values, this only presses OK on the opened dialog.
		click(id);
		fill(ShadowAlertDialog.getLatestAlertDialog(), values);
	}

	private void press(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Fields are filled in layout order: values[i] goes to the i-th EditText found, and extra
	 * fields are left as they are.
	 */
	private void fill(AlertDialog dialog, String... values)
	{
		List<EditText> fields = new ArrayList<EditText>();
		collect(dialog.getWindow().getDecorView(), fields);
		for (int i = 0; i < values.length; i++)
			fields.get(i).setText(values[i]);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Depth-first, so fields come in layout order; an EditText's own children are not searched.
	 */
	private void collect(View view, List<EditText> fields)
	{
		if (view instanceof EditText)
			fields.add((EditText) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), fields);
	}

	private String message()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when there is no alert dialog; a null message becomes "null".
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private String lastMail()
	{
		// Gives "" when there are no mails yet, so startsWith checks fail without throwing.
		return server.mails.isEmpty() ? "" : server.mails.get(server.mails.size() - 1);
	}

	private void follow(String mail) throws Exception
	{
		// The link is the text after the last space: "MAIL to a@b <link>" gives "<link>"; opening
		// it counts as following the link.
		new URL(mail.substring(mail.lastIndexOf(' ') + 1)).openStream().close();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done)
	{
		// Polls up to 200 times 25 ms, about 5 s, running main-looper tasks between checks; an
		// interrupt only cuts one wait short.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			try
			{
				Thread.sleep(25);
			}
			catch (InterruptedException e)
			{}
			idle();
		}
		// The condition is checked once more, so a late success still passes.
		assertTrue(done.getAsBoolean());
	}

	private static void camera(int id, int facing)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		// facing uses the Camera.CameraInfo values, 0 for back and 1 for front.
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}
}
