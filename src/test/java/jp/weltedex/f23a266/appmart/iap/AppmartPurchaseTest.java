package jp.weltedex.f23a266.appmart.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import jp.app_mart.AppmartPlugin;
import jp.weltedex.f23a266.AppTestCase;
import jp.weltedex.f23a266.R;
import jp.weltedex.f23a266.activity.TopActivity;
import jp.weltedex.f23a266.common.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AppmartPurchaseTest extends AppTestCase {
	private void buy() {
		// Store 5 selects Appmart; AppTestCase resets it to 3 after each test.
		Config.STORE_ID = 5;
		TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
		activity.findViewById(R.id.buy_button).performClick();
		idle();
	}

	@Test
	public void paidSettlementIsSentSignedAndFulfilled() {
		AppmartPlugin.setPaying(true);
		buy();

		List<Purchase> purchases = new PurchaseDao(context).findAll();
		assertEquals(1, purchases.size());
		String transactionId = purchases.get(0).getTransactionId();
		assertEquals(PurchaseDao.PurchaseStatus.FULFILLED, purchases.get(0).getStatus());
		assertTrue(server.grants.contains(transactionId));
		// The toast carries the same transaction ID the server granted.
		assertEquals("決済が確定されました。決済ID: " + transactionId, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settlementErrorShowsItsCode() {
		// Paying is not set, so Appmart answers ERROR_NOT_PAID and nothing is stored.
		buy();
		assertEquals("エラー発生：　errorCode: " + AppmartPlugin.ERROR_NOT_PAID, ShadowToast.getTextOfLatestToast());
		assertTrue(new PurchaseDao(context).findAll().isEmpty());
	}
}
