/*
 * Runs in the background, reads every locally stored purchase in PAID status and posts each one to
 * the configured URL as a form-encoded POST. Each request carries a fresh random nonce and a
 * hash-based signature. When the server answers HTTP 200 with a body of exactly "1", the record is
 * moved from PAID to FULFILLED. Afterwards onPostExecute broadcasts the outcome locally under
 * ACTION, with RESULT set to "true" if at least one record was fulfilled and null otherwise. Any
 * exception stops the loop for the remaining records and is reported to analytics.
 */
package jp.weltedex.f23a266.appmart.iap;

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
import jp.weltedex.f23a266.common.Util;

import org.apache.commons.lang3.RandomStringUtils;

public class IapTask extends AsyncTask<Void, Void, String> {

	protected Context mContext;
	protected String mSendUrl;
	protected String mAction;
	/**
	 * The body the server must return, compared after line breaks are removed, for a purchase to
	 * count as fulfilled.
	 */
	public static final String RESPONSE_BODY_OK = "1";

	/**
	 * ACTION is the local broadcast action sent from onPostExecute; RESULT is the extra key
	 * holding "true" or null.
	 */
	public static final String ACTION = "jp.weltedex.BILLING";
	public static final String RESULT = "jp.weltedex.RESULT";

	public IapTask(Context context, String sendUrl) {
		this.mContext = context;
		this.mSendUrl = sendUrl;
	}

	@Override
	protected String doInBackground(Void... voids) {
		// Stays null unless a record is confirmed; once set to "true", later failures in the same
		// run do not reset it.
		String result = null;
		PurchaseDao purchaseDao = new PurchaseDao(mContext);
		try {
			List<Purchase> purchaseRecords = purchaseDao
					.findAllByStatus(PurchaseDao.PurchaseStatus.PAID);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				System.setProperty("http.keepAlive", "false");
			}

			// Each record opens its own connection. The catch sits outside the loop, so an
			// exception on one record leaves the rest of the list unsent until the next run.
			for (Purchase purchaseRecord : purchaseRecords) {

				// URL
				URL url = new URL(mSendUrl);
				// URLに接続
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				// GETかPOSTを設定
				con.setRequestMethod("POST");
				// リダイレクトを自動で許可しない設定
				con.setInstanceFollowRedirects(false);
				// リクエストボディを送信する場合は以下の設定を行う
				con.setDoOutput(true);

				OutputStreamWriter osw = new OutputStreamWriter(
						con.getOutputStream());

				String uid = purchaseRecord.getUid();
				String transactionId = purchaseRecord.getTransactionId();
				// The nonce is ten alphanumeric characters, new for each request. The signature
				// input is uid, transaction id and nonce joined with no separator; for example uid
				// "u1", transaction "t9" and nonce "aB3dE5gH7j" give "u1t9aB3dE5gH7j", which is
				// then hashed.
				String random = RandomStringUtils.randomAlphanumeric(10);
				String signature = uid + transactionId + random;

				// Resulting body:
				// uid=...&store_id=...&product_id=...&transaction_id=...&status=PAID&nonce=...&signature=...,
				// each value URL-encoded as UTF-8. Status is always PAID because of the query
				// above.
				osw.write("uid=" + URLEncoder.encode(purchaseRecord.getUid(), "UTF-8"));
				osw.write("&");
				osw.write("store_id="
						+ URLEncoder.encode(String.valueOf(Config.STORE_ID), "UTF-8"));
				osw.write("&");
				osw.write("product_id="
						+ URLEncoder.encode(purchaseRecord.getServiceId(), "UTF-8"));
				osw.write("&");
				osw.write("transaction_id="
						+ URLEncoder.encode(purchaseRecord.getTransactionId(), "UTF-8"));
				osw.write("&");
				osw.write("status="
						+ URLEncoder.encode(purchaseRecord.getStatus().toString(), "UTF-8"));
				osw.write("&");
				osw.write("nonce=" + URLEncoder.encode(random, "UTF-8"));
				osw.write("&");
				osw.write("signature=" + URLEncoder.encode(Util.getHash(signature), "UTF-8"));

				osw.flush();
				// Closing the writer finishes the request body before the response code is read.
				osw.close();

				// 接続
				con.connect();

				// レスポンスコードをログに出力
				int responseCode = con.getResponseCode();
				Logger.d("responseCode: " + responseCode);
				// レスポンスコードが200の場合
				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(con.getInputStream()));
					// Lines are joined without newlines, so a body of "1\n" still equals
					// RESPONSE_BODY_OK.
					String responseBody = "";
					String line;
					while ((line = reader.readLine()) != null) {
						Logger.d("line: " + line);
						responseBody += line;
					}
					Logger.d("responseBody: " + responseBody);
					if (RESPONSE_BODY_OK.equals(responseBody)) {
						Logger.d("Platinum grant successfull: ");
						// Requiring PAID as the current status means a row whose status has
						// already changed is left untouched.
						purchaseDao.updatePurchaseStatus(purchaseRecord.getTransactionId(),
								PurchaseDao.PurchaseStatus.PAID, PurchaseDao.PurchaseStatus.FULFILLED);
						result = "true";
					}
				}
				con.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			GoogleAnalyticsManager.sendCrashReport(e);
		} finally {
			// Closes the database after the whole batch, whether sending succeeded or failed.
			if (purchaseDao != null) {
				purchaseDao.close();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the main thread after doInBackground; receivers registered with
		// LocalBroadcastManager for ACTION read RESULT.
		Intent intent = new Intent(ACTION);
		intent.putExtra(RESULT, result);

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

}
