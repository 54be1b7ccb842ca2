/*
 * A sticky background service that, once a location permission is granted, asks the GPS and
 * network providers for updates at most once a minute. Each fix is sent to the web API together
 * with this device's stored clientId on a new thread. Updates are removed when the service is
 * destroyed.
 */
package com.brisavio.alarm.lib.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import unnamed.AlarmSettings;
import unnamed.RequestParam;
import unnamed.WebApi;

public class LocationService extends Service implements LocationListener
{
	/**
	 * Set once any provider accepts the request, so later start commands do not register again.
	 */
	private boolean registered;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Either fine or coarse permission is enough. Without both, this start does nothing, and a
		// later start checks again.
		if (!registered && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{
			LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Registers with each provider the device has, so both GPS and network fixes can
			// arrive.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
				if (lm.getAllProviders().contains(provider))
					try
					{
						// A minimum time of 60000 ms and a minimum distance of 0, so updates come
						// every minute whether or not the device moves.
						lm.requestLocationUpdates(provider, 60000, 0, this);
						registered = true;
					}
					catch (Exception e)
					{
					}
		}
		return START_STICKY;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Read on the callback thread before the worker starts, from a fresh settings load.
		String clientId = new AlarmSettings(this).clientId;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				WebApi.call("location", new RequestParam("clientId", clientId),
						new RequestParam("latitude", String.valueOf(location.getLatitude())),
						new RequestParam("longitude", String.valueOf(location.getLongitude())));
			}
		}).start();
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	public void onProviderEnabled(String provider)
	{
	}

	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onDestroy()
	{
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service is only started.
		return null;
	}
}
