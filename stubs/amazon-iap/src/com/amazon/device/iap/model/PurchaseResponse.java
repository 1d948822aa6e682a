/*
 * Stand-in for the Amazon Appstore in-app purchase SDK, which talks to the Appstore app that no machine here has;
 * it answers unpaid. Written from what data/billing/PurchaseManager.kt, LicenseGate.kt and SubscriptionActivity.kt call.
 */
package com.amazon.device.iap.model;

/** Answer to PurchasingService.purchase: a receipt only when SUCCESSFUL. */
public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final Receipt receipt;
    private final UserData userData;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt, UserData userData) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public UserData getUserData() {
        return userData;
    }
}
