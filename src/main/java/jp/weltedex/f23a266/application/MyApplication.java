/*
 * Runs once when the app process starts, initializing preferences and then analytics with the
 * application context. The other lifecycle callbacks only log entry and exit.
 */
package jp.weltedex.f23a266.application;

import android.app.Application;

import jp.weltedex.f23a266.common.GoogleAnalyticsManager;
import jp.weltedex.f23a266.common.Logger;
import jp.weltedex.f23a266.common.Preferences;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d("IN");
		Preferences.getInstance().initialize(getApplicationContext());
		GoogleAnalyticsManager.initialize(getApplicationContext());
		Logger.d("OUT");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.d("IN");
		Logger.d("OUT");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Logger.d("IN");
		Logger.d("OUT");
	}
}
