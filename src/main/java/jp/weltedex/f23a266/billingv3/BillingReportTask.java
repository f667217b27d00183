package jp.weltedex.f23a266.billingv3;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.net.URI;
import java.util.Map;

import jp.weltedex.f23a266.common.GoogleAnalyticsManager;
import jp.weltedex.f23a266.common.Logger;
import jp.weltedex.f23a266.common.Preferences;
import jp.weltedex.f23a266.common.Util;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Uploads uid, URL parameters, system info and the whole billing.db file as one multipart POST.
 * The result is only logged, and nothing is changed locally.
 */
public class BillingReportTask extends AsyncTask<Void, Void, Void> {
    public static final String RESPONSE_BODY_OK = "1";

    protected Context mContext;
    protected String mSendUrl;

    public BillingReportTask(Context context, String sendUrl) {
        this.mContext = context;
        this.mSendUrl = sendUrl;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            HttpPost httpPost = new HttpPost(new URI(mSendUrl));

            MultipartEntity entity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            // Defaults to null when no UID has been stored.
            String uid = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
            entity.addPart("uid", new StringBody(uid));
            Map<String, String> urlParams = Util.getUrlParams(mContext);
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                entity.addPart(entry.getKey(), new StringBody(entry.getValue()));
            }
            Map<String, String> systemInfo = Util.getSystemInfo();
            for (Map.Entry<String, String> entry : systemInfo.entrySet()) {
                entity.addPart(entry.getKey(), new StringBody(entry.getValue()));
            }
            // The file is sent as it is on disk, so the server gets both tables with all their
            // rows.
            File billingDb = mContext.getDatabasePath(BillingDatabase.DATABASE_NAME);
            entity.addPart("billing_db", new FileBody(billingDb));
            httpPost.setEntity(entity);

            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            int responseCode = response.getStatusLine().getStatusCode();
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // BasicResponseHandler throws for statuses of 300 and above. That ends up in the catch
            // below, like network errors.
            String responseBody = responseHandler.handleResponse(response);

            Logger.d("status: " + responseCode);
            Logger.d("body: " + responseBody);
        } catch (Exception e) {
            // Every failure is reported and swallowed, so the task always returns null.
            e.printStackTrace();
            GoogleAnalyticsManager.sendCrashReport(e);
        }
        return null;
    }
}
