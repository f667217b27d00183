/*
 * Stores purchase records in a local SQLite table, and reads and updates them. The constructor
 * opens a writable database at once through the nested helper, which creates the table on first
 * use and drops and recreates it when the version changes; callers call close when done. Records
 * are inserted with a status, listed in full or by status, looked up by transaction id, and moved
 * between statuses by an update that can require the current status to match. Status is stored as
 * the enum name and timestamps as locale-formatted text.
 */
package jp.weltedex.f23a266.appmart.iap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.weltedex.f23a266.common.GoogleAnalyticsManager;
import jp.weltedex.f23a266.common.Logger;

/**
 * Persistent storage for E-commerce
 *
 */
public class PurchaseDao {

    /**
     * Raising DATABASE_VERSION makes onUpgrade drop the table, so all stored purchases are lost on
     * the next open.
     */
    public static final String DATABASE_NAME = "receipts.db";
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_PURCHASES = "purchase";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_SERVICE_ID = "product_id";
    public static final String COLUMN_TRANSACTION_ID = "transaction_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_UPDATED = "updated";

    private final SQLiteHelper dbHelper;
    /**
     * Opened in the constructor and used by every query until close is called.
     */
    private SQLiteDatabase database;

    /**
     * Projection used by every query; cursorToPurchase looks columns up by name, so their order
     * here does not matter.
     */
    private final String[] allColumns = {COLUMN_ID, COLUMN_UID, COLUMN_SERVICE_ID, COLUMN_TRANSACTION_ID, COLUMN_STATUS, COLUMN_CREATED, COLUMN_UPDATED};

    public enum PurchaseStatus {
        /**
         * Valid purchase, not yet fulfilled
         */
        PAID,

        /**
         * Valid purchase, has been fulfilled
         */
        FULFILLED,

        UNAVAILABLE,

        /**
         * Invalid/unknown status
         */
        UNKNOWN
    }

    public PurchaseDao(Context context) {
        dbHelper = new SQLiteHelper(context);
        // getWritableDatabase creates or upgrades the file on first call and does disk I/O, so the
        // constructor belongs off the main thread, as IapTask does.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper closes the database it opened; this object is not usable afterwards.
        dbHelper.close();
    }

    /**
     * Create a new purchase record in the database
     */
    public void createPurchase(String uid, String serviceId, String transactionId, PurchaseStatus status) {
        Logger.d("createPurchase: transactionId (" + transactionId + ")," + "serviceId (" + serviceId + ")" + ", status (" + status + ")");

        Date date = new Date();
        // The created text follows the device's default locale, so its format varies between
        // devices and does not sort chronologically as text.
        String formatedDate = DateFormat.getDateTimeInstance().format(date);

        ContentValues values = new ContentValues();
        values.put(COLUMN_UID, uid);
        values.put(COLUMN_SERVICE_ID, serviceId);
        values.put(COLUMN_TRANSACTION_ID, transactionId);
        // Stored as the enum name, e.g. "PAID", which cursorToPurchase parses back with valueOf.
        values.put(COLUMN_STATUS, status.toString());
        values.put(COLUMN_CREATED, formatedDate);

        try {
            // A failed insert is logged and reported but not rethrown, so callers cannot tell
            // whether the row was stored.
            database.insertOrThrow(TABLE_PURCHASES, null, values);
        } catch (SQLException e) {
            Logger.w("A purchase with given receipt id already exists, simply discard the new purchase record");
            GoogleAnalyticsManager.sendCrashReport(e);
        }
    }

