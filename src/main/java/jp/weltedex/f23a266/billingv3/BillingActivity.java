package jp.weltedex.f23a266.billingv3;

import android.app.Activity;

import java.util.UUID;

import jp.weltedex.f23a266.common.Logger;
import jp.weltedex.f23a266.common.Preferences;

/**
 * 課金画面の基底クラス
 */
public abstract class BillingActivity extends Activity {

	protected abstract void updateUi();

	protected abstract String getBase64EncodedPublicKey();

	protected abstract String getBillingFinishUrl();

	protected abstract String getBillingReportUrl();

	/**
	 * 購入（ストアごとの処理はサブクラスで行う）
	 */
	protected void execBilling(String productId) {
		// The base only logs; a subclass overrides this to start its store's purchase.
		Logger.d("IN" + ", productId= " + productId);
		Logger.d("OUT");
	}

	/**
	 * 未送信の購入情報を再送する
	 */
	protected void execBillingRetry() {
		Logger.d("IN");
		// The finish task always runs; the report upload runs only when a report URL is given.
		new BillingTask(this, getBillingFinishUrl()).execute();
		if (getBillingReportUrl() != null) {
			new BillingReportTask(this, getBillingReportUrl()).execute();
		}
		Logger.d("OUT");
	}

	/**
	 * ユーザーIDを取得する（初回に作成して保存する）
	 */
	public String getUUID() {
		String uuid = Preferences.getInstance().getString(Preferences.Key.UID_NAME, null);
		// Created once and stored, so every later call returns the same ID; it is read on each
		// call, not kept in a field.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			Preferences.getInstance().putString(Preferences.Key.UID_NAME, uuid);
		}
		return uuid;
	}
}
