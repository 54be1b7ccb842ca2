/*
 * When the device reports a successful unlock, broadcasts the silence action, addressed only to
 * this app's own package, so a ringing alarm stops.
 */
package com.brisavio.alarm.lib.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AlarmActions;

public class AdminReceiver extends DeviceAdminReceiver
{
	@Override
	public void onPasswordSucceeded(Context context, Intent intent)
	{
		context.sendBroadcast(new Intent(AlarmActions.getSilenceAction(context)).setPackage(context.getPackageName()));
	}
}