    /**
     * Expects the cursor on a row that has every column in allColumns. Status text that matches no
     * enum name, or is null, becomes UNKNOWN and is reported. Updated stays null until
     * updatePurchaseStatus first touches the row, since createPurchase never sets it.
     */
    private Purchase cursorToPurchase(Cursor cursor) {
        Purchase purchaseRecord = new Purchase();
        purchaseRecord.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        purchaseRecord.setUid(cursor.getString(cursor.getColumnIndex(COLUMN_UID)));
        purchaseRecord.setServiceId(cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_ID)));
        purchaseRecord.setTransactionId(cursor.getString(cursor.getColumnIndex(COLUMN_TRANSACTION_ID)));
        try {
            purchaseRecord.setStatus(PurchaseStatus.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS))));
        } catch (Exception e) {
            purchaseRecord.setStatus(PurchaseStatus.UNKNOWN);
            GoogleAnalyticsManager.sendCrashReport(e);
        }
        purchaseRecord.setCreated(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED)));
        purchaseRecord.setUpdated(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATED)));
        return purchaseRecord;
    }

    /**
     * Returns the purchase record for given receipt id. The result is null if no record exists for the given id.
     */
    public final Purchase findByTransactionId(String transactionId, String userId) {
        // userId only appears in this log; the query filters on transaction id alone.
        Logger.d("findByReceiptId: transactionId (" + transactionId + "), userId (" + userId + ")");

        Purchase purchaseRecord = null;

        // all records have receipt id
        Cursor cursor = database.query(TABLE_PURCHASES,
                allColumns,
                COLUMN_TRANSACTION_ID + " = ?",
                new String[]{transactionId},
                null,
                null,
                null);

        // On an empty result moveToFirst leaves the cursor after the last row. When several rows
        // share the id, only the first is returned.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Logger.d("getPurchaseRecord: no record found for receipt id (" + transactionId + ")");
            cursor.close();
        } else {
            purchaseRecord = cursorToPurchase(cursor);
            cursor.close();
        }
        return purchaseRecord;
    }

    public final List<Purchase> findAll() {
        List<Purchase> purchaseRecords = new ArrayList<Purchase>();

        Cursor cursor = database.query(TABLE_PURCHASES,
                allColumns,
                null,
                null,
                null,
                null,
                null);

        // The cursor starts before the first row, so moveToNext visits each row in turn; an empty
        // table yields an empty list, not null.
        while (cursor.moveToNext()) {
            Purchase purchaseRecord = cursorToPurchase(cursor);
            purchaseRecords.add(purchaseRecord);
        }

        cursor.close();
        return purchaseRecords;
    }

    public final List<Purchase> findAllByStatus(PurchaseStatus status) {
        List<Purchase> purchaseRecords = new ArrayList<Purchase>();

        Cursor cursor = database.query(TABLE_PURCHASES,
                allColumns,
                COLUMN_STATUS + " = ?",
                new String[]{status.toString()},
                null,
                null,
                null);

        while (cursor.moveToNext()) {
            Purchase purchaseRecord = cursorToPurchase(cursor);
            purchaseRecords.add(purchaseRecord);
        }

        cursor.close();
        return purchaseRecords;
    }

    /**
     * @return int: the number of records deleted
     */
    public final int deleteAll() {
        // Deletes every row without a condition.
        return database.delete(TABLE_PURCHASES, null, null);
    }

    /**
     * Update the purchase that corresponds to the given transaction id.
     *
     * @param transactionId The transaction id for the purchase to be updated
     * @param currentStatus (Optional) The status to be matched. If specified
     *                      and the status does not match the given status, nothing happens.
     * @param newStatus     The new status of the purchase.
     * @return boolean: true when updated successfully, false otherwise.
     */
    public boolean updatePurchaseStatus(String transactionId, PurchaseStatus currentStatus, PurchaseStatus newStatus) {
        Logger.d("updatePurchaseStatus: transactionId (" + transactionId + "), status:(" + currentStatus + "->" + newStatus + ")");
        String whereClause = COLUMN_TRANSACTION_ID + " = ?";
        String[] whereArgs = new String[]{transactionId};

        // With a null currentStatus, any row with the transaction id is updated. With one, e.g.
        // ("t9", PAID, FULFILLED), only rows "t9" still in PAID change, so a repeated call returns
        // false.
        if (currentStatus != null) {
            whereClause += " and " + COLUMN_STATUS + " = ?";
            whereArgs = new String[]{transactionId, currentStatus.toString()};
        }

        Date date = new Date();
        String formatedDate = DateFormat.getDateTimeInstance().format(date);

        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, newStatus.toString());
        values.put(COLUMN_UPDATED, formatedDate);

        // Returns true if at least one row changed; every row sharing the transaction id is
        // updated, not just one.
        int updated = database.update(TABLE_PURCHASES, values, whereClause, whereArgs);
        Logger.d("updatePurchaseStatus: updated " + updated);
        return updated > 0;
    }

    /**
     * Owns opening the file and creating or resetting the schema; the outer class only issues
     * queries.
     */
    private class SQLiteHelper extends SQLiteOpenHelper {

        public SQLiteHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            createTables(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            /**
             * upgrades just erase everything
             */
            if (newVersion != oldVersion) {
                // Upgrades discard all records and recreate an empty table rather than migrating
                // them.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASES);
                createTables(db);
            }
        }

        private void createTables(SQLiteDatabase db) {
            // _id is INTEGER PRIMARY KEY, so SQLite assigns it on insert. transaction_id has no
            // uniqueness constraint, and created and updated may be null.
            db.execSQL("CREATE TABLE "
                    + TABLE_PURCHASES
                    + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY NOT NULL, " // always present
                    + COLUMN_UID + " TEXT NOT NULL, "
                    + COLUMN_SERVICE_ID + " TEXT NOT NULL, "
                    + COLUMN_TRANSACTION_ID + " TEXT NOT NULL, " // always present
                    + COLUMN_STATUS + " TEXT NOT NULL, " // always present
                    + COLUMN_CREATED + " TEXT, "
                    + COLUMN_UPDATED + " TEXT"
                    + ")"
                    );
        }
    }
}
