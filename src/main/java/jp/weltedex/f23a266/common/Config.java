package jp.weltedex.f23a266.common;

/**
 * アプリの設定
 */
public class Config {
	/** ストアID（3: Amazon Appstore、5: Appmart） */
	public static int STORE_ID = 3;

	/** 購入画面で販売するアイテム */
	public static final String PRODUCT_ID = "platinum";

	/** サーバーのベースURL */
	public static String APP_SERVER_URL = "http://app-server.example";
	/**
	 * These URLs are not final, so whatever value they hold when a request is built is used.
	 */
	public static String SHOP_SERVER_URL = "http://shop.example";
	public static String BILLING_SERVER_URL = "https://billing.example";
}
