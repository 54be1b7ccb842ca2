package unnamed;

import android.util.Log;

/** Stand-in for the analytics SDK (stubs/): it only logs what the app reports. */
public class Analytics
{
	private static final Analytics	instance	= new Analytics();

	public static Analytics getInstance()
	{
		return instance;
	}

	public void startSession()
	{
		Log.d("Analytics", "session start");
	}

	public void stopSession()
	{
		Log.d("Analytics", "session stop");
	}

	public void logEvent(String name, int count)
	{
		Log.d("Analytics", name + " " + count);
	}
}
