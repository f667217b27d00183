package jp.co.dalrizo.fox.request;

import java.util.List;

/**
 * 配信リクエストの状態を管理するクラス
 *
 */
public final class TrackingManager
{
  /** 端末情報のあとに付けるパラメータ */
  public static String sharedParam = "";
  public static String trailingParam = "";

  /** この端末の配信リクエスト */
  public static final AdParams adParams = new AdParams();

  /** 送信に失敗し、再送を待つパラメータ */
  public static List pendingList = null;

  /**
   * After a send succeeds, markSent sets the flag that isSent reports.
   */
  public static void onSendSucceeded()
  {
    adParams.markSent();
  }

  /**
   * Keeps the caller's list itself, not a copy, replacing any earlier pending list.
   */
  public static void onSendFailed(List list)
  {
    pendingList = list;
  }
}
