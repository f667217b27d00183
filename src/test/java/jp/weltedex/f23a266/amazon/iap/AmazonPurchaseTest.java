package jp.weltedex.f23a266.amazon.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.Date;
import java.util.List;

import jp.weltedex.f23a266.AppTestCase;
import jp.weltedex.f23a266.R;
import jp.weltedex.f23a266.activity.TopActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AmazonPurchaseTest extends AppTestCase {
	private static Receipt receipt(String receiptId) {
		return new Receipt(receiptId, "platinum", ProductType.CONSUMABLE, new Date());
	}

	private TopActivity clickOnTop(int buttonId) {
		TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
		idle();
		activity.findViewById(buttonId).performClick();
		idle();
		return activity;
	}

	@Test
	public void unpaidPurchaseShowsTheFailureMessage() {
		TopActivity activity = clickOnTop(R.id.buy_button);
		// Without paying set, the purchase fails and the toast shows the iabhelper_msgs_minus_1001
		// text.
		assertEquals(activity.getString(R.string.iabhelper_msgs_minus_1001), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paidPurchaseIsGrantedByTheServerAndShown() {
		// Makes purchases succeed; AppTestCase resets this after each test.
		PurchasingService.setPaying(true);
		TopActivity activity = clickOnTop(R.id.buy_button);

		List<Purchase> purchases = new PurchaseDao(context).findAll();
		assertFalse(purchases.isEmpty());
		// Every stored record must be FULFILLED and granted by the server.
		for (Purchase purchase : purchases) {
			assertEquals(PurchaseDao.PurchaseStatus.FULFILLED, purchase.getStatus());
			assertTrue(server.grants.contains(purchase.getReceiptId()));
		}
		assertEquals(activity.getString(R.string.purchase_granted),
				((TextView) activity.findViewById(R.id.result_text)).getText().toString());
	}

	@Test
	public void retrySendsThePaidRecords() {
		PurchaseDao dao = new PurchaseDao(context);
		// A PAID record already stored; retry must send it without a new purchase.
		dao.createPurchase("uid-6", receipt("receipt-6"), "user-6", PurchaseDao.PurchaseStatus.PAID);
		clickOnTop(R.id.retry_button);

		assertTrue(server.grants.contains("receipt-6"));
		assertEquals(PurchaseDao.PurchaseStatus.FULFILLED, dao.findByReceiptId("receipt-6", "user-6").getStatus());
	}

	@Test
	public void receiptDeliveredAgainIsSentWhilePaidAndOnlyReportedOnceFulfilled() {
		TopActivity activity = Robolectric.buildActivity(TopActivity.class).create().get();
		PurchaseDao dao = new PurchaseDao(context);
		dao.createPurchase("uid-4", receipt("receipt-4"), "user-4", PurchaseDao.PurchaseStatus.PAID);
		IapManager iapManager = new IapManager(activity);

		// First delivery of a PAID receipt: it is sent to the server and marked FULFILLED.
		iapManager.handleReceipt(receipt("receipt-4"), new UserData("user-4"));
		idle();
		// remove both checks the grant and clears it, so a second send would show up below.
		assertTrue(server.grants.remove("receipt-4"));
		assertEquals(PurchaseDao.PurchaseStatus.FULFILLED, dao.findByReceiptId("receipt-4", "user-4").getStatus());

		// Delivering the FULFILLED receipt again only reports fulfillment to Amazon: no new row
		// and no new grant.
		iapManager.handleReceipt(receipt("receipt-4"), new UserData("user-4"));
		idle();
		assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillment("receipt-4"));
		assertEquals(1, dao.findAll().size());
		assertTrue(server.grants.isEmpty());
	}

	@Test
	public void receiptIsFoundOnlyForItsOwnUser() {
		PurchaseDao dao = new PurchaseDao(context);
		dao.createPurchase("uid-3", receipt("receipt-3"), "user-3", PurchaseDao.PurchaseStatus.PAID);

		assertNotNull(dao.findByReceiptId("receipt-3", "user-3"));
		// The same receipt ID under another user is not found.
		assertNull(dao.findByReceiptId("receipt-3", "another-user"));
	}
}
