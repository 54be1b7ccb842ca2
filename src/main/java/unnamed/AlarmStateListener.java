/*
 * Receives arm state changes; AlarmService passes true on arm and false on disarm.
 */
package unnamed;

public interface AlarmStateListener
{
	void onStateChanged(boolean enabled);
}
