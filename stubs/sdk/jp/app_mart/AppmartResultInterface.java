/* Stand-in for the Appmart in-app billing plug-in: not Appmart's code; only the members that the app calls. */
package jp.app_mart;

public interface AppmartResultInterface {
    void settlementError(int errorCode);

    void settlementWaitValidation(String transactionId);

    void settlementValidated(boolean isValid);
}
