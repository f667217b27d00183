/*
 * Stand-in for the Amazon Appstore SDK (In-App Purchasing API): not Amazon's code; only the members that the app calls.
 * Answers unpaid: purchase() fails unless a test has called setPaying(true). A paid purchase
 * makes a new consumable receipt; getPurchaseUpdates(false) gives the receipts made since its
 * last call. Responses reach the registered listener on the main thread.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PurchasingService {
    private static final String TAG = "PurchasingService(stand-in)";

    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData USER = new UserData(UUID.randomUUID().toString());
    private static PurchasingListener listener;
    private static boolean paying = false;
    private static final List<Receipt> receipts = new ArrayList<Receipt>();
    private static int synced = 0;
    private static final Map<String, FulfillmentResult> fulfillments = new HashMap<String, FulfillmentResult>();

    /** For tests only: whether the next purchases are paid. */
    public static void setPaying(boolean paid) {
        paying = paid;
    }

    /** For tests: the fulfillment that the app reported for a receipt, or null. */
    public static FulfillmentResult getFulfillment(String receiptId) {
        return fulfillments.get(receiptId);
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, USER));
            }
        });
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        final List<Receipt> updates = new ArrayList<Receipt>(receipts.subList(reset ? 0 : synced, receipts.size()));
        synced = receipts.size();
        post(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, updates, false));
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        Receipt receipt = null;
        if (paying) {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, ProductType.CONSUMABLE, new Date());
            receipts.add(receipt);
        }
        final Receipt paid = receipt;
        post(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(requestId, paid == null
                        ? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.SUCCESSFUL, USER, paid));
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.d(TAG, "notifyFulfillment: " + receiptId + " " + result);
        fulfillments.put(receiptId, result);
    }

    private static void post(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
