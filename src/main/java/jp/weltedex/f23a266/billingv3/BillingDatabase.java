package jp.weltedex.f23a266.billingv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.Date;

import jp.weltedex.f23a266.common.Logger;

/**
 * Stores each purchase in "purchased", one row per purchase whose billing_state moves over time,
 * and appends every insert and state change as a separate row in "purchasedHistory".
 */
public class BillingDatabase {
	public static final String TAG = "BillingDatabase";
	public static final String DATABASE_NAME = "billing.db";
	/**
	 * Raising this needs a matching branch in onUpgrade, and createTables must yield the same
	 * schema for fresh installs.
	 */
	public static final int DATABASE_VERSION = 2;

	public static final String BILLING_TABLE_NAME = "purchased";
	public static final String BILLING_HISTORY_TABLE_NAME = "purchasedHistory";
	public static final String BILLING_ID_COL = "_id";
	public static final String BILLING_UUID_COL = "uuid";
	public static final String BILLING_ITEM_TYPE_COL = "item_type";
	public static final String BILLING_ORDER_ID_COL = "order_id";
	public static final String BILLING_PACKAGE_NAME_COL = "package_name";
	public static final String BILLING_PRODUCT_ID_COL = "product_id";
	public static final String BILLING_PURCHASE_TIME_COL = "purchase_time";
	public static final String BILLING_PURCHASE_STATE_COL = "purchase_state";
	public static final String BILLING_DEVELOPER_PAYLOAD_COL = "developer_payload";
	public static final String BILLING_PURCHASE_TOKEN_COL = "purchase_token";
	public static final String BILLING_ORIGINAL_JSON_COL = "original_json";
	public static final String BILLING_SIGNATURE_COL = "signature";
	public static final String BILLING_IAB_RESULT_RESPONSE_COL = "iab_result_response";
	public static final String BILLING_IAB_RESULT_MESSAGE_COL = "iab_result_message";
	public static final String BILLING_BILLING_STATE_COL = "billing_state";
	public static final String BILLING_BILLING_MESSAGE_COL = "billing_message";
	public static final String BILLING_BILLING_VERSION_COL = "billing_version";
	public static final String BILLING_CREATED_COL = "created";
	public static final String BILLING_UPDATED_COL = "updated";
	public static final String BILLING_AUTORENEWING_COL = "autorenewing";
	/**
	 * _id must stay first: BillingTask reads the row id with cursor.getLong(0) from queries
	 * projected with this array. The order here is also the field order of the POST body
	 * BillingTask sends.
	 */
	public static final String[] BILLING_COLUMNS = {
			BILLING_ID_COL,
			BILLING_UUID_COL,
			BILLING_ITEM_TYPE_COL,
			BILLING_ORDER_ID_COL,
			BILLING_PACKAGE_NAME_COL,
			BILLING_PRODUCT_ID_COL,
			BILLING_PURCHASE_TIME_COL,
			BILLING_PURCHASE_STATE_COL,
			BILLING_DEVELOPER_PAYLOAD_COL,
			BILLING_PURCHASE_TOKEN_COL,
			BILLING_ORIGINAL_JSON_COL,
			BILLING_SIGNATURE_COL,
			BILLING_IAB_RESULT_RESPONSE_COL,
			BILLING_BILLING_STATE_COL,
			BILLING_IAB_RESULT_MESSAGE_COL,
			BILLING_BILLING_MESSAGE_COL,
			BILLING_BILLING_VERSION_COL,
			BILLING_CREATED_COL,
			BILLING_UPDATED_COL,
			BILLING_AUTORENEWING_COL,
	};

