/*
 * Stand-in for the Amazon Appstore in-app purchase SDK, which talks to the Appstore app that no machine here has;
 * it answers unpaid. Written from what data/billing/PurchaseManager.kt, LicenseGate.kt and SubscriptionActivity.kt call.
 */
package com.amazon.device.iap.model;

import java.util.Date;

/** Proof of one purchase of a SKU; the cancel date is null while the subscription runs. */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final Date purchaseDate;
    private final Date cancelDate;

    public Receipt(String receiptId, String sku, Date purchaseDate, Date cancelDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
        this.cancelDate = cancelDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getCancelDate() {
        return cancelDate;
    }
}
