package jp.weltedex.f23a266.amazon.iap;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import jp.weltedex.f23a266.R;
import jp.weltedex.f23a266.common.Config;
import jp.weltedex.f23a266.common.Logger;

/**
 * Turns Amazon receipts into local PAID records and pushes them to the shop server. It holds the
 * activity for its UUID and for user messages.
 */
public class IapManager {
	private final IapActivity iapActivity;
	private final Context context;
	private final PurchaseDao dataSource;
	
	public IapManager(IapActivity iapActivity) {
	    this.iapActivity = iapActivity;
	    context = this.iapActivity.getApplicationContext();
	    dataSource = new PurchaseDao(this.context);
	}
	
	/**
	 * Handles receipts for a consumable product, the receipts of which can grant user the consumed item
	 * multiple number of times.
	 * 
	 * @param receipt
	 *            the receipt of the entitlement
	 * @param userData
	 *            the data related to the Amazon user
	 */
	public void handleConsumablePurchase(final Receipt receipt,
	        final UserData userData) {
        // Canceled receipts are skipped without any fulfillment notice. Any error, including one
        // rethrown from granting, ends in a retry message instead of propagating.
        try {
            if (!receipt.isCanceled()) {
                // A receipt already recorded as fulfilled or unavailable is acknowledged to Amazon
                // again rather than granted a second time.
                if (receiptAlreadyFulfilled(receipt.getReceiptId(), userData)) {
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(),
                            FulfillmentResult.FULFILLED);
                } else {
                    grantConsumablePurchase(receipt, userData);
                }
            }
        } catch (final Throwable e) {
            e.printStackTrace();
            this.iapActivity.showMessage("Purchase cannot be completed, please retry");
        }
    }

    /**
	 * Handles a receipt.
	 * 
	 * @param receipt
	 *            the receipt of the entitlement
	 * @param userData
	 *            the data related to the Amazon user 
	 */
	public void handleReceipt(final Receipt receipt, final UserData userData) {
        // Only CONSUMABLE receipts are handled. Every other product type is dropped silently.
        switch (receipt.getProductType()) {
            case CONSUMABLE:
                handleConsumablePurchase(receipt, userData);
                break;
            default:
                // ignore any other purchase
                break;
        }
	}

	/**
	 * Handles purchase failure. 
	 */
    public void purchaseFailed() {
        this.iapActivity.showMessage(this.iapActivity.getString(R.string.iabhelper_msgs_minus_1001));
    }
    
    /**
     * Grants consumable purchase to user. The purchase is stored as paid (an existing
     * record with the same receipt id is kept) and the paid purchases are sent to the server.
     * 
     * @param receipt
     *            the purchase receipt
     * @param userData
     *            the user's data
     */
    private void grantConsumablePurchase(final Receipt receipt,
            final UserData userData) {
        try {
            // A repeated receipt id is rejected by the UNIQUE column and only logged by the DAO.
            // The task still runs and sends all PAID records.
            this.dataSource.createPurchase(iapActivity.getUUID(), receipt, userData.getUserId(), PurchaseDao.PurchaseStatus.PAID);
            Logger.d(receipt.toString());
            IapTask iapTask = new IapTask(
                    context, 
                    Config.SHOP_SERVER_URL + "/rewrite/index.php?rewrite=api/purchase_platinum_android.php"
            );
            iapTask.execute();
        } catch (final Throwable e) {
            Logger.e("Failed to grant consumable purchase, with error " + e.getMessage());
            // Rethrown so that handleConsumablePurchase shows the retry message.
            throw e;
        }
    }
    
    /**
     * Checks the stored record of a certain receipt.
     *
     * @param receiptId
     *            the receipt id
     * @param userData
     *            the data related to the Amazon user
     * @return if a record of the receipt exists that is fulfilled or unavailable
     */
    private boolean receiptAlreadyFulfilled(final String receiptId, final UserData userData) {
        // A record stored under another user id counts as not found. A grant is then attempted,
        // and its insert fails on the unique receipt id.
        final Purchase receiptRecord = this.dataSource.findByReceiptId(receiptId, userData.getUserId());
        return receiptRecord != null
                && (PurchaseDao.PurchaseStatus.FULFILLED == receiptRecord.getStatus()
                || PurchaseDao.PurchaseStatus.UNAVAILABLE == receiptRecord.getStatus());
	}
}
