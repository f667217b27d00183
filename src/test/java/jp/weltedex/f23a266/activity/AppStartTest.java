package jp.weltedex.f23a266.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import jp.weltedex.f23a266.AppTestCase;
import jp.weltedex.f23a266.application.MyApplication;
import jp.weltedex.f23a266.receiver.AlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class AppStartTest extends AppTestCase {
	@Test
	public void startRegistersSetsTheDailyAlarmAndOpensTopActivity() {
		// The application class named in the manifest is the one in use.
		assertTrue(context instanceof MyApplication);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the background registration and its callbacks finish before the checks.
		idle();

		// Exactly one token: registration runs once on a new install.
		assertEquals(1, server.deviceTokens.size());
		ShadowAlarmManager.ScheduledAlarm alarm =
				shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(AlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(TopActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
