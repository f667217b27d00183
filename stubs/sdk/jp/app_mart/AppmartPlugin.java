/*
 * Stand-in for the Appmart in-app billing plug-in: not Appmart's code; only the members that the app calls.
 * Answers unpaid: doSettlement() calls settlementError() unless a test has called setPaying(true);
 * then settlementWaitValidation() gets a new transaction id, and confirmSettlement() validates it.
 */
package jp.app_mart;

import android.content.Context;

import java.util.UUID;

public final class AppmartPlugin {
    /** The error code of a settlement that was not paid. */
    public static final int ERROR_NOT_PAID = 1;

    private static final AppmartPlugin INSTANCE = new AppmartPlugin();
    private static boolean paying = false;

    private AppmartResultInterface callback;

    /** For tests only: whether the next settlements are paid. */
    public static void setPaying(boolean paid) {
        paying = paid;
    }

    public static AppmartPlugin getInstance(Context context) {
        return INSTANCE;
    }

    public void setParameters(String developerId, String licenseKey, String signatureKey, String appId) {
    }

    public void doSettlement(String serviceId, AppmartResultInterface resultInterface) {
        callback = resultInterface;
        if (paying) {
            callback.settlementWaitValidation(UUID.randomUUID().toString());
        } else {
            callback.settlementError(ERROR_NOT_PAID);
        }
    }

    public void confirmSettlement() {
        callback.settlementValidated(true);
    }
}
