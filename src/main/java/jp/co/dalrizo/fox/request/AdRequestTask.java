/*
 * Sends a form POST off the main thread and reports the outcome to TrackingManager. execute passes
 * the URL, doInBackground calls sendRequest, and that returns a StatusHolder. onPostExecute then
 * sends non-200 results to onSendFailed with the callback list and 200 to onSendSucceeded. A null
 * result reports nothing.
 */
package jp.co.dalrizo.fox.request;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * パラメータをPOST送信し、HTTPステータスに応じて後処理を呼び出すタスク
 *
 */
public final class AdRequestTask extends AsyncTask
{
  public List callbackList = null;
  public List postParams = null;

  /**
   * When the callback list is null, postParams stays null, so sendRequest returns null and no
   * outcome is reported.
   */
  public AdRequestTask(List callback, List params)
  {
    if (callback != null)
    {
      callbackList = callback;
      postParams = params;
    }
    else
    {
      callbackList = new ArrayList();
    }
  }

  private StatusHolder sendRequest(String[] apiURL)
  {
     if (apiURL == null || apiURL.length == 0 || callbackList == null || postParams == null || postParams.size() == 0)
    {
        return null;
    }
    StatusHolder status = new StatusHolder();
     // Only the first URL in the array is used.
     HttpPost postReq = new HttpPost(apiURL[0]);
     HttpClient httpClient = new DefaultHttpClient();
    try
    {
        UrlEncodedFormEntity paramEntity = new UrlEncodedFormEntity(postParams, "UTF-8");
        postReq.setEntity(paramEntity);
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
        httpClient.getParams().setParameter("http.useragent","ADMAGESMPHSDK/Android/v2.14.7g/CZ/{0}/{1}/{2}/GL");

         HttpResponse response = httpClient.execute(postReq);
        status.statusCode = response.getStatusLine().getStatusCode();
        if (status.statusCode != HttpStatus.SC_OK){
            return status;
        }

    }
    catch (Exception e)
    {
        // Any exception, including a connect timeout, is recorded as 503, so onPostExecute treats
        // it as a failure.
        status.setUnavailable();
    }
    finally
    {
        // Runs on every path, including the early return for non-200, and shuts down the client's
        // connection manager.
        httpClient.getConnectionManager().shutdown();
    }

    return status;
  }

  /**
   * Uses the same routing as onPostExecute, and a null status is ignored.
   */
  private void handleResult(StatusHolder status)
  {
    if (status != null)
    {
      if (HttpStatus.SC_OK != status.getStatusCode())
      {
        TrackingManager.onSendFailed(callbackList);
      	
      }
      else
      {
    	  
        TrackingManager.onSendSucceeded();
      }
    }
  }

  
  /**
   * Holds the HTTP status, which is 0 until a response or setUnavailable sets it.
   */
  final class StatusHolder
  {
    /**
     * HTTPレスポンスコード入れるためのパラメータ
     */
    private int statusCode;
    

    public final int getStatusCode()
    {
      return statusCode;
    }

    public final void setUnavailable()
    {
      statusCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
    }
  }

  @Override
  protected final void onPreExecute()
  {
    super.onPreExecute();
  }

  @Override
  protected final void onCancelled()
  {
    super.onCancelled();
  }

  private void updateProgress(String[] values)
  {
    super.onProgressUpdate(values);
  }

  @Override
  protected final void onPostExecute(Object obj)
  {
	StatusHolder status = (StatusHolder)obj;
    if (status != null)
    {
      if (HttpStatus.SC_OK != status.getStatusCode())
      {
        TrackingManager.onSendFailed(callbackList);
      }
      else
      {
        TrackingManager.onSendSucceeded();
      }
    }
  }

  @Override
  protected final Object doInBackground(Object apiURL[])
  {
    // The varargs array is cast to String[], so execute must be given String URLs.
    return sendRequest((String[])apiURL);
  }
}
