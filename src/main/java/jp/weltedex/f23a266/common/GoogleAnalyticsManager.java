package jp.weltedex.f23a266.common;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Google Analytics へのクラッシュレポート送信
 */
public class GoogleAnalyticsManager {
	private static final String TRACKING_ID = "UA-00000000-1";
	private static Tracker sTracker;

	public static void initialize(Context context) {
		Logger.d("IN");
		// Must run before sendCrashReport, which uses sTracker without a null check.
		sTracker = GoogleAnalytics.getInstance(context).newTracker(TRACKING_ID);
		Logger.d("OUT");
	}

	public static void sendCrashReport(Exception e) {
		// Sent as non-fatal, with the full stack trace as the description.
		sTracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(Log.getStackTraceString(e))
				.setFatal(false)
				.build());
	}
}
