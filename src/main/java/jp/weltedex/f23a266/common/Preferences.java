package jp.weltedex.f23a266.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリのプリファレンス（SharedPreferences）
 */
public class Preferences {
	private static final String PREFERENCES_NAME = "f23a266";
	private static final Preferences INSTANCE = new Preferences();

	public enum Key {
		/** 端末ごとのユーザーID */
		UID_NAME
	}

	private SharedPreferences mPreferences;

	public static Preferences getInstance() {
		return INSTANCE;
	}

	/**
	 * Must be called before getString or putString, which use mPreferences without a null check.
	 */
	public void initialize(Context context) {
		Logger.d("IN");
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Logger.d("OUT");
	}

	public String getString(Key key, String defValue) {
		return mPreferences.getString(key.name(), defValue);
	}

	public void putString(Key key, String value) {
		// commit() writes synchronously, so the value is saved when this returns.
		mPreferences.edit().putString(key.name(), value).commit();
	}
}
