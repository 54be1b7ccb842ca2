/*
 * Lets dialogs ask the settings screen to request device admin and to refresh its admin and
 * account state.
 */
package unnamed;

public interface ConfigurationCallback
{
	void requestDeviceAdmin();

	void refreshAdminState();
}
