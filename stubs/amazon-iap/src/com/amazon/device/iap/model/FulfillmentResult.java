/*
 * Stand-in for the Amazon Appstore in-app purchase SDK, which talks to the Appstore app that no machine here has;
 * it answers unpaid. Written from what data/billing/PurchaseManager.kt, LicenseGate.kt and SubscriptionActivity.kt call.
 */
package com.amazon.device.iap.model;

/** What the app tells the Appstore about a receipt it delivered. */
public enum FulfillmentResult {
    FULFILLED
}
