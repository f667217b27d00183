package jp.weltedex.f23a266.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public class Util {
	/**
	 * SHA-256のハッシュ値（16進数）を取得する
	 */
	public static String getHash(String text) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		StringBuilder sb = new StringBuilder();
		// The text is encoded as UTF-8, and each byte becomes two lowercase hex digits, so the
		// result is always 64 characters long.
		for (byte b : digest.digest(text.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * 基本パラメータ（ストアIDとアプリのバージョン）を取得する
	 */
	public static Map<String, String> getUrlParams(Context context) throws PackageManager.NameNotFoundException {
		// LinkedHashMap keeps insertion order, so store_id always comes before app_version.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("store_id", String.valueOf(Config.STORE_ID));
		params.put("app_version", context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0).versionName);
		return params;
	}

	/**
	 * 端末の情報（機種とOSのバージョン）を取得する
	 */
	public static Map<String, String> getSystemInfo() {
		// Insertion order again: model, then os_version.
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put("model", Build.MODEL);
		info.put("os_version", Build.VERSION.RELEASE);
		return info;
	}
}
