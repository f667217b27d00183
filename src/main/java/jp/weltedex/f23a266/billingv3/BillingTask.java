package jp.weltedex.f23a266.billingv3;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.weltedex.f23a266.common.Config;
import jp.weltedex.f23a266.common.GoogleAnalyticsManager;
import jp.weltedex.f23a266.common.Logger;

/**
 * Sends each purchase in BILLING_OK to the billing server and marks it PLATINUM_OK once the server
 * confirms. Rows that are not confirmed stay BILLING_OK and are sent again on the next run.
 */
public class BillingTask extends AsyncTask<Void, Void, String> {
    public static final String ACTION = "jp.weltedex.BILLING";
    public static final String RESULT = "jp.weltedex.RESULT";
    public static final String RESPONSE_BODY_OK = "1";
    protected Context mContext;
    protected String mAction;
    protected String mSendUrl;

      public BillingTask(Context context, String sendUrl) {
        this.mContext = context;
        this.mSendUrl = sendUrl;
    }

    @Override
    protected String doInBackground(Void... params) {
        Logger.d("IN" + ", params= " + params);

      String result = null;

        // subsプロダクトでIDが被っていたらcheckSubsOldPurchaseTokenで古い方にビリング状態を「古いトークン」として返す
        checkSubsOldPurchaseToken();

      // A separate connection from the one checkSubsOldPurchaseToken opened and closed.
      BillingDatabase billingDb = new BillingDatabase(mContext);
      Cursor cursor = null;

        try {

          cursor = billingDb.queryByBillingState(BillingDatabase.BILLING_TABLE_NAME, BillingDatabase.BILLING_STATE_BILLING_OK);
          Logger.d("cursor= " + cursor);

            // API Level7以下の場合、多重接続の抑止
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }

          // 取得したデータでループを回してそれをPOSTで一個ずつ送る
          while (cursor.moveToNext()) {
            // Any item_type other than "inapp" or "subs" leaves this empty. new URL then throws,
            // which also ends the loop for the rows after it.
            String sendUrl = "";

              int index = cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_ITEM_TYPE_COL);
              String value = cursor.getString(index);

              Logger.d("columnIndex = " + index + " columnValue= " + value);

              if(value.equals("inapp")){
                  sendUrl = Config.BILLING_SERVER_URL + "/rewrite/index.php?rewrite=api/purchase_platinum_android.php";
              }

              if(value.equals("subs")){
                  sendUrl = Config.BILLING_SERVER_URL + "/rewrite/index.php?rewrite=api/purchase_platinum_subs_android.php";
              }

              URL url = new URL(sendUrl);
              Logger.d("url= " + url);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                // A redirect gives a 3xx instead of HTTP_OK, so the row is left unchanged.
                con.setInstanceFollowRedirects(false);
                con.setDoOutput(true);

                OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream());

            String[] columnNames = cursor.getColumnNames();
            Logger.d("columnNames = " + columnNames);

            int i = 0;

            for(String columnName : columnNames) {
              if (i > 0) {
                    osw.write("&");
                }

            // カラムの値を取得
              int columnIndex = cursor.getColumnIndexOrThrow(columnName);
              String columnValue = cursor.getString(columnIndex);

              Logger.d("columnIndex = " + columnIndex + " columnValue= " + columnValue);

                // Empty or NULL columns are left out but their "&" is still written, so the body
                // may contain "&&".
                if (!TextUtils.isEmpty(columnValue)) {
                    osw.write(columnName + "=" + URLEncoder.encode(columnValue, "UTF-8"));
                }
              i++;
            }

                osw.write("\n");
                osw.flush();
                osw.close();

                con.connect();

                // 認証結果の取得
                int responseCode = con.getResponseCode();
                Logger.d("responseCode: " + responseCode);

              if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    StringBuilder responseBody = new StringBuilder("");
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        Logger.d("line: " + line);
                        responseBody.append(line);
                    }
              // The whole body, with line breaks dropped, must equal "1". Anything else leaves the
              // row for a later run.
              if (RESPONSE_BODY_OK.equals(responseBody.toString())) {
                    Logger.d("Platinum grant successfull: " + cursor.getLong(0));
                    // Column 0 is _id because queryByBillingState projects BILLING_COLUMNS.
                    billingDb.updateBillingState(cursor.getLong(0), BillingDatabase.BILLING_STATE_PLATINUM_OK, "billing successful");
                    
                    // Stays null unless at least one row was granted. One success is enough for
                    // "true", even if later rows fail.
                    result = "true";
                }
                }
                con.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            GoogleAnalyticsManager.sendCrashReport(e);
        } finally {
          if (cursor != null) {
            cursor.close();
          }
          if (billingDb != null) {
            billingDb.close();
          }
        }
        return result;
      }

  // 古いsubsプロダクトトークン判別メソッド
  private void checkSubsOldPurchaseToken() {
    // Only the newest row's product_id is compared. With ids 5(A), 4(B), 3(A), 2(B), only 3 is
    // marked and 2 stays BILLING_OK.
    Logger.d("IN");
    BillingDatabase billingDb = new BillingDatabase(mContext);

    Cursor cur = billingDb.getByItemTypeDesc(BillingDatabase.BILLING_TABLE_NAME, "subs", BillingDatabase.BILLING_STATE_BILLING_OK );

    if ( cur.getCount() > 0 ) {

      cur.moveToFirst();

      // 最新のものを判別用に取得
      String product_id = cur.getString((cur.getColumnIndexOrThrow(BillingDatabase.BILLING_PRODUCT_ID_COL)));
      Logger.d("最新のSubsプロダクト product_id= " + product_id );

      // The loop starts on this same row. The id check keeps it from marking itself.
      long id = cur.getLong((cur.getColumnIndexOrThrow(BillingDatabase.BILLING_ID_COL)));
      Logger.d("最新のSubsプロダクト id= " + id );
      // 登録順を逆順で取得しているので最新のレコードから比較していく

      while (!cur.isAfterLast()) {

      // プロダクト判別の取得
       String _product_id = cur.getString((cur.getColumnIndexOrThrow(BillingDatabase.BILLING_PRODUCT_ID_COL)));
       Logger.d("比較用のSubsプロダクト _product_id= " + _product_id );
        // idの切り出し
        long _id = cur.getLong((cur.getColumnIndexOrThrow(BillingDatabase.BILLING_ID_COL)));
        Logger.d("比較用のSubsプロダクト _id= " + _id );

        // 「1個目」と「比較用」のIDが違く、プロダクトIDが同じ場合
        if (id != _id && product_id.equals( _product_id ) ) {
          // update
          Logger.d("old purchase token update Status: id= " + _id);
          // getLong(0) is _id here because SELECT * returns columns in table order. Each mark also
          // adds a history row.
          billingDb.updateBillingState(cur.getLong(0), BillingDatabase.BILLING_STATE_OLD_PURCHASE_TOKEN, "billing state old purchase token");
        }

        // 次のレコードに移る
         cur.moveToNext();
      } // cursorのwhile文終わり

    } // DBの中にデータがあるifの終わり
      cur.close();

      if (billingDb != null) {
        billingDb.close();
      }

      Logger.d("OUT");
  }

  /**
   * Receivers get null when nothing was granted or an exception occurred.
   */
  @Override
  protected void onPostExecute(String result) {
    Intent intent = new Intent(ACTION);
    intent.putExtra(RESULT, result);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }
}
