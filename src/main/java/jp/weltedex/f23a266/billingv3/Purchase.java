package jp.weltedex.f23a266.billingv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play の購入情報
 */
public class Purchase {
	private String mItemType;
	private String mOrderId;
	private String mPackageName;
	private String mSku;
	private long mPurchaseTime;
	private int mPurchaseState;
	private String mDeveloperPayload;
	private String mToken;
	private boolean mAutoRenewing;
	/**
	 * Kept as received, because the signature covers this exact text, not a re-serialized form.
	 */
	private String mOriginalJson;
	private String mSignature;

	public Purchase(String itemType, String originalJson, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = originalJson;
		mSignature = signature;
		// Throws JSONException only when originalJson is not a JSON object; missing fields fall
		// back to "", 0 or false.
		JSONObject json = new JSONObject(originalJson);
		mOrderId = json.optString("orderId");
		mPackageName = json.optString("packageName");
		// The JSON field is productId, but it is kept as the SKU.
		mSku = json.optString("productId");
		mPurchaseTime = json.optLong("purchaseTime");
		mPurchaseState = json.optInt("purchaseState");
		mDeveloperPayload = json.optString("developerPayload");
		mToken = json.optString("purchaseToken");
		mAutoRenewing = json.optBoolean("autoRenewing");
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public boolean getAutoRenewing() {
		return mAutoRenewing;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		// Prints the whole purchase JSON, including the purchase token.
		return "Purchase(type:" + mItemType + "):" + mOriginalJson;
	}
}
