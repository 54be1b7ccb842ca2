/*
 * Robolectric tests that drive AlarmActivity against a real AlarmService instance and a local API
 * server. open builds the service first and registers its binder, so the activity's bindService
 * connects to that same instance. Sensor events, charger broadcasts and main-looper time are then
 * injected through small helpers. eventually polls the server's mail and location logs together
 * with the preferences, because WebApi calls finish on background threads.
 */
package com.brisavio.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.hardware.*;
import android.location.*;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.EditText;

import com.brisavio.alarm.lib.admin.AdminReceiver;
import com.brisavio.alarm.lib.service.*;

import java.net.URL;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.locks.LockSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest
{
	/**
	 * The store page link expected in the share text and the rating prompt.
	 */
	static final String	STORE	= "https://play.google.com/store/apps/details?id=com.brisavio.alarm";
	stub.ApiServer		server;
	Application			app		= RuntimeEnvironment.getApplication();
	SharedPreferences	prefs	= PreferenceManager.getDefaultSharedPreferences(app);
	AlarmService		service;
	SensorManager		sensors;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the server take any free port; its URL then becomes the API base.
		server = stub.ApiServer.start(0);
		System.setProperty("alarm.api.url", server.url());
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void start()
	{
		// The model preference picks which of AlarmActivity.layoutIds is shown.
		prefs.edit().putInt("model", 2).commit();
		AlarmActivity a = open();
		assertModel(a, 2);
		// The client id comes from the server's answer to the registration call made at start.
		assertEquals("client-1", prefs.getString("clientId", null));
		// one request for all groups: a second pending request would cancel the first
		assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
				android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA, android.Manifest.permission.READ_CONTACTS)));
		// StartupHelper records the first start on the first open.
		assertTrue(prefs.getLong("firstStart", 0) > 0);
	}

	@Test
	public void armOnlyOnTheChargerWithChargerLock()
	{
		// With the charger lock on, arming first shows a warning and stays disarmed, and arms only
		// after the charger broadcast.
		prefs.edit().putBoolean("chargerLock", true).commit();
		AlarmActivity a = open();
		click(a, R.id.turnOn);
		assertEquals(a.getString(R.string.charger_lock_warning), shadowOf(dialog()).getMessage());
		assertFalse(service.isArmed());
		plug();
		click(a, R.id.turnOn);
		assertTrue(service.isArmed() && a.findViewById(R.id.turnOff).isEnabled() && !a.findViewById(R.id.turnOn).isEnabled());
		assertTrue(a.lightAnimation.isRunning());
	}

	@Test
	public void ring() throws Exception
	{
		// Sound type 1 is expected to play the bundled siren, and photoNumber 2 to leave two files
		// in the photos folder.
		prefs.edit().putInt("soundType", 1).putInt("photoNumber", 2).commit();
		DataSource sirene = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.sirene);
		// A one-hour duration lets the looping siren player report that it is playing.
		ShadowMediaPlayer.addMediaInfo(sirene, new ShadowMediaPlayer.MediaInfo(3600000, 0));
		final List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener()
		{
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow)
			{
				players.add(player);
			}
		});
		for (int i = 0; i < 2; i++)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i;
			// Camera ids 0 and 1 get facing 0 (back) and 1 (front); the test expects camera 1 to
			// be opened.
			ShadowCamera.addCameraInfo(i, info);
		}
		AlarmActivity a = open();
		WebApi.call("sendVerificationCode", new RequestParam("email", "me@example.org"),
				new RequestParam("deviceId", AppUtils.getDeviceId(app)));
		// The greedy ".* " strips everything up to the last space, leaving the link from the
		// verification mail; opening it confirms the address, so the alarm mail can be checked
		// later.
		new URL(server.mails.get(0).replaceAll(".* ", "")).openStream().close();
		click(a, R.id.turnOn);
		// Timeline after arming: moves at 9 s and 10 s must not ring even 60 s later, and a move
		// at 70 s must ring after 5 s but not after 4 s.
		later(9);
		move(0, 9.8f, 3.5f);
		later(1);
		move(0, 9.8f, 0);
		move(2, 9.8f, 2);
		later(60);
		assertFalse(service.isRinging());
		move(0, 9.8f, 3.5f);
		later(4);
		assertFalse(service.isRinging());
		later(1);
		assertTrue(service.isRinging());
		// The first player created is the siren; the muted round below must create no other.
		MediaPlayer player = players.get(0);
		assertTrue(player.isPlaying() && player.isLooping());
		assertEquals(sirene, shadowOf(player).getDataSource());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(2, PhotoStorage.getPhotosDir(app).list().length);
		// While ringing, back, volume and camera keys must all be consumed.
		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_CAMERA })
			assertTrue(a.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
		eventually("ALARM");
		click(a, R.id.turnOff);

		prefs.edit().putBoolean("chargerLock", true).putBoolean("mute", true).commit();
		// Passing the activity's request code makes it reload the settings changed just above.
		a.onActivityResult(a.requestCode, Activity.RESULT_OK, null);
		plug();
		click(a, R.id.turnOn);
		later(10);
		// Unplugging 10 s after arming under the charger lock must ring within 5 s, and two more
		// photos are expected.
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		later(5);
		assertTrue(service.isRinging());
		assertEquals(1, players.size());
		assertEquals(4, PhotoStorage.getPhotosDir(app).list().length);
	}

	@Test
	public void disarmAtOnceOrWithTheRightPassword()
	{
		AlarmActivity a = open();
		click(a, R.id.turnOn);
		click(a, R.id.turnOff);
		// Without a password, a single press disarms at once and hides the light.
		assertFalse(service.isArmed() || a.findViewById(R.id.turnOff).isEnabled());
		assertEquals(View.INVISIBLE, a.light.getVisibility());
		new AlarmSettings(app).setPassword("1234");
		a.onActivityResult(a.requestCode, Activity.RESULT_OK, null);
		click(a, R.id.turnOn);
		assertEquals(View.VISIBLE, a.light.getVisibility());
		// A wrong password shows an error and leaves the alarm armed; the right one disarms.
		enterPassword(a, "0000");
		assertEquals(a.getString(R.string.password_wrong), shadowOf(dialog()).getMessage());
		assertTrue(service.isArmed());
		enterPassword(a, "1234");
		assertFalse(service.isArmed() || a.findViewById(R.id.turnOff).isEnabled());
	}

	@Test
	public void deviceUnlockSilencesWhileArmed()
	{
		// An activation time of 0 lets the two moves right after arming ring at once.
		prefs.edit().putInt("activationTime", 0).putBoolean("paranoid", true).commit();
		AlarmActivity a = open();
		shadowOf((DevicePolicyManager) service.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, AdminReceiver.class));
		click(a, R.id.turnOn);
		move(0, 0, 9.8f);
		move(9.8f, 0, 0);
		assertTrue(service.isRinging());
		assertTrue(((KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
		// A successful device unlock reported through the admin receiver must stop the ring but
		// keep the alarm armed.
		new AdminReceiver().onPasswordSucceeded(app, new Intent());
		idle();
		assertFalse(service.isRinging());
		assertTrue(service.isArmed());
	}

	@Test
	public void settingsOnlyWhileDisarmed()
	{
		AlarmActivity a = open();
		for (int id : new int[] { R.id.config, R.id.settings })
		{
			click(a, id);
			assertEquals(ConfigurationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent()
					.getClassName());
		}
		click(a, R.id.turnOn);
		click(a, R.id.config);
		click(a, R.id.settings);
		// While armed, neither button may start the configuration screen.
		assertNull(shadowOf(a).getNextStartedActivity());
		click(a, R.id.turnOff);
		click(a, R.id.settings);
		prefs.edit().putInt("model", 4).commit();
		// Returning RESULT_OK from the configuration screen makes the activity rebuild its layout
		// with the new model.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
		idle();
		assertModel(a, 4);
		click(a, R.id.turnOn);
		assertTrue(service.isArmed() && a.findViewById(R.id.turnOff).isEnabled());
	}

	@Test
	public void share()
	{
		AlarmActivity a = open();
		click(a, R.id.share_app);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The subject is share_app_text formatted with an empty argument.
		assertEquals(String.format(a.getString(R.string.share_app_text), ""), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + STORE));
	}

	@Test
	public void ratePromptAfterFourDays()
	{
		// 86400000 ms is one day, so 3 × 86400000 puts the first start three days back, too early
		// for the prompt.
		prefs.edit().putLong("firstStart", System.currentTimeMillis() - 3 * 86400000L).commit();
		open();
		assertNull(dialog());
		prefs.edit().putLong("firstStart", System.currentTimeMillis() - 5 * 86400000L).commit();
		// Neutral must leave promptDone unset, so the prompt comes back on the next open.
		answerPrompt(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(prefs.getBoolean("promptDone", false));
		AlarmActivity a = answerPrompt(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse(STORE), shadowOf(a).getNextStartedActivity().getData());
		assertTrue(prefs.getBoolean("promptDone", false));
		// Reset so the negative answer can be tested on a fresh prompt.
		prefs.edit().putBoolean("promptDone", false).commit();
		answerPrompt(DialogInterface.BUTTON_NEGATIVE);
		open();
		// dialog() still returns the prompt answered earlier; a new prompt would be showing.
		assertFalse(dialog().isShowing());
	}

	@Test
	public void location()
	{
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		open();
		// With the fine location permission granted, opening the activity must start
		// LocationService.
		assertTrue(shadowOf(app).getAllStartedServices().toString().contains("LocationService"));
		LocationService ls = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(1.5);
		fix.setLongitude(2.5);
		shadowOf((LocationManager) ls.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The server logs a fix as clientId=latitude,longitude.
		eventually("client-1=1.5,2.5");
	}

	AlarmActivity open()
	{
		// The service is built before the activity so its binder can be registered for
		// bindService.
		service = Robolectric.buildService(AlarmService.class).create().get();
		sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlarmService.class),
				service.onBind(null));
		AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		// Waits until the stored preferences contain the client id, which marks the start-up
		// registration as done.
		eventually("clientId=");
		// Leaves only the activities started by the test's own steps to be checked.
		shadowOf(app).clearNextStartedActivities();
		return a;
	}

	/**
	 * Polls up to 200 times 50 ms, about 10 s, running main-looper tasks each time so background
	 * results get posted; a failure shows the last text seen.
	 */
	void eventually(String text)
	{
		String seen = "";
		for (int i = 0; i < 200 && !seen.contains(text); i++)
		{
			LockSupport.parkNanos(50000000);
			idle();
			seen = server.mails + " " + server.locations + prefs.getAll();
		}
		assertTrue(seen, seen.contains(text));
	}

	AlarmActivity answerPrompt(int button)
	{
		AlarmActivity a = open();
		// The latest alert dialog is taken to be the rating prompt.
		dialog().getButton(button).performClick();
		idle();
		return a;
	}

	void enterPassword(AlarmActivity a, String password)
	{
		click(a, R.id.turnOff);
		AlertDialog d = dialog();
		((EditText) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0))
				.setText(password);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	void assertModel(Activity a, int model)
	{
		View shown = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		View expected = LayoutInflater.from(a).inflate(AlarmActivity.layoutIds[model], null);
		// Models are told apart by the background color of their root view, so each layout needs a
		// distinct ColorDrawable background.
		assertEquals(((ColorDrawable) expected.getBackground()).getColor(), ((ColorDrawable) shown.getBackground()).getColor());
	}

	void move(float... values)
	{
		// Sends one accelerometer reading in m/s² (9.8 being gravity) to all listeners; every
		// event carries the same timestamp.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(values).setTimestamp(1L).build());
	}

	void plug()
	{
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
	}

	AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void click(Activity a, int id)
	{
		a.findViewById(id).performClick();
		idle();
	}

	void later(int seconds)
	{
		// Moves the main looper clock forward and runs every task that falls due in between.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	void idle()
	{
		// Runs the tasks due now without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
