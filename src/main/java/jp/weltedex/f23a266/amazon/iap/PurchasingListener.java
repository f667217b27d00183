package jp.weltedex.f23a266.amazon.iap;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import jp.weltedex.f23a266.common.Logger;

/**
 * Amazon IAP のレスポンスを IapManager へ渡す
 */
public class PurchasingListener implements com.amazon.device.iap.PurchasingListener {
    private final IapManager iapManager;

    public PurchasingListener(final IapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        Logger.d("onUserDataResponse: requestId (" + response.getRequestId()
                + "), status (" + response.getRequestStatus() + ")"
        );
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        Logger.d("onPurchaseResponse: requestId (" + response.getRequestId()
                + "), status (" + response.getRequestStatus() + ")"
        );
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            // Only a SUCCESSFUL response carries a receipt; every other status goes to
            // purchaseFailed.
            iapManager.handleReceipt(response.getReceipt(), response.getUserData());
        } else {
            iapManager.purchaseFailed();
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        Logger.d("onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                + "), status (" + response.getRequestStatus() + ")"
        );
        // A failed updates request is only logged; nothing retries it here.
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            // A receipt already recorded can be delivered again here, so handleReceipt must accept
            // repeats.
            for (final Receipt receipt : response.getReceipts()) {
                iapManager.handleReceipt(receipt, response.getUserData());
            }
            // Updates arrive in pages; false continues from the last page instead of starting
            // over, until hasMore is false.
            if (response.hasMore()) {
                PurchasingService.getPurchaseUpdates(false);
            }
        }
    }
}
