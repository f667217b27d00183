package jp.weltedex.f23a266.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import jp.weltedex.f23a266.common.Logger;
import jp.weltedex.f23a266.gcm.GcmHelper;
import jp.weltedex.f23a266.receiver.AlarmReceiver;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("IN");

		// プッシュ通知の登録
		GcmHelper gcmHelper = new GcmHelper(this);
		// Registers only when Play Services are available and no registration ID is stored, so
		// later launches skip it.
		if (gcmHelper.checkPlayServices(this) && TextUtils.isEmpty(gcmHelper.getRegistrationId())) {
			gcmHelper.registerInBackground();
		}

		// サーバー通知の確認を1日ごとに行う
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The first alarm fires at once, then daily; the same request code and intent give the
		// same PendingIntent, so a relaunch replaces this alarm instead of adding one.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				AlarmManager.INTERVAL_DAY, sender);

		// 購入画面へ
		startActivity(new Intent(this, TopActivity.class));
		// Finishing here means Back from TopActivity does not return to this screen.
		finish();
		Logger.d("OUT");
	}
}
