/*
 * Starts the stub ApiServer on a free port and gives its URL to the app through the alarm.api.url
 * system property. It then creates AlarmService under Robolectric and registers its binder so that
 * bindService calls for that component receive it. The server URL and the binding are in place
 * before AlarmActivity is built and set up. After the main looper runs its queued work, the decor
 * view is drawn into a bitmap and saved as target/screenshot.png.
 */
package com.brisavio.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.brisavio.alarm.lib.service.AlarmService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.ApiServer;

/**
 * The start example: does the host's part (the web service stand-in, the bound AlarmService),
 * launches AlarmActivity and saves a screenshot of its screen to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// Port 0 lets the OS choose a free port; url() later reports the actual port.
		ApiServer server = ApiServer.start(0);
		System.setProperty("alarm.api.url", server.url());
		Application app = RuntimeEnvironment.getApplication();
		AlarmService service = Robolectric.buildService(AlarmService.class).create().get();
		// Robolectric hands this binder to any bindService call for the matching ComponentName, so
		// the activity talks to the real service object created above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlarmService.class),
				service.onBind(null));
		AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		// Runs the work posted during setup, such as service-connection callbacks, before the
		// screen is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		// If the decor has zero width or height, createBitmap throws IllegalArgumentException; the
		// NATIVE graphics mode set on the class makes draw render real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target/ must already exist, or
		// FileOutputStream throws FileNotFoundException.
		File file = new File("target/screenshot.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot of the main screen: " + file);
		server.stop();
	}
}
