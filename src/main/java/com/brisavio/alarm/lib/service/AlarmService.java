/*
 * Runs the alarm for a bound client. arm() waits activationTime seconds, then starts watching the
 * accelerometer and, with charger lock, the power-disconnected broadcast. The first sensor reading
 * becomes the rest position, and a reading far enough from it, or an unplug, calls onMovement.
 * onMovement stops watching and rings either at once (paranoid) or after triggerTime seconds.
 * Ringing plays the sound unless muted, takes photos, reports to the web API, locks the screen
 * when device admin is active and opens the app if no UI is attached. All timers run on one
 * main-thread handler, so disarm() cancels any of them and resets every flag.
 */
package com.brisavio.alarm.lib.service;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.brisavio.alarm.R;
import com.brisavio.alarm.lib.admin.AdminReceiver;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.AlarmActions;
import unnamed.AlarmSettings;
import unnamed.AlarmStateListener;
import unnamed.PhotoStorage;
import unnamed.RequestParam;
import unnamed.WebApi;

/**
 * Arms, watches the accelerometer (and the charger with charger lock) and rings on movement.
 */
public class AlarmService extends Service
{
	public class LocalBinder extends Binder
	{
		public AlarmService getService()
		{
			return AlarmService.this;
		}
	}

	/**
	 * Clients in the same process get the service instance itself through getService().
	 */
	private final IBinder		binder		= new LocalBinder();
	/**
	 * Posts watchTask and ringTask on the main thread, which also runs the sensor and broadcast
	 * callbacks.
	 */
	private final Handler		handler		= new Handler(Looper.getMainLooper());
	private AlarmSettings		settings;
	private AlarmStateListener	listener;
	/**
	 * moved makes one arming trigger at most once; watching tells stopWatching whether listeners
	 * are registered; uiAttached decides whether ring() launches the app.
	 */
	private boolean				armed, ringing, moved, watching, uiAttached;
	/**
	 * The baseline reading for the current watch. It is null until the first sensor event after
	 * startWatching.
	 */
	private float[]				rest;
	private MediaPlayer			player;
	/**
	 * Counts the photos saved in the current burst; jpegCallback uses it for file names and to
	 * decide when to stop.
	 */
	private int					photosTaken;

