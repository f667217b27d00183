/*
 * Posts each stored PAID purchase to the shop server on a background thread and marks it FULFILLED
 * when the server answers with the body "1". Records are sent one at a time, one HTTP POST each.
 * The outcome is broadcast locally on ACTION, with RESULT set to "true" when at least one record
 * was accepted and to null otherwise, including when there were no PAID records or an exception
 * stopped the loop.
 */
package jp.weltedex.f23a266.amazon.iap;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import jp.weltedex.f23a266.common.Config;
import jp.weltedex.f23a266.common.GoogleAnalyticsManager;
import jp.weltedex.f23a266.common.Logger;

public class IapTask extends AsyncTask<Void, Void, String> {

    public static final String ACTION = "jp.weltedex.BILLING";
    public static final String RESULT = "jp.weltedex.RESULT";
    

    public static final String RESPONSE_BODY_OK = "1";

    protected Context mContext;
    protected String mAction;
    protected String mSendUrl;

    public IapTask(final Context context, final String sendUrl) {
        mContext = context;
        mSendUrl = sendUrl;
    }
    
    @Override
    protected String doInBackground(Void... args) {
        String result = null;
        PurchaseDao purchaseDao = new PurchaseDao(mContext);
        try {
            // Any exception from here on ends the whole loop, so records after a failing one stay
            // PAID until the next run.
            List<Purchase> purchaseRecords = purchaseDao.findAllByStatus(PurchaseDao.PurchaseStatus.PAID);

            // Turns off HTTP keep-alive on platforms older than FROYO, so connections are not
            // reused there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }
            for (Purchase purchaseRecord : purchaseRecords) {
                URL url = new URL(mSendUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                // Redirects are not followed, so a 3xx reply does not count as HTTP_OK and the
                // record stays PAID.
                con.setInstanceFollowRedirects(false);
                con.setDoOutput(true);

                OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream());
                // The body is form-encoded in UTF-8; each record goes out with the app's STORE_ID
                // and its status, which is PAID here because of the query filter.
                osw.write("uid=" + URLEncoder.encode(purchaseRecord.getUid(), "UTF-8"));
                osw.write("&");
                osw.write("store_id=" + URLEncoder.encode(String.valueOf(Config.STORE_ID), "UTF-8"));
                osw.write("&");
                osw.write("receipt_id=" + URLEncoder.encode(purchaseRecord.getReceiptId(), "UTF-8"));
                osw.write("&");
                osw.write("user_id=" + URLEncoder.encode(purchaseRecord.getUserId() ,"UTF-8"));
                osw.write("&");
                osw.write("product_id=" + URLEncoder.encode(purchaseRecord.getSku(), "UTF-8"));
                osw.write("&");
                osw.write("status=" + URLEncoder.encode(purchaseRecord.getStatus().toString(), "UTF-8"));
                osw.flush();
                osw.close();

                con.connect();

                int responseCode = con.getResponseCode();
                Logger.d( "responseCode: " + responseCode );
                String responseBody = "";
                String line;
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    while((line = reader.readLine() ) != null){
                        Logger.d("line: " + line);
                        // Lines are joined without separators, so a body of "1" followed by a
                        // newline still matches RESPONSE_BODY_OK, while any surrounding spaces
                        // make it fail.
                        responseBody += line;
                    }
                    Logger.d("responseBody: " + responseBody);
                    if (RESPONSE_BODY_OK.equals(responseBody)) {
                        Logger.d("Platinum grant successfull: ");
                        // Giving PAID as the from-status updates the row only if it is still PAID.
                        purchaseDao.updatePurchaseStatus(purchaseRecord.getReceiptId(), PurchaseDao.PurchaseStatus.PAID, PurchaseDao.PurchaseStatus.FULFILLED);
                        result = "true";
                    }
                }
                con.disconnect();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            GoogleAnalyticsManager.sendCrashReport(e);
        } finally {
            if (purchaseDao != null ) {
                purchaseDao.close();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(final String json) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(RESULT, json);
        // Runs on the main thread after doInBackground; IapActivity's billingReceiver listens for
        // this action.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
