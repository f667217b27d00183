package jp.weltedex.f23a266;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import jp.weltedex.f23a266.activity.MainActivity;
import jp.weltedex.f23a266.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: the app under Robolectric, its host (MyApplication from the manifest, then the
 * launcher MainActivity and the TopActivity that it opens), against the stand-in of its servers.
 * Run it with the README's start command; the app's log is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		StubServer server = new StubServer();
		// The app's server URLs are pointed at the StubServer before anything starts.
		server.pointConfig();
		Context context = RuntimeEnvironment.getApplication();
		System.out.println("== app: " + context.getClass().getName() + ", servers: " + server.url(""));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Registration runs in the background, so this polls up to 100 times at 100 ms, about 10
		// seconds, draining the main looper each time until a device token reaches the server.
		for (int i = 0; i < 100 && server.deviceTokens.isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== push registration on the server (uid=device_token): " + server.deviceTokens);

		ShadowAlarmManager.ScheduledAlarm alarm =
				shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		System.out.println("== alarm every " + alarm.getIntervalMs() + " ms to "
				+ shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// MainActivity only asks for TopActivity to start; Robolectric records the intent, so the
		// next activity is built from it here.
		Intent next = shadowOf(main).getNextStartedActivity();
		Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== opened: " + next.getComponent().getClassName());
		// The server stops only after the looper has run TopActivity's startup.
		server.stop();
	}
}
