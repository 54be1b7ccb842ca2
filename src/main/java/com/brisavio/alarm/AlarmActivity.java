/*
 * Runs the alarm's main screen: it picks a layout from the stored model index, starts and binds
 * AlarmService and LocationService, and wires the arm, disarm, configuration and share controls to
 * the bound service. The button fields and alarmService stay null until onServiceConnected runs
 * bindViews, so the click handlers can only work after binding has completed. Service state
 * changes reach the buttons through serviceListener on the UI thread. Silence, deactivate and
 * light broadcasts arrive through one receiver that is registered for three actions and
 * unregistered in onDestroy. An OK result from ConfigurationActivity reloads settings and may swap
 * the whole layout.
 */
package com.brisavio.alarm;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.brisavio.alarm.lib.service.AlarmService;
import com.brisavio.alarm.lib.service.LocationService;

import org.json.JSONObject;

import unnamed.PasswordCheckDialog;
import unnamed.AppPromptListener;
import unnamed.AlarmActions;
import unnamed.AlarmStateListener;
import unnamed.StartupHelper;
import unnamed.RequestParam;
import unnamed.AlarmSettings;
import unnamed.WebApi;
import unnamed.AppUtils;
import unnamed.AppPrompt;
import unnamed.Analytics;

public class AlarmActivity extends Activity
{
	/**
	 * Marks the ConfigurationActivity launches from configButton and settingsButton, so
	 * onActivityResult can tell their results apart from any other request.
	 */
	int					requestCode		= 111222;
	/**
	 * AlarmSettings.model indexes this array, so a stored index must stay within 0..5 and the
	 * order must not change.
	 */
	public static final int[] layoutIds = { R.layout.bmw, R.layout.old, R.layout.jelio, R.layout.infinity,
			R.layout.lamborguini, R.layout.mercedes };

	/**
	 * Index into layoutIds of the layout now shown. onActivityResult compares it with the reloaded
	 * AlarmSettings.model to decide whether to rebuild the views.
	 */
	int						layoutIndex;

	/**
	 * Set to this activity in onCreate. Because it is public and static, it holds the most
	 * recently created instance.
	 */
	public static Context	appContext;
	private AlarmSettings	preferences;

	/**
	 * A single receiver instance serves all three broadcast actions, so the one unregisterReceiver
	 * call in onDestroy removes every registration.
	 */
	BroadcastHandler		stateReceiver	= new BroadcastHandler();
	/**
	 * Set when bindService succeeds or when the connection arrives. onDestroy unbinds only while
	 * it is true and then clears it.
	 */
	boolean					serviceBound;
	ComponentName			startedServiceName;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so methods that can run
	 * before binding check it first.
	 */
	AlarmService			alarmService;

	public ImageView		light;
	/**
	 * Taken from the light view's background in bindViews, then started or hidden by the light
	 * broadcast.
	 */
	public AnimationDrawable	lightAnimation;

	private ImageButton	turnOnButton;
	private ImageButton	turnOffButton;
	private ImageButton	configButton;

	private ImageView	shareButton;
	private ImageView	settingsButton;
	private ImageView	contactUsButton;

	private void handleIntent(Intent intent)
	{
	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so other apps cannot deliver
	 * these actions to it. Older releases use the plain overload, which has no such flag.
	 */
	private void registerStateReceiver(IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(stateReceiver, filter);
	}

	/**
	 * Fetches a client id off the main thread, stores the returned clientId, and asks an already
	 * bound service to reload so that it picks up the id. Exceptions are only logged. onCreate
	 * calls this again on each launch for as long as the stored clientId is empty.
	 */
	private void registerDevice()
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{

					String imei = AppUtils.getDeviceId(AlarmActivity.this);
					JSONObject json = WebApi.call("registerDevice", new RequestParam("imei", imei));
					preferences.setClientId(json.optString("clientId"));
					if (alarmService != null)
						alarmService.reloadSettings();
				}
				catch (Exception e)
				{
					Log.e("ALARM", e.getMessage());
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Looks up the controls of the current layout and attaches their listeners. It must run after
	 * setContentView and only once alarmService is set, because the initial enabled states come
	 * from isArmed. onServiceConnected calls it first, and onActivityResult calls it again after a
	 * layout swap, since the new views replace the old fields.
	 */
	public void bindViews()
	{
		turnOnButton = (ImageButton) findViewById(R.id.turnOn);
		turnOffButton = (ImageButton) findViewById(R.id.turnOff);
		configButton = (ImageButton) findViewById(R.id.config);
		light = (ImageView) findViewById(R.id.light);
		shareButton = (ImageView) findViewById(R.id.share_app);
		settingsButton = (ImageView) findViewById(R.id.settings);
		contactUsButton = (ImageView) findViewById(R.id.contact_us);
		contactUsButton.setVisibility( View.GONE );

		// Exactly one of the two buttons is enabled, matching whether the service is armed.
		turnOffButton.setEnabled(alarmService.isArmed());
		turnOnButton.setEnabled(!alarmService.isArmed());
		if (light != null)
		{
			// Expects the light view's background to be an AnimationDrawable. The light broadcast
			// in BroadcastHandler later starts or hides it.
			lightAnimation = (AnimationDrawable) light.getBackground();
			if (alarmService.isArmed())
				light.post(new Runnable()
				{
					public void run()
					{
					}
				});
		}

		turnOnButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With the charger lock on, arming is refused while the device is not charging,
				// and a warning is shown instead.
				if (preferences.chargerLock && !alarmService.isCharging())
				{
					AppUtils.showMessage(AlarmActivity.this, getString(R.string.charger_lock_warning));
				}
				else
				{
					alarmService.arm();
					turnOffButton.setEnabled(true);
					turnOnButton.setEnabled(false);
				}
			}
		});

		turnOffButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Acts only while armed or ringing. With no password set it disarms at once;
				// otherwise PasswordCheckDialog asks for the password first.
				if (alarmService.isArmed() || alarmService.isRinging())
					if (TextUtils.isEmpty(preferences.unlockPassword))
					{
						deactivateAlarm();
					}
					else
					{
						PasswordCheckDialog dialog = new PasswordCheckDialog(AlarmActivity.this, true);
						dialog.show();
					}
			}
		});

		configButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Configuration opens only while disarmed, both from this button and from
				// settingsButton. Both launches use requestCode, so onActivityResult reloads
				// settings afterwards.
				if (!alarmService.isArmed())
				{
					try
					{
						// Analytics errors are caught as Throwable and logged, so a tracking
						// failure cannot stop the configuration screen from opening.
						Analytics.getInstance().logEvent("ClickConfigOnLogo", 1);
					}
					catch (Throwable e)
					{
						Log.e("Alarme", e.toString());
					}

					Intent configIntent = new Intent(AlarmActivity.this, ConfigurationActivity.class);
					startActivityForResult(configIntent, requestCode);
				}
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!alarmService.isArmed())
				{
					try
					{
						Analytics.getInstance().logEvent("ClickConfigOnSetting", 1);
					}
					catch (Throwable e)
					{
						Log.e("Alarme", e.toString());
					}

					Intent settingsIntent = new Intent(AlarmActivity.this, ConfigurationActivity.class);
					startActivityForResult(settingsIntent, requestCode);
				}
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick( View v )
            {
                if( !alarmService.isArmed() )
                {
                    final Intent intent = new Intent( Intent.ACTION_SEND );
                    intent.setType( "text/plain" );

                    // The share text resource is formatted twice: once with an empty argument for
                    // the subject, and once with a newline and this package's store listing
                    // address for the body.
                    String message = getString( R.string.share_app_text );
                    final String subject = String.format( message, "" );
                    message = String.format( message, "\nhttps://play.google.com/store/apps/details?id=" + getPackageName() );

                    intent.putExtra( Intent.EXTRA_TEXT, message );
                    intent.putExtra( Intent.EXTRA_SUBJECT, subject );

                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    startActivity( Intent.createChooser( intent, "" ) );

                    try
                    {
                        Analytics.getInstance().logEvent( "ShareAntiTheftAlarm", 1 );
                    }
                    catch( Throwable e )
                    {
                        Log.e( "Alarme", e.toString() );
                    }
                }
            }
        } );

	}

	/**
	 * Target of the silence broadcast. It does nothing while the service is unbound.
	 */
	public void silenceAlarm()
	{
		if (alarmService != null)
			alarmService.silence();
	}

	/**
	 * Disarms only while the alarm is armed or ringing, then flips the buttons. It is reached from
	 * the turn-off click when no password is set and from the deactivate broadcast.
	 */
	public void deactivateAlarm()
	{
		if (alarmService != null)
			if (alarmService.isArmed() || alarmService.isRinging())
			{
				alarmService.disarm();

				turnOffButton.setEnabled(false);
				turnOnButton.setEnabled(true);
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only results for requestCode are handled. On OK the settings are reloaded, and if the
		// model changed, the new layout is inflated and bindViews rewires it: a change from 0 to 2
		// replaces layoutIds[0] with layoutIds[2]. The service reloads its settings whatever the
		// result code.
		if (requestCode == this.requestCode)
		{
			if (resultCode == RESULT_OK)
			{
				preferences.reload();

				if (preferences.model != layoutIndex)
				{
					layoutIndex = preferences.model;

					setContentView(layoutIds[layoutIndex]);
					bindViews();
				}
			}

			if (alarmService != null)
				alarmService.reloadSettings();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		preferences = new AlarmSettings(this);
		appContext = this;

		layoutIndex = preferences.model;
		// The layout is set here, but no views are looked up until the service connects and
		// bindViews runs.
		setContentView(layoutIds[layoutIndex]);

		if (TextUtils.isEmpty(preferences.clientId))
			registerDevice();

		// The service is both started and bound, so it keeps running after this activity unbinds.
		// A failure is swallowed and leaves serviceBound false.
		try
		{
			Intent intent = new Intent(this, AlarmService.class);
			startedServiceName = startService(intent);
			serviceBound = bindService(intent, serviceConnection, 0);
		}
		catch (Exception e)
		{}

		try
		{
			Intent intent = new Intent(this, LocationService.class);
			startService(intent);
		}
		catch (Exception e)
		{}
		
		new AppPrompt( this )
			.setDelay( 4L )
			.setListener( new AppPromptListener( this ) )
			.setCancelable( false )
			.show();

		// Each action string comes from AlarmActions for this context, and BroadcastHandler
		// compares incoming actions against the same getters.
		IntentFilter filter = new IntentFilter(AlarmActions.getSilenceAction(this));
		registerStateReceiver(filter);

		filter = new IntentFilter(AlarmActions.getDeactivateAction(this));
		registerStateReceiver(filter);

		filter = new IntentFilter(AlarmActions.getLightAction(this));
		registerStateReceiver(filter);

		// The three groups are requested together, because only one request may be pending and a
		// second one would cancel the first.
		List<String> missing = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			missing.add(Manifest.permission.READ_PHONE_STATE);
		}
		// If the camera permission or either location permission is missing, all three are
		// requested again. The contacts pair below follows the same rule.
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED )
		{
			Collections.addAll( missing, Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION );
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission( this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED )
        {
			Collections.addAll(missing, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		}
		// No request is made when every permission is already granted.
		if (!missing.isEmpty())
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 0);

		StartupHelper.onAppStart(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Unbinds only if binding happened. unregisterReceiver throws when the receiver is not
		// registered, and the empty catch absorbs that.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
		}

		try
		{
			unregisterReceiver(stateReceiver);
		}
		catch (Exception e)
		{}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// swallow hardware keys while the alarm is ringing
		if (alarmService != null && alarmService.isRinging())
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME
					|| keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_ENDCALL
					|| keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS
					|| keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_SEARCH
					|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				return true;

		// When the alarm is not ringing, HOME finishes the activity instead of being passed on.
		// With the service unbound, HOME falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_HOME && alarmService != null && !alarmService.isRinging())
		{
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		try {
			// Analytics sessions open here and close in onStop, so each one spans a visible period
			// of the screen.
			Analytics.getInstance().startSession();
		} catch (Throwable e) {
			Log.e("Alarme", e.toString());
		}
	}

	@Override
	protected void onStop() {
		try {
			Analytics.getInstance().stopSession();
		} catch (Throwable e) {
			Log.e("Alarme", e.toString());
		}

		super.onStop();
	}

	/**
	 * The binder is cast to AlarmService.LocalBinder, so the service must run in this process. The
	 * order matters: alarmService is assigned before bindViews reads its state, and the listener
	 * is attached afterwards, once the buttons it updates exist.
	 */
	ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			serviceBound = true;
			AlarmService.LocalBinder binder = (AlarmService.LocalBinder) service;
			alarmService = binder.getService();
			alarmService.setUiAttached( true );
			
			bindViews();
			
			alarmService.setStateListener(serviceListener);
			
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// Only the reference is cleared. serviceBound stays true, so onDestroy still unbinds.
			alarmService = null;
		}
	};

	/**
	 * Every update goes through runOnUiThread, so the service may call this from any thread.
	 * enabled true enables the turn-off button and disables the turn-on button.
	 */
	AlarmStateListener serviceListener = new AlarmStateListener()
	{
		@Override
		public void onStateChanged(final boolean enabled)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (enabled)
					{
						turnOffButton.setEnabled(true);
						turnOnButton.setEnabled(false);
					}
					else
					{
						turnOffButton.setEnabled(false);
						turnOnButton.setEnabled(true);
					}
				}
			});

		}
	};

	/**
	 * Dispatches by comparing the action with the three AlarmActions strings. For the light
	 * action, the boolean extra "on" (default false) starts the animation and shows the light
	 * view; otherwise both are hidden. The null checks cover layouts without a light view.
	 */
	class BroadcastHandler extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			if (intent.getAction().equals(AlarmActions.getDeactivateAction(context)))
			{
				deactivateAlarm();

			}
			else if (intent.getAction().equals(AlarmActions.getSilenceAction(context)))
			{
				silenceAlarm();
			}
			else if(intent.getAction().equals(AlarmActions.getLightAction(context))) {
				if(intent.getBooleanExtra("on", false)) {
					if(lightAnimation != null) {
						lightAnimation.setVisible(true, true);
						lightAnimation.start();
					}
					if(light != null) {
						light.setVisibility(View.VISIBLE);
					}
				} else {
					if(lightAnimation != null && lightAnimation.isVisible()) {
						lightAnimation.setVisible(false, true);
					}
					if(light != null) {
						light.setVisibility(View.INVISIBLE);
					}
				}
			}

		}
	};




}
