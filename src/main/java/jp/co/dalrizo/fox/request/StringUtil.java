package jp.co.dalrizo.fox.request;

/**
 * 文字列のユーティリティ
 *
 */
public final class StringUtil
{
  /**
   * Null counts as empty, so callers need no separate null check.
   */
  public static boolean isEmpty(String s)
  {
    return s == null || s.length() == 0;
  }

  public static String orDefault(String s, String defaultValue)
  {
    return isEmpty(s) ? defaultValue : s;
  }
}
