package jp.weltedex.f23a266.common;

import android.util.Log;

/**
 * アプリ共通のログ出力（呼び出し元のクラス・メソッド名を付ける）
 */
public class Logger {
	private static final String TAG = "f23a266";

	public static void d(String message) {
		Log.d(TAG, caller() + message);
	}

	public static void w(String message) {
		Log.w(TAG, caller() + message);
	}

	public static void e(String message) {
		Log.e(TAG, caller() + message);
	}

	private static String caller() {
		// Index 2 skips caller() and d/w/e, naming the method that called Logger; calling caller()
		// from any other depth names the wrong method.
		StackTraceElement element = new Throwable().getStackTrace()[2];
		String className = element.getClassName();
		// For example, a call from MainActivity.onCreate gives "MainActivity#onCreate: ".
		return className.substring(className.lastIndexOf('.') + 1) + "#" + element.getMethodName() + ": ";
	}
}
