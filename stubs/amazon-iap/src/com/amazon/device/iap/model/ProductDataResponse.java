/*
 * Stand-in for the Amazon Appstore in-app purchase SDK, which talks to the Appstore app that no machine here has;
 * it answers unpaid. Written from what data/billing/PurchaseManager.kt, LicenseGate.kt and SubscriptionActivity.kt call.
 */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/** Answer to PurchasingService.getProductData: the known SKUs with their products, and the unknown ones. */
public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL }

    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus) {
        this.requestStatus = requestStatus;
        this.productData = productData;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
