package jp.weltedex.f23a266.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.analytics.Tracker;

import jp.weltedex.f23a266.AppTestCase;
import jp.weltedex.f23a266.activity.TopActivity;
import jp.weltedex.f23a266.db.AppDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AlarmReceiverTest extends AppTestCase {
	private Notification alarm() {
		context.sendBroadcast(new Intent(context, AlarmReceiver.class));
		idle();
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1100);
	}

	private int storedVersion() {
		Cursor cursor = new AppDatabase(context).queryAll("notification", new String[] { "version" });
		cursor.moveToNext();
		return cursor.getInt(0);
	}

	@Test
	public void newerNotificationIsPostedAndItsVersionStored() throws Exception {
		server.setNotification(3, "お知らせ", "新しいアイテム");
		Notification notification = alarm();

		assertEquals("お知らせ", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("新しいアイテム", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(TopActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(4, storedVersion());
	}

	@Test
	public void olderNotificationPostsNothing() throws Exception {
		server.setNotification(0, "old", "old");
		assertNull(alarm());
		assertEquals(1, storedVersion());
	}

	@Test
	public void answerWithoutVersionIsReportedAsCrash() {
		server.notification = "{}";
		assertNull(alarm());
		assertTrue(ShadowLog.getLogsForTag(Tracker.TAG).get(0).msg.contains("JSONException"));
	}
}
