/* Stand-in for the Amazon Appstore SDK (In-App Purchasing API): not Amazon's code; only the members that the app calls. */
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
