/*
 * Manages this app's push registration with Google Cloud Messaging. checkPlayServices gates use on
 * Play services being available. getRegistrationId reads a cached ID from private preferences and
 * discards it after an app update. registerInBackground gets a new ID on a worker thread and posts
 * it to the app server with the uid and base URL params. It caches the ID with the current
 * versionCode only when the server answers 200 with JSON status 1.
 */
package jp.weltedex.f23a266.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.weltedex.f23a266.activity.MainActivity;
import jp.weltedex.f23a266.common.Config;
import jp.weltedex.f23a266.common.GoogleAnalyticsManager;
import jp.weltedex.f23a266.common.Logger;
import jp.weltedex.f23a266.common.Preferences;
import jp.weltedex.f23a266.common.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GcmHelper {
	/** メッセージ登録済みかどうかの結果表示用 */
	private static final String PROPERTY_REG_ID = "registration_id";
	/** アプリバージョン管理用 */
	private static final String PROPERTY_APP_VERSION = "app_version";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private Context mContext;

	public GcmHelper(Context context) {
		// The application context is kept so the helper does not hold on to an Activity.
		this.mContext = context.getApplicationContext();
		logDebug("GCM helper created.");
	}

	/**
	 * デバッグ用ログ
	 *
	 * @param message
	 */
	public void logDebug(String message) {
		Logger.d(message);
	}


	/**
     * Makes sure the Google Play services APK is installed and up to date.
     * @return if True, Play Services available
     */
    public boolean checkPlayServices(Activity act) {
    	logDebug("checkPlayServices started");
    	// Stays false for any code other than SUCCESS, whether or not the error is
    	// user-recoverable, and also when the check throws.
    	boolean status = false;

    	try {
			int statusCode = GooglePlayServicesUtil.
								isGooglePlayServicesAvailable(mContext);
			logDebug("resultCode is " + String.valueOf(statusCode));

			if (statusCode != ConnectionResult.SUCCESS) {
			    if (!GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
			        logDebug("This device is not supported.");
			    }
			} else {
				status = true;
			}
    	} catch (Exception e) {
    		// GoogleAnalytics Crash report
    		GoogleAnalyticsManager.sendCrashReport(e);
    	}

    	return status;
	}

	/**
	 * GCMに登録済みかどうかチェック
	 *
	 * @return String registration_id
	 */
	public String getRegistrationId() {
	    final SharedPreferences prefs = getGCMPreferences();
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    String status = "";

	    // An empty string means there is no usable ID: either nothing is stored, or the stored ID
	    // belongs to another versionCode.
	    if ("".equals(registrationId)) {
	    	status = "Registration not found.";
	        logDebug(status);
	        return "";
	    } else {
		    // Check if app was updated; if so, it must clear the registration ID
		    // since the existing regID is not guaranteed to work with the new
		    // app version.
		    int registeredVersion =
		    		prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		    // A missing version defaults to Integer.MIN_VALUE, so it cannot match a real
		    // versionCode. For example, stored 5 and current 6 return "".
		    int currentVersion = getAppVersion();
		    if (registeredVersion != currentVersion) {
		    	status = "App version changed.";
		        logDebug(status);
		        return "";
		    }
	    }

	    return registrationId;
	}

	/**
	 * プリファレンス情報を取得する
	 *
	 * @return プリファレンス情報
	 */
	private SharedPreferences getGCMPreferences() {
	    // The preferences file is named after MainActivity's simple name and opened in private
	    // mode. Storing and reading must both use this same file.
	    return mContext.getSharedPreferences(MainActivity.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}

	/**
	 * アプリのバージョンコードを取得する
	 *
	 * @return アプリのバージョンコード
	 */
	private int getAppVersion() {
	    // Gets the installed package's versionCode. If the app's own package is not found, the
	    // error is reported and rethrown unchecked, and it propagates out of getRegistrationId and
	    // storeRegistrationId.
	    try {
	        PackageInfo packageInfo =
	        		mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    	// GoogleAnalytics Crash report
    		GoogleAnalyticsManager.sendCrashReport(e);
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	/**
	 * レジストレーションIDを保存する
	 */
	public void registerInBackground() {
	    // Runs register and the server post off the main thread because both block on the network.
	    // The result message is only logged in onPostExecute.
	    new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
	                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
	                String regid = gcm.register("YOUR_GCM_SENDER_ID");
	                msg = "Device registered, registration ID=" + regid;

	                // The ID is cached only when the server accepts it, so a rejected or failed
	                // post leaves getRegistrationId returning "".
	                if (sendRegistrationIdToBackend(regid)) {
	                	// Persist the regID - no need to register again.
		                storeRegistrationId(regid);
	                }
	            } catch (IOException ex) {
	            	// GoogleAnalytics Crash report
		    		GoogleAnalyticsManager.sendCrashReport(ex);
	                // Only IOException is caught here. Failures inside sendRegistrationIdToBackend
	                // are handled there and just return false.
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }

	        @Override
	        protected void onPostExecute(String msg) {
	            logDebug(msg);
	        }
	    }.execute(null, null, null);
	}

	/**
	 * Sends the registration ID to the server over HTTP.
	 *
	 * @param regId
	 * @return true registration ID response success false failed
	 */
	private boolean sendRegistrationIdToBackend(String regId) {
		boolean response = false;

		try {
			HttpPost httpPost = new HttpPost(new URI(Config.APP_SERVER_URL + "/rewrite/index.php?rewrite=api/register_device_token.php"));
			List <NameValuePair> vPair = new ArrayList<NameValuePair>();


		    // uid may be null if none was stored, and it is added as it is.
		    String storedUid = Preferences.getInstance().getString(
		    		Preferences.Key.UID_NAME, null);

		    vPair.add(new BasicNameValuePair("uid", storedUid));

			// 基本パラメータをまとめて取得
			Map<String, String> baseParams =
					Util.getUrlParams(mContext);

			// マップからそのままリストに移し替え
			for (Map.Entry<String, String> e : baseParams.entrySet()) {
				vPair.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}

			// device_token comes after uid and the base params, and the whole list is form-encoded
			// as UTF-8.
			vPair.add(new BasicNameValuePair("device_token", regId));

			httpPost.setEntity(new UrlEncodedFormEntity(vPair, "UTF-8"));

			// クライアントのリクエスト実行
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpPost);

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			ResponseHandler<String> handler = new BasicResponseHandler();
			// BasicResponseHandler throws for status 300 or above, so such responses reach the
			// catch and return false before the status check below.
			String body = handler.handleResponse(httpResponse);

			logDebug("status: " + statusCode);
			logDebug("body: " + body);

			if (HttpStatus.SC_OK == statusCode) {
				JSONObject jsonObj = new JSONObject(body);

	            // Success needs both HTTP 200 and a JSON "status" equal to 1. A missing or non-int
	            // status throws and is caught.
	            if (1 == jsonObj.getInt("status")) {
					response = true;
				} else {
					response = false;
				}
			}
		} catch (Exception e) {
			// GoogleAnalytics Crash report
			GoogleAnalyticsManager.sendCrashReport(e);
		} 

		return response;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param regId registration ID
	 */
	private void storeRegistrationId(String regId) {
	    // The versionCode is stored next to the ID so getRegistrationId can detect an app update.
	    final SharedPreferences prefs = getGCMPreferences();
	    int appVersion = getAppVersion();
	    logDebug("Saving regId on app version " + appVersion);

	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // commit writes synchronously, and this runs on the AsyncTask's worker thread.
	    editor.commit();
	}
}
