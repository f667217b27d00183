/*
 * Keeps purchase receipts in a local SQLite table together with their progress toward the shop
 * server. Each row holds its status as the text of a PurchaseStatus name. createPurchase writes
 * rows, the find methods read them back through cursorToPurchase, and updatePurchaseStatus moves a
 * row from one status to another, such as PAID to FULFILLED once the server accepts it. Because
 * the receipt id column is unique, each receipt has at most one row. The constructor opens a
 * writable database at once, and each instance needs close when done.
 */
package jp.weltedex.f23a266.amazon.iap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.device.iap.model.Receipt;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.weltedex.f23a266.common.GoogleAnalyticsManager;
import jp.weltedex.f23a266.common.Logger;

public class PurchaseDao{
    
    /**
     * Saved as the constant's name text; cursorToPurchase maps any stored text that is not a
     * constant name to UNKNOWN.
     */
    public enum PurchaseStatus {
        PAID,
        FULFILLED,
        UNAVAILABLE,
        UNKNOWN;
    }
    
    public static final String TABLE_PURCHASES = "purchase";
    public static final String DATABASE_NAME = "receipts.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which then drops the table with
     * all its rows.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_RECEIPT_ID = "receipt_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_SKU = "product_id";
    public static final String COLUMN_PURCHASE_DATE = "purchase_date";
    public static final String COLUMN_ITEM_TYPE = "item_type";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_UPDATED = "updated";
    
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
            // Any target version other than 1 rebuilds the table from scratch, so stored receipts,
            // including PAID ones not yet sent, are lost.
            if(newVersion != 1) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASES);
                createTables(db);
            }
        }
        
        private void createTables(SQLiteDatabase db) {
            // UNIQUE on receipt_id is what makes a second createPurchase for the same receipt
            // fail; created and updated are the only nullable columns.
            db.execSQL("CREATE TABLE " + TABLE_PURCHASES 
                    + "(" 
                    + COLUMN_ID + " INTEGER PRIMARY KEY NOT NULL, "
                    + COLUMN_UID + " TEXT NOT NULL, " 
                    + COLUMN_SKU + " TEXT NOT NULL, " 
                    + COLUMN_PURCHASE_DATE + " TEXT NOT NULL, " 
                    + COLUMN_ITEM_TYPE + " TEXT NOT NULL, " 
                    + COLUMN_RECEIPT_ID + " TEXT NOT NULL UNIQUE, " 
                    + COLUMN_USER_ID + " TEXT NOT NULL, " 
                    + COLUMN_STATUS + " TEXT NOT NULL, " 
                    + COLUMN_CREATED + " TEXT, "
                    + COLUMN_UPDATED + " TEXT" 
                    + ")"
            );
        }
    }

    /**
     * The order here fixes the cursor layout, but cursorToPurchase looks up each column by name,
     * so reordering does not change what it reads.
     */
    private final String[] allColumns = {
        COLUMN_ID,
        COLUMN_UID,
        COLUMN_SKU,
        COLUMN_PURCHASE_DATE,
        COLUMN_ITEM_TYPE,
        COLUMN_RECEIPT_ID,
        COLUMN_USER_ID,
        COLUMN_STATUS,
        COLUMN_CREATED,
        COLUMN_UPDATED 
    };
 
    private final SQLiteHelper dbHelper;
    private SQLiteDatabase database;
    
    public PurchaseDao(Context context) {
        dbHelper = new SQLiteHelper(context);
        // getWritableDatabase creates the file and table on first use and throws if the database
        // cannot be opened.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
 
    public void createPurchase(String uid, Receipt receipt, String userId, PurchaseStatus status) {
        Logger.d("createPurchase: receipt (" + receipt.toString() 
                + "),userId (" + userId + "), status (" + status + ")"
        );
        Date date = new Date();
        // Formatted with the device's default locale and time zone, so the text varies between
        // devices and does not sort chronologically.
        String formatedDate = DateFormat.getDateTimeInstance().format(date);

        ContentValues values = new ContentValues();
        values.put(COLUMN_UID, uid);
        values.put(PurchaseDao.COLUMN_SKU, receipt.getSku());
        values.put(PurchaseDao.COLUMN_PURCHASE_DATE, receipt.getPurchaseDate().toString());
        values.put(PurchaseDao.COLUMN_ITEM_TYPE, receipt.getProductType().toString());
        values.put(PurchaseDao.COLUMN_RECEIPT_ID, receipt.getReceiptId());
        values.put(PurchaseDao.COLUMN_USER_ID, userId);
        values.put(PurchaseDao.COLUMN_STATUS, status.toString());
        values.put(PurchaseDao.COLUMN_CREATED, formatedDate);
        try {
            // A receipt id that is already stored violates the UNIQUE constraint and lands in the
            // catch, and so does a null for any NOT NULL column. Either way the existing row stays
            // untouched, so a repeat delivery does not reset a FULFILLED row to PAID.
            database.insertOrThrow(TABLE_PURCHASES, null, values);
        } catch (SQLException e) {
            GoogleAnalyticsManager.sendCrashReport(e);
            Logger.w("A purchase with given receipt id already exists, simply discard the new purchase record");
            // simply log this exception as a warning.
        }
    }

    private Purchase cursorToPurchase(Cursor cursor) {
        Purchase purchase = new Purchase();
        purchase.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        purchase.setUid(cursor.getString(cursor.getColumnIndex(COLUMN_UID)));
        purchase.setSku(cursor.getString(cursor.getColumnIndex(COLUMN_SKU)));
        purchase.setPurchaseDate(cursor.getString(cursor.getColumnIndex(COLUMN_PURCHASE_DATE)));
        purchase.setItemType(cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_TYPE)));
        purchase.setReceiptId(cursor.getString(cursor.getColumnIndex(COLUMN_RECEIPT_ID)));
        purchase.setUserId(cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID)));
        // valueOf throws for text that is not an exact constant name, for example "paid" in lower
        // case, and the row is then read as UNKNOWN instead of failing the whole query.
        try {
            purchase.setStatus(PurchaseStatus.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS))));
        } catch (Exception e) {
            purchase.setStatus(PurchaseStatus.UNKNOWN);
            GoogleAnalyticsManager.sendCrashReport(e);
        }
        purchase.setCreated(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED)));
        purchase.setUpdated(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATED)));
        return purchase;
    }

    public final Purchase findByReceiptId(final String receiptId, final String userId) {
        Logger.d("findByReceiptId: receiptId (" + receiptId 
                + "), userId (" + userId + ")"
        );
        Purchase rval = null;
        Cursor cursor = this.database.query(
                TABLE_PURCHASES, 
                this.allColumns, 
                COLUMN_RECEIPT_ID + " = ?", 
                new String[] { receiptId }, 
                null, 
                null, 
                null
        );
        // On an empty result the cursor ends up after the last row, which the next check detects;
        // since receipt_id is unique, at most one row is read.
        cursor.moveToFirst();
        if(cursor.isAfterLast()) {
            Logger.d("getPurchaseRecord: no record found for receipt id ("
                    + receiptId + ")"
            );
            cursor.close();
        } else {
            Purchase purchase = cursorToPurchase(cursor);
            cursor.close();
            // A row stored for another user counts as absent; the match ignores case, so a stored
            // "ABC" matches a request for "abc".
            if(purchase.getUserId() != null 
                    && purchase.getUserId().equalsIgnoreCase(userId)) {
                Logger.d("getPurchaseRecord: record found for receipt id ("
                        + receiptId + ")"
                );
                rval = purchase;
            } else {
                Logger.d("getPurchaseRecord: user id not match, "
                        + "receipt id (" + receiptId + "), "
                        + "userId (" + userId + ")"
                );
            }
        }
        return rval;
    }

    public final List<Purchase> findAll() {
        List<Purchase> purchases = new ArrayList<Purchase>();
        Cursor cursor = this.database.query(TABLE_PURCHASES, this.allColumns, null, null, null, null, null);
        // A new cursor starts before the first row, so moveToNext both advances and tests for the
        // end.
        while(cursor.moveToNext()) {
            Purchase purchase = cursorToPurchase(cursor);
            purchases.add(purchase);
        }
        cursor.close();
        return purchases;
    }

    public final List<Purchase> findAllByStatus(final PurchaseStatus status) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        // Matches the exact name text, so PAID finds only rows stored as "PAID".
        Cursor cursor = this.database.query(
                TABLE_PURCHASES, 
                this.allColumns, 
                COLUMN_STATUS + " = ?", 
                new String[] { status.toString() }, 
                null, 
                null, 
                null
        );
        while (cursor.moveToNext()) {
            Purchase purchase = cursorToPurchase(cursor);
            purchases.add(purchase);
        }
        cursor.close();
        return purchases;
    }

    public final int deleteAll() {
        // A null where clause deletes every row and returns the number removed.
        return this.database.delete(TABLE_PURCHASES, null, null);
    }
    
    /**
     * Update the status of the purchase record identified by the given id. 
     * 
     * @param receiptId
     *            the receipt id
     * @param fromStatus
     *            the original status
     * @param toStatus
     *            the status to be updated to
     * @return if at least one purchase record was updated
     * 
     */
    public boolean updatePurchaseStatus(final String receiptId, final PurchaseStatus fromStatus, final PurchaseStatus toStatus) {
        Logger.d("updatePurchaseStatus: receiptId (" + receiptId
                + "), status:(" + fromStatus + "->" + toStatus + ")"
        );
        // With fromStatus null the update matches the receipt in any status; otherwise it acts
        // only if the row still has that status. For example, PAID to FULFILLED on a row already
        // FULFILLED updates nothing and returns false.
        String where = COLUMN_RECEIPT_ID + " = ?";
        String[] whereArgs = new String[] { receiptId };
        if(fromStatus != null) {
            where = where + " and " + COLUMN_STATUS + " = ?";
            whereArgs = new String[] { receiptId, fromStatus.toString() };
        }
        Date date = new Date();
        String formatedDate = DateFormat.getDateTimeInstance().format(date);

        ContentValues values = new ContentValues();
        values.put(PurchaseDao.COLUMN_STATUS, toStatus.toString());
        values.put(PurchaseDao.COLUMN_UPDATED, formatedDate);
        int updated = this.database.update(TABLE_PURCHASES, values, where, whereArgs);
        Logger.d("updatePurchaseStatus: updated " + updated);
        return updated > 0;
    }
    
}
