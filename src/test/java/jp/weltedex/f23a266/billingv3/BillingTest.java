package jp.weltedex.f23a266.billingv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import jp.weltedex.f23a266.AppTestCase;
import jp.weltedex.f23a266.common.Preferences;

import org.json.JSONObject;
import org.junit.Test;

public class BillingTest extends AppTestCase {
	private long insert(BillingDatabase db, String itemType, String productId, String token, int state) throws Exception {
		// orderId and purchaseToken both come from token, so each row is distinct.
		String json = new JSONObject().put("orderId", "order-" + token).put("productId", productId)
				.put("purchaseToken", token).toString();
		// Every row shares uid-7 and an OK result; only type, product, token and state vary.
		return db.insert("uid-7", new Purchase(itemType, json, "signature"), new IabResult(0, "OK"), state, "billing ok");
	}

	private static int state(BillingDatabase db, long id) {
		Cursor cursor = db.queryByPK(BillingDatabase.BILLING_TABLE_NAME, id);
		// Assumes the row exists; on an empty cursor getInt would throw.
		cursor.moveToFirst();
		return cursor.getInt(cursor.getColumnIndexOrThrow(BillingDatabase.BILLING_BILLING_STATE_COL));
	}

	@Test
	public void insertAndStateUpdatesWriteHistoryRows() throws Exception {
		BillingDatabase db = new BillingDatabase(context);
		long id = insert(db, "inapp", "coin", "token-1", BillingDatabase.BILLING_STATE_BILLING_OK);
		// The insert writes the first history row; each state change adds one more.
		assertEquals(1, db.queryAll(BillingDatabase.BILLING_HISTORY_TABLE_NAME).getCount());

		db.updateBillingState(id, BillingDatabase.BILLING_STATE_PLATINUM_OK, "done");
		assertEquals(BillingDatabase.BILLING_STATE_PLATINUM_OK, state(db, id));
		assertEquals(2, db.queryAll(BillingDatabase.BILLING_HISTORY_TABLE_NAME).getCount());
	}

	@Test
	public void getByItemTypeDescGivesTheNewestRowsOfTypeAndState() throws Exception {
		BillingDatabase db = new BillingDatabase(context);
		insert(db, "subs", "monthly", "token-1", BillingDatabase.BILLING_STATE_BILLING_OK);
		insert(db, "inapp", "coin", "token-2", BillingDatabase.BILLING_STATE_BILLING_OK);
		long newest = insert(db, "subs", "monthly", "token-3", BillingDatabase.BILLING_STATE_BILLING_OK);
		// token-4 is subs but BILLING_NG, so it is left out: of the three OK rows two are subs,
		// newest first.
		insert(db, "subs", "monthly", "token-4", BillingDatabase.BILLING_STATE_BILLING_NG);

		Cursor cursor = db.getByItemTypeDesc(BillingDatabase.BILLING_TABLE_NAME, "subs", BillingDatabase.BILLING_STATE_BILLING_OK);
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		// Column 0 is read as the row ID.
		assertEquals(newest, cursor.getLong(0));
	}

	@Test
	public void billingTaskPostsRowsAndMarksTheOlderSubsToken() throws Exception {
		BillingDatabase db = new BillingDatabase(context);
		long inapp = insert(db, "inapp", "coin", "token-1", BillingDatabase.BILLING_STATE_BILLING_OK);
		long older = insert(db, "subs", "monthly", "token-2", BillingDatabase.BILLING_STATE_BILLING_OK);
		long newer = insert(db, "subs", "monthly", "token-3", BillingDatabase.BILLING_STATE_BILLING_OK);

		new BillingTask(context, null).execute();
		idle();

		assertEquals(BillingDatabase.BILLING_STATE_PLATINUM_OK, state(db, inapp));
		// Of two subs tokens for the same product the older is marked OLD_PURCHASE_TOKEN and not
		// posted, so two rows reach the server, the newer token last.
		assertEquals(BillingDatabase.BILLING_STATE_OLD_PURCHASE_TOKEN, state(db, older));
		assertEquals(BillingDatabase.BILLING_STATE_PLATINUM_OK, state(db, newer));
		assertEquals(2, server.billingRows.size());
		assertEquals("token-3", server.billingRows.get(1).get("purchase_token"));
	}

	@Test
	public void reportUploadCarriesBillingDbAndUid() {
		// Creating and closing the database leaves billing.db on disk for the upload.
		new BillingDatabase(context).close();
		Preferences.getInstance().putString(Preferences.Key.UID_NAME, "uid-8");

		new BillingReportTask(context, server.url("report")).execute();

		String report = server.reports.get(0);
		assertTrue(report.contains("name=\"uid\"") && report.contains("uid-8"));
		// "SQLite format 3" is the file header, so the raw database file is in the multipart body.
		assertTrue(report.contains("filename=\"billing.db\"") && report.contains("SQLite format 3"));
	}
}
