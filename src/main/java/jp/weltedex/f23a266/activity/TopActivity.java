package jp.weltedex.f23a266.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.weltedex.f23a266.R;
import jp.weltedex.f23a266.amazon.iap.IapActivity;
import jp.weltedex.f23a266.common.Config;
import jp.weltedex.f23a266.common.Logger;

/**
 * 購入画面
 */
public class TopActivity extends IapActivity {
	private TextView mResultText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("IN");
		setContentView(R.layout.activity_top);
		// mResultText must be set before any purchase result reaches updateUi.
		mResultText = findViewById(R.id.result_text);

		findViewById(R.id.buy_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				execBilling(Config.PRODUCT_ID);
			}
		});
		findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resends purchase records the server has not yet received.
				execBillingRetry();
			}
		});
		Logger.d("OUT");
	}

	@Override
	protected void updateUi() {
		Logger.d("IN");
		// It only ever shows the granted text, so it must be reached only after a purchase is
		// granted.
		mResultText.setText(R.string.purchase_granted);
		Logger.d("OUT");
	}
}
