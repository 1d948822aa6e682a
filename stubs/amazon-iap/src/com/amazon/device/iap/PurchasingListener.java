/*
 * Stand-in for the Amazon Appstore in-app purchase SDK, which talks to the Appstore app that no machine here has;
 * it answers unpaid. Written from what data/billing/PurchaseManager.kt, LicenseGate.kt and SubscriptionActivity.kt call.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/** Receives the answer to each PurchasingService request, on the main thread. */
public interface PurchasingListener {
    void onUserDataResponse(UserDataResponse response);

    void onProductDataResponse(ProductDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
