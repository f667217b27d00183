/*
 * When the alarm broadcast arrives, fetches the latest notification record from the app server. If
 * that version has not been shown yet, it posts a status bar notification and advances the version
 * stored locally. onReceive only builds the GET and starts AlarmTask. The network call, JSON
 * parsing, database read and update, and the notification itself all run in doInBackground.
 */
package jp.weltedex.f23a266.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.URI;

import jp.weltedex.f23a266.R;
import jp.weltedex.f23a266.activity.TopActivity;
import jp.weltedex.f23a266.common.Config;
import jp.weltedex.f23a266.common.GoogleAnalyticsManager;
import jp.weltedex.f23a266.common.Logger;
import jp.weltedex.f23a266.db.AppDatabase;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String NOTIFICATION_ACTION =
			"jp.karepet.rest.NOTIFICATION";
	/**
	 * The ID is fixed, so each new notification replaces the previous one posted by this receiver.
	 */
	private static final int NOTE_ID = 1100;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("onReceive");

	    try {
	        String url = Config.APP_SERVER_URL + "/rewrite/index.php?rewrite=api%2Fnotification.php";
		    HttpUriRequest req = new HttpGet(new URI(url));

	        // onReceive returns right after starting the task. Errors while building the URI are
	        // reported here, and network errors are reported inside the task.
	        AlarmTask task = new AlarmTask(context, NOTIFICATION_ACTION);
	        task.execute(req);


	    } catch (Exception e) {
	    	e.printStackTrace();
	    	GoogleAnalyticsManager.sendCrashReport(e);
	    }
	}


	/**
	 * Holds the receiver's Context for the database and notification work.
	 */
	private class AlarmTask extends AsyncTask<HttpUriRequest, Void, String> {
        private Context mContext;
        private HttpClient mClient;
        private String mAction;

        public static final String HTTP_RESPONSE = "httpResponse";

        public AlarmTask(Context context, String action) {
            this.mContext = context;
            this.mAction = action;
            this.mClient = new DefaultHttpClient();
        }

        /**
         * Lets a caller supply the HttpClient instead of a new DefaultHttpClient.
         */
        public AlarmTask(Context context, String action, HttpClient client) {
            this.mContext = context;
            this.mAction = action;
            this.mClient = client;
        }


		@Override
		protected String doInBackground(HttpUriRequest... params) {
	            String result = null;
	            AppDatabase appDatabase = null;

	            try {
	            	HttpUriRequest req = params[0];
	                HttpResponse res = this.mClient.execute(req);
	                ResponseHandler<String> handler = new BasicResponseHandler();
	                // A status of 300 or above makes the handler throw, which ends in the catch
	                // with a null result.
	                result = handler.handleResponse(res);

	                if (!TextUtils.isEmpty(result)) {
		                JSONObject jsonObj = new JSONObject(result);

	                    appDatabase = new AppDatabase(mContext);
	                    // Reads the first row of the notification table, and its _id is used below
	                    // to update that same row.
	                    Cursor cursor = appDatabase.queryAll("notification",
	                    		new String[]{"_id","version"});
	                    cursor.moveToNext();
	                    String id = cursor.getString(0);
	                    int localVersion = cursor.getInt(1);
	                    cursor.close();

	                    Logger.d(String.valueOf(localVersion));

	                    // version_number is the server's latest version, and the local version is
	                    // the next one not yet shown. For example, local 3 and server 3 notify and
	                    // store 4. On the next alarm 4 <= 3 fails, so nothing is shown until the
	                    // server reports 4.
	                    int versionNumber = jsonObj.getInt("version_number");

	                    // まだ通知していないものだったら
	                    if (localVersion <= versionNumber) {
	                        NotificationManager manager = (NotificationManager)
	                        		mContext.getSystemService(Context.NOTIFICATION_SERVICE);

	                        // intentを作って
	                        Intent launchIntent = new Intent(mContext, TopActivity.class);
	                        // Tapping the notification opens TopActivity, with request code and
	                        // flags both 0.
	                        PendingIntent contentIntent =
	                        		PendingIntent.getActivity(mContext, 0, launchIntent, 0);

	                        // ステータスバーの表示
	                        Notification note = new Notification(R.drawable.ic_launcher,
	                        		jsonObj.getString("body"), System.currentTimeMillis());

	                        // ステータスバー引き出し時のメッセージ
	                        note.setLatestEventInfo(mContext,
	                        		jsonObj.getString("title"),
	                        		jsonObj.getString("body"),
	                        		contentIntent);

	                        // 通知時の音
	                        note.defaults |= Notification.DEFAULT_SOUND;
	                        // タップ時に通知を消す
	                        note.flags |= Notification.FLAG_AUTO_CANCEL;

	                        //notifyで通知
	                        manager.notify(NOTE_ID, note);

	                        // 通知したものは通知ずみバージョンに更新
		                    ContentValues values = new ContentValues();
		                    // Stored as the string of versionNumber + 1, which marks this server
		                    // version as already notified.
		                    values.put("version",
		                    		String.valueOf(versionNumber + 1));
		                    appDatabase.update("notification", values, id);
	                    }
	                }

	            } catch (Exception e) {
	            	e.printStackTrace();
		    		GoogleAnalyticsManager.sendCrashReport(e);
		    		// Any failure, including bad JSON or a missing key, returns null after being
		    		// reported.
		    		result = null;
	            } finally {
	            	// Once opened, the database is closed on every path.
	            	if (appDatabase != null) {
	            		appDatabase.close();
	            	}
	            }

	            return result;
	        }

		@Override
		protected void onPostExecute(String result) {
	        }

	}
}