    // 購入状態　billing_stateの状態に使用
    public static final int BILLING_STATE_BILLING_NG = -1;
    /**
     * BillingTask sends only rows in BILLING_OK and moves them to PLATINUM_OK once the server
     * answers "1". Older subs rows sharing a product_id with the newest one are set to
     * OLD_PURCHASE_TOKEN.
     */
    public static final int BILLING_STATE_BILLING_START = 0;
    public static final int BILLING_STATE_BILLING_OK = 10;
    public static final int BILLING_STATE_PLATINUM_OK = 20;
    public static final int BILLING_STATE_OLD_PURCHASE_TOKEN = 30;

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;

	/**
	 * Opens the writable database at once, so onCreate or onUpgrade runs here, on the calling
	 * thread.
	 */
	public BillingDatabase(Context context) {
		Logger.d("IN" + ", context= " + context);
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
		Logger.d("OUT");
	}

	public void close() {
		Logger.d("IN");
		mDatabaseHelper.close();
		Logger.d("OUT");
	}

	/**
	 * Writes the same values to both tables in one transaction and returns the _id from
	 * "purchased". The history row gets its own _id. purchased and iabResult must be non-null.
	 */
	public long insert(String uuid, Purchase purchased, IabResult iabResult, int billingState, String billingMessage) {
		Logger.d("IN" + ", uuid= " + uuid + " purchase= " + purchased + " iabResult= " + iabResult + " billingState= " + billingState + " billingMessage= " + billingMessage);

		Date now = new Date();
		// Locale-formatted text, so created and updated do not sort in time order. Queries order
		// by _id instead.
		String dateStr = DateFormat.getDateTimeInstance().format(now);

		ContentValues values = new ContentValues();
		values.put(BILLING_UUID_COL, uuid);
		values.put(BILLING_ITEM_TYPE_COL, purchased.getItemType());
		values.put(BILLING_ORDER_ID_COL, purchased.getOrderId());
		values.put(BILLING_PACKAGE_NAME_COL, purchased.getPackageName());
		values.put(BILLING_PRODUCT_ID_COL, purchased.getSku());
		values.put(BILLING_PURCHASE_TIME_COL, purchased.getPurchaseTime());
		values.put(BILLING_PURCHASE_STATE_COL, purchased.getPurchaseState());
		values.put(BILLING_DEVELOPER_PAYLOAD_COL, purchased.getDeveloperPayload());
        values.put(BILLING_PURCHASE_TOKEN_COL, purchased.getToken());
		values.put(BILLING_ORIGINAL_JSON_COL, purchased.getOriginalJson());
		values.put(BILLING_SIGNATURE_COL, purchased.getSignature());
		values.put(BILLING_IAB_RESULT_RESPONSE_COL, iabResult.getResponse());
		values.put(BILLING_IAB_RESULT_MESSAGE_COL, iabResult.getMessage());
		values.put(BILLING_BILLING_STATE_COL, billingState);
		values.put(BILLING_BILLING_MESSAGE_COL, billingMessage);
		values.put(BILLING_BILLING_VERSION_COL, 3);
		values.put(BILLING_CREATED_COL, dateStr);
		values.put(BILLING_UPDATED_COL, dateStr);
		values.put(BILLING_AUTORENEWING_COL, purchased.getAutoRenewing());

		// トランザクション開始
		long id = -1;
		mDb.beginTransaction();
		try {
			// If either insert throws, the transaction ends without success and neither row is
			// kept.
			id = mDb.insertOrThrow(BILLING_TABLE_NAME, null, values);
			mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, values);
			// トランザクション反映
			mDb.setTransactionSuccessful();
			Logger.d("OUT, id= " + id);
			return id;
			
		} finally {
			// トランザクション終了
			if(mDb.inTransaction()){
	        	// The guard keeps endTransaction from running when no transaction is open.
	        	mDb.endTransaction();
	        }
		}
	}

	/**
	 * Writes only the history table, with no transaction. purchased and iabResult may be null, and
	 * their columns are then left NULL.
	 */
	public long insertHistory(String uuid, Purchase purchased, IabResult iabResult, int billingState, String billingMessage, String developerPayload) {
		Logger.d("IN" + ", uuid= " + uuid + " purchase= " + purchased + " iabResult= " + iabResult + " billingState= " + billingState + " billingMessage= " + billingMessage + " developerPayload=" + developerPayload);

		Date now = new Date();
		String dateStr = DateFormat.getDateTimeInstance().format(now);

		ContentValues values = new ContentValues();
		values.put(BILLING_UUID_COL, uuid);
		if (purchased != null) {
			values.put(BILLING_ITEM_TYPE_COL, purchased.getItemType());
			values.put(BILLING_ORDER_ID_COL, purchased.getOrderId());
			values.put(BILLING_PACKAGE_NAME_COL, purchased.getPackageName());
			values.put(BILLING_PRODUCT_ID_COL, purchased.getSku());
			values.put(BILLING_PURCHASE_TIME_COL, purchased.getPurchaseTime());
			values.put(BILLING_PURCHASE_STATE_COL, purchased.getPurchaseState());
			values.put(BILLING_DEVELOPER_PAYLOAD_COL, purchased.getDeveloperPayload());
			values.put(BILLING_PURCHASE_TOKEN_COL, purchased.getToken());
			values.put(BILLING_ORIGINAL_JSON_COL, purchased.getOriginalJson());
			values.put(BILLING_SIGNATURE_COL, purchased.getSignature());
			values.put(BILLING_AUTORENEWING_COL, purchased.getAutoRenewing());
		}
		else if (!TextUtils.isEmpty(developerPayload)) {
			// developerPayload is used only when there is no Purchase. A non-empty payload on the
			// Purchase always wins.
			values.put(BILLING_DEVELOPER_PAYLOAD_COL, developerPayload);
		}
		if (iabResult != null) {
			values.put(BILLING_IAB_RESULT_RESPONSE_COL, iabResult.getResponse());
			values.put(BILLING_IAB_RESULT_MESSAGE_COL, iabResult.getMessage());
		}
		values.put(BILLING_BILLING_STATE_COL, billingState);
		values.put(BILLING_BILLING_MESSAGE_COL, billingMessage);
		values.put(BILLING_BILLING_VERSION_COL, 3);
		values.put(BILLING_CREATED_COL, dateStr);
		values.put(BILLING_UPDATED_COL, dateStr);

		// Its _id belongs to the history table and cannot be passed to updateBillingState.
		long _id = mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, values);
		Logger.d("OUT, _id= " + _id);
		return _id;
	}

	/**
	 * Expects a row with this _id in "purchased". With none, moveToNext leaves the cursor past the
	 * end and the reads below throw before anything is written.
	 */
	public synchronized void updateBillingState(long _id, int billingState, String billingMessage){
	  Logger.d("IN" + ", _id= " + _id + " billingState= " + billingState + " billingMessage= " + billingMessage);

    // 日付の設定
    Date now = new Date();
    String dateStr = DateFormat.getDateTimeInstance().format(now);
    Cursor cursor = queryByPK(BILLING_TABLE_NAME, _id);
    cursor.moveToNext();

    ContentValues values = new ContentValues();
    ContentValues _values = new ContentValues();

    values.put(BILLING_BILLING_STATE_COL, billingState);
    values.put(BILLING_BILLING_MESSAGE_COL, billingMessage);
    values.put(BILLING_UPDATED_COL, dateStr);

      // The history row is a snapshot of the stored purchase plus the new state. The iab_result
      // columns are not copied, so they stay NULL in it.
      _values.put(BILLING_UUID_COL,cursor.getString(cursor.getColumnIndexOrThrow(BILLING_UUID_COL)));
      _values.put(BILLING_ITEM_TYPE_COL,cursor.getString(cursor.getColumnIndexOrThrow(BILLING_ITEM_TYPE_COL)));
      _values.put(BILLING_ORDER_ID_COL,cursor.getString(cursor.getColumnIndexOrThrow(BILLING_ORDER_ID_COL)));
      _values.put(BILLING_PACKAGE_NAME_COL,cursor.getString(cursor.getColumnIndexOrThrow(BILLING_PACKAGE_NAME_COL)));
      _values.put(BILLING_PRODUCT_ID_COL,cursor.getString(cursor.getColumnIndexOrThrow(BILLING_PRODUCT_ID_COL)));
      _values.put(BILLING_PURCHASE_TIME_COL,cursor.getString(cursor.getColumnIndexOrThrow(BILLING_PURCHASE_TIME_COL)));
      _values.put(BILLING_PURCHASE_STATE_COL,cursor.getString(cursor.getColumnIndexOrThrow(BILLING_PURCHASE_STATE_COL)));
      _values.put(BILLING_DEVELOPER_PAYLOAD_COL,cursor.getString(cursor.getColumnIndexOrThrow(BILLING_DEVELOPER_PAYLOAD_COL)));
      _values.put(BILLING_PURCHASE_TOKEN_COL,cursor.getString(cursor.getColumnIndexOrThrow(BILLING_PURCHASE_TOKEN_COL)));
      _values.put(BILLING_ORIGINAL_JSON_COL,cursor.getString(cursor.getColumnIndexOrThrow(BILLING_ORIGINAL_JSON_COL)));
      _values.put(BILLING_SIGNATURE_COL,cursor.getString(cursor.getColumnIndexOrThrow(BILLING_SIGNATURE_COL)));
      _values.put(BILLING_BILLING_STATE_COL, billingState);
      _values.put(BILLING_BILLING_MESSAGE_COL, billingMessage);
      _values.put(BILLING_BILLING_VERSION_COL, 3);
      // created is the time of this change, not of the original purchase.
      _values.put(BILLING_CREATED_COL, dateStr);
      _values.put(BILLING_UPDATED_COL, dateStr);
      _values.put(BILLING_AUTORENEWING_COL,cursor.getString(cursor.getColumnIndexOrThrow(BILLING_AUTORENEWING_COL)));
      cursor.close();

        // トランザクション開始
        mDb.beginTransaction();

        // The update and the history insert commit together or not at all.
        try {
            // トランザクション内での処理
            mDb.update(BillingDatabase.BILLING_TABLE_NAME, values, BILLING_ID_COL + " = ?", new String[]{String.valueOf(_id)});
            mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, _values);

            // トランザクション反映
            mDb.setTransactionSuccessful();
        }
        finally {
            // トランザクション終了
            mDb.endTransaction();
        }

        Logger.d("OUT");
  }

    // billing検索
    public Cursor getByItemTypeDesc(String table, String item_type, int billingState) {
        // Rows come newest first by _id. checkSubsOldPurchaseToken depends on this order.
        Logger.d("IN " + "item_type= " + item_type);
        // table is concatenated into the SQL. billingState is an int, so only digits end up in the
        // text.
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + table + " WHERE item_type = ? AND billing_state = " + billingState + " ORDER BY _id DESC;", new String[] { item_type });

        Logger.d("OUT" + " cursor count= " +  cursor.getCount());
        return cursor;
    }


	public Cursor queryByPK(String table, long _id) {
		return mDb.query(table, BILLING_COLUMNS, BILLING_ID_COL + " = ?",
				new String[] { String.valueOf(_id) }, null, null, null);
	}

	public Cursor queryAll(String table) {
		return mDb.query(table, BILLING_COLUMNS, null, null, null, null, null);
	}

	public Cursor queryByBillingState(String table, int billingState) {
		return mDb.query(table, BILLING_COLUMNS, BILLING_BILLING_STATE_COL + " = ?", new String[] { String.valueOf(billingState) }, null, null, null);
	}

	public void deleteAll(String table) {
		mDb.delete(table, null, null);
	}

	/**
	 * SQLite refuses VACUUM inside an open transaction.
	 */
	public void vacuum(){
		mDb.execSQL("vacuum;");
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger.d("IN" + ", db= " + db);
			createTables(db);
			Logger.d("OUT");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.d("IN" + ", db= " + db + " oldVersion= " + oldVersion
					+ " newVersion= " + newVersion);
			
			// Version 1 tables lack autorenewing. Existing rows get NULL there. A later version
			// needs its own "oldVersion < n" branch so each step runs once.
			if (oldVersion < 2) {
				Logger.d(" oldVersion < 2 ");
				db.execSQL("ALTER TABLE " + BILLING_TABLE_NAME + " add " + BILLING_AUTORENEWING_COL + " INTEGER;");
				db.execSQL("ALTER TABLE " + BILLING_HISTORY_TABLE_NAME + " add " + BILLING_AUTORENEWING_COL + " INTEGER;");
			}
			
			Logger.d("OUT");
		}

		/**
		 * Both tables share one column list, so insert can put the same ContentValues into each.
		 */
		private void createTables(SQLiteDatabase db) {
			Logger.d("IN" + ", db= " + db);

			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE ");
			sb.append(BILLING_TABLE_NAME);
			sb.append("(");
			sb.append(BILLING_ID_COL);
			sb.append(" INTEGER PRIMARY KEY, ");
			sb.append(BILLING_UUID_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_ITEM_TYPE_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_ORDER_ID_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_PACKAGE_NAME_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_PRODUCT_ID_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_PURCHASE_TIME_COL);
			sb.append(" INTEGER, ");
			sb.append(BILLING_PURCHASE_STATE_COL);
			sb.append(" INTEGER, ");
			sb.append(BILLING_DEVELOPER_PAYLOAD_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_PURCHASE_TOKEN_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_ORIGINAL_JSON_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_SIGNATURE_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_IAB_RESULT_RESPONSE_COL);
			sb.append(" INTEGER, ");
			sb.append(BILLING_IAB_RESULT_MESSAGE_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_BILLING_STATE_COL);
			sb.append(" INTEGER, ");
			sb.append(BILLING_BILLING_MESSAGE_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_BILLING_VERSION_COL);
			sb.append(" INTEGER, ");
			sb.append(BILLING_CREATED_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_UPDATED_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_AUTORENEWING_COL);
			sb.append(" INTEGER)");

			String sql = sb.toString();
			db.execSQL(sql);

			sb = new StringBuilder();
			sb.append("CREATE TABLE ");
			sb.append(BILLING_HISTORY_TABLE_NAME);
			sb.append("(");
			sb.append(BILLING_ID_COL);
			sb.append(" INTEGER PRIMARY KEY, ");
			sb.append(BILLING_UUID_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_ITEM_TYPE_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_ORDER_ID_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_PACKAGE_NAME_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_PRODUCT_ID_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_PURCHASE_TIME_COL);
			sb.append(" INTEGER, ");
			sb.append(BILLING_PURCHASE_STATE_COL);
			sb.append(" INTEGER, ");
			sb.append(BILLING_DEVELOPER_PAYLOAD_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_PURCHASE_TOKEN_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_ORIGINAL_JSON_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_SIGNATURE_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_IAB_RESULT_RESPONSE_COL);
			sb.append(" INTEGER, ");
			sb.append(BILLING_IAB_RESULT_MESSAGE_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_BILLING_STATE_COL);
			sb.append(" INTEGER, ");
			sb.append(BILLING_BILLING_MESSAGE_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_BILLING_VERSION_COL);
			sb.append(" INTEGER, ");
			sb.append(BILLING_CREATED_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_UPDATED_COL);
			sb.append(" TEXT, ");
			sb.append(BILLING_AUTORENEWING_COL);
			sb.append(" INTEGER)");

			sql = sb.toString();
			db.execSQL(sql);

			Logger.d("OUT");
		}

	}
}
