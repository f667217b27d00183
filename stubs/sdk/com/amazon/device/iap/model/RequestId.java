/* Stand-in for the Amazon Appstore SDK (In-App Purchasing API): not Amazon's code; only the members that the app calls. */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