	private final SensorEventListener sensorListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// The first event only records the rest position, so the phone's resting tilt never
			// counts as movement.
			if (rest == null)
			{
				rest = event.values.clone();
				return;
			}
			double sum = 0;
			for (int i = 0; i < 3; i++)
				sum += (event.values[i] - rest[i]) * (event.values[i] - rest[i]);
			// Triggers when the Euclidean distance from rest exceeds (11 - sensitivity) * 0.5. For
			// example, sensitivity 5 gives a threshold of 3.0 m/s², and sensitivity 10 gives 0.5.
			if (Math.sqrt(sum) > (11 - settings.sensitivity) * 0.5)
				onMovement();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};

	private final BroadcastReceiver unplugReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any power disconnect while watching counts as movement.
			onMovement();
		}
	};

	private final Runnable watchTask = new Runnable()
	{
		@Override
		public void run()
		{
			startWatching();
		}
	};

	private final Runnable ringTask = new Runnable()
	{
		@Override
		public void run()
		{
			ring();
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		settings = new AlarmSettings(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		// Unregisters the listeners and releases the player before the service goes away.
		if (armed)
			disarm();
		super.onDestroy();
	}

	public void setStateListener(AlarmStateListener listener)
	{
		this.listener = listener;
	}

	public void setUiAttached(boolean attached)
	{
		uiAttached = attached;
	}

	public boolean isArmed()
	{
		return armed;
	}

	public boolean isRinging()
	{
		return ringing;
	}

	public void reloadSettings()
	{
		settings.reload();
	}

	public boolean isCharging()
	{
		// With a null receiver this returns the last sticky battery intent without registering
		// anything; EXTRA_PLUGGED is 0 when on battery.
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	public void arm()
	{
		// A second arm while armed is ignored, so no second watchTask is queued.
		if (armed)
			return;
		armed = true;
		moved = false;
		notifyState(true);
		// For example, activationTime 10 posts watchTask 10000 ms later.
		handler.postDelayed(watchTask, settings.activationTime * 1000L);
	}

	public void disarm()
	{
		// Removes both a pending watchTask and a pending ringTask, so disarming during either
		// delay cancels it.
		handler.removeCallbacksAndMessages(null);
		stopWatching();
		stopSound();
		armed = false;
		ringing = false;
		notifyState(false);
	}

	public void silence()
	{
		stopSound();
		ringing = false;
	}

	private void notifyState(boolean on)
	{
		// Tells other components through a package-restricted broadcast with extra "on", as well
		// as the bound listener.
		sendBroadcast(new Intent(AlarmActions.getLightAction(this)).setPackage(getPackageName()).putExtra("on", on));
		if (listener != null)
			listener.onStateChanged(on);
	}

	private void startWatching()
	{
		// Clearing rest makes the first event of this watch set a new baseline.
		rest = null;
		watching = true;
		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer, only the charger lock can trigger.
		if (sensor != null)
			sm.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		if (settings.chargerLock)
			registerReceiver(unplugReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
	}

	private void stopWatching()
	{
		// The guard keeps a second call from unregistering twice.
		if (!watching)
			return;
		watching = false;
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(sensorListener);
		// Unregistering a receiver that was never registered, as when charger lock is off, throws
		// IllegalArgumentException, which is ignored here.
		try
		{
			unregisterReceiver(unplugReceiver);
		}
		catch (Exception e)
		{
		}
	}

	private void onMovement()
	{
		// Ignores further movement events of this arming and events that arrive after disarm.
		if (moved || !armed)
			return;
		moved = true;
		// Stops the sensor so no more events arrive before the ring.
		stopWatching();
		if (settings.paranoid)
			ring();
		else
			handler.postDelayed(ringTask, settings.triggerTime * 1000L);
	}

	private void ring()
	{
		ringing = true;
		if (!settings.mute)
			startSound();
		takePhotos();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs off the main thread because the web call blocks; it reads settings afresh
				// to get the clientId.
				WebApi.call("alarm", new RequestParam("clientId", new AlarmSettings(AlarmService.this).clientId));
			}
		}).start();
		try
		{
			DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
			// lockNow needs an active admin. The try block also covers a missing device policy
			// service.
			if (dpm.isAdminActive(new ComponentName(this, AdminReceiver.class)))
				dpm.lockNow();
		}
		catch (Exception e)
		{
		}
		// Opens the app's launcher activity in a new task only when no UI has marked itself
		// attached.
		if (!uiAttached)
		{
			Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (launch != null)
				startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	private void startSound()
	{
		// Releases any previous player first, so two players never loop at once.
		stopSound();
		try
		{
			int[] sounds = { R.raw.alarme, R.raw.sirene, R.raw.tornado };
			// soundType 0, 1 and 2 pick the bundled sounds in this order; any other value plays
			// the file at soundPath.
			if (settings.soundType >= 0 && settings.soundType < 3)
				player = MediaPlayer.create(this, sounds[settings.soundType]);
			else
			{
				player = new MediaPlayer();
				player.setDataSource(settings.soundPath);
				// A synchronous prepare. A failure here, or a null soundPath, is caught below, and
				// the alarm stays silent.
				player.prepare();
			}
			// The sound loops until stopSound is called by silence or disarm.
			player.setLooping(true);
			player.start();
		}
		catch (Exception e)
		{
		}
	}

	private void stopSound()
	{
		if (player == null)
			return;
		try
		{
			// stop() throws in some player states; the player is still released after it.
			player.stop();
		}
		catch (Exception e)
		{
		}
		player.release();
		player = null;
	}

	private void takePhotos()
	{
		int id = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Picks the first camera whose facing matches the setting. A cameraFacing of -1 ends the
		// loop at once, so no photo is taken.
		for (int i = 0; i < Camera.getNumberOfCameras() && id < 0 && settings.cameraFacing != -1; i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == settings.cameraFacing)
				id = i;
		}
		// No matching camera, or photoNumber 0 or less, means no photos.
		if (id < 0 || settings.photoNumber <= 0)
			return;
		photosTaken = 0;
		Camera camera = null;
		try
		{
			camera = Camera.open(id);
			// The camera needs a preview target to take a picture with no visible view, so a
			// detached texture is used.
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
			// Only the first picture is requested here; jpegCallback chains the rest and releases
			// the camera.
			camera.takePicture(null, null, jpegCallback);
		}
		catch (Exception e)
		{
			if (camera != null)
				camera.release();
		}
	}

	private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			try
			{
				File dir = PhotoStorage.getPhotosDir(AlarmService.this);
				dir.mkdirs();
				FileOutputStream out = new FileOutputStream(
						new File(dir, "photo_" + System.currentTimeMillis() + "_" + photosTaken + ".jpg"));
				out.write(data);
				out.close();
				// For example, with photoNumber 3 the counter goes 1, 2, 3 over three callbacks;
				// the third stops the chain and falls through to release.
				if (++photosTaken < settings.photoNumber)
				{
					camera.startPreview();
					// Passing this reuses the callback for the next shot.
					camera.takePicture(null, null, this);
					return;
				}
			}
			catch (Exception e)
			{
			}
			// Reached after the last photo or after any failure, so the camera is released in both
			// cases.
			camera.release();
		}
	};
}
