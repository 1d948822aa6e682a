/*
 * Stand-in for the Amazon Appstore in-app purchase SDK, which talks to the Appstore app that no machine here has;
 * it answers unpaid. Written from what data/billing/PurchaseManager.kt, LicenseGate.kt and SubscriptionActivity.kt call.
 */
package com.amazon.device.iap.model;

/** Answer to PurchasingService.getUserData. */
public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL }

    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestStatus requestStatus, UserData userData) {
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }
}
