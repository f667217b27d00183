/*
 * Collects device and app attributes and turns them into one comma-separated string through
 * toQueryString. The setters may be called in any order before that call. The sent flag is a
 * one-way marker kept apart from the string, and this class never reads it itself.
 */
package jp.co.dalrizo.fox.request;

import java.net.URLEncoder;

/**
 * 配信リクエスト時に送信する端末情報を保持するクラス
 *
 */
public final class AdParams
{
  private final static String ENCODING = "UTF-8";

  private String appId;
  private String model = null;
  private String osVersion = null;
  private String carrierName = null;
  private String locale = null;
  private String country = null;

  private boolean sent = false;

  /**
   * Returns "" when appId is null or empty. Otherwise it writes appId, then five URL-encoded
   * device fields with null turned into "", then the two TrackingManager values, each followed by
   * a comma. For example, appId "7" with only model "A B" set gives "7,A+B,,,,," and then the two
   * shared values.
   */
  public final String toQueryString()
  {
    if (StringUtil.isEmpty(appId))
    {
      return "";
    }

    StringBuffer sbParam = new StringBuffer();
    try
    {
      sbParam.append(appId)
             .append(",")
             .append(URLEncoder.encode(StringUtil.orDefault(model, ""), ENCODING))
             .append(",")
             .append(URLEncoder.encode(StringUtil.orDefault(osVersion, ""), ENCODING))
             .append(",")
             .append(URLEncoder.encode(StringUtil.orDefault(carrierName, ""), ENCODING))
             .append(",")
             .append(URLEncoder.encode(StringUtil.orDefault(locale, ""), ENCODING))
             .append(",")
             .append(URLEncoder.encode(StringUtil.orDefault(country, ""), ENCODING))
             .append(",")
             .append(TrackingManager.sharedParam)
             .append(",")
            .append(TrackingManager.trailingParam)
            .append(",")
            ;
    }
    catch (Exception e)
    {
      // If encoding fails, the partly built buffer is still returned below.
      e.printStackTrace();
    }

    return sbParam.toString();
  }

  public final void setAppId(String s)
  {
    appId = s;
  }

  public final void setModel(String s)
  {
      model = s;
  }

  public final boolean isSent()
  {
      return sent;
  }

  public final void markSent()
  {
      this.sent = true;
  }

  public final void setOsVersion(String s)
  {
      osVersion = s;
  }

  public final void setCarrierName(String s)
  {
      carrierName = s;
  }


  public final void setLocale(String s)
  {
      locale = s;
  }

  public final void setCountry(String s)
  {
      country = s;
	  }
}
