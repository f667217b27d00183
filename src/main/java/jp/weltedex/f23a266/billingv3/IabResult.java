package jp.weltedex.f23a266.billingv3;

/**
 * 課金処理の結果（レスポンスコードとメッセージ）
 */
public class IabResult {
	private int mResponse;
	private String mMessage;

	/**
	 * Holds a response code and message, and has no setters, so it never changes.
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return "IabResult: " + mResponse + " " + mMessage;
	}
}
