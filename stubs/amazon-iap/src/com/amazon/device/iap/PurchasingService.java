/*
 * Stand-in for the Amazon Appstore in-app purchase SDK, which talks to the Appstore app that no machine here has;
 * it answers unpaid. Written from what data/billing/PurchaseManager.kt, LicenseGate.kt and SubscriptionActivity.kt call.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every request is answered later on the main looper through the registered listener, as the service would answer.
 * The catalog is the six term SKUs of IapConfig with a plain price each; the customer is a sandbox user who has
 * bought nothing, so a purchase does not complete and the purchase updates hold no receipt.
 */
public final class PurchasingService {

    public static final boolean IS_SANDBOX_MODE = true;

    private static final String SANDBOX_USER_ID = "sandbox-user";

    private static final Map<String, String> PRICES = new HashMap<>();

    static {
        PRICES.put("com.evrodex.disploy.screen.basic.monthly", "$9.99");
        PRICES.put("com.evrodex.disploy.screen.basic.annual", "$99.99");
        PRICES.put("com.evrodex.disploy.screen.standard.monthly", "$14.99");
        PRICES.put("com.evrodex.disploy.screen.standard.annual", "$149.99");
        PRICES.put("com.evrodex.disploy.screen.premium.monthly", "$19.99");
        PRICES.put("com.evrodex.disploy.screen.premium.annual", "$199.99");
    }

    private static volatile PurchasingListener listener;

    /** Whether a purchase completes. Only tests set it, through {@link #setPaid}. */
    private static boolean paid;

    /** Receipts of the purchases completed while paid. */
    private static final List<Receipt> bought = new ArrayList<>();

    private PurchasingService() {
    }

    /**
     * Test hook, called only by code among the tests: true makes a purchase complete with a receipt; false turns the
     * customer back into one who has bought nothing.
     */
    public static synchronized void setPaid(boolean value) {
        paid = value;
        if (!value) bought.clear();
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        UserDataResponse response = new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(SANDBOX_USER_ID));
        answer(() -> listener.onUserDataResponse(response));
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            String price = PRICES.get(sku);
            if (price != null) products.put(sku, new Product(price));
            else unavailable.add(sku);
        }
        ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable);
        answer(() -> listener.onProductDataResponse(response));
    }

    public static synchronized void purchase(String sku) {
        UserData user = new UserData(SANDBOX_USER_ID);
        PurchaseResponse response;
        if (!PRICES.containsKey(sku)) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null, user);
        } else if (!paid) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, user);
        } else {
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, new Date(), null);
            bought.add(receipt);
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, user);
        }
        PurchaseResponse answer = response;
        answer(() -> listener.onPurchaseResponse(answer));
    }

    /** One page holds every receipt, so reset changes nothing here. */
    public static synchronized void getPurchaseUpdates(boolean reset) {
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                new ArrayList<>(bought), new UserData(SANDBOX_USER_ID), false);
        answer(() -> listener.onPurchaseUpdatesResponse(response));
    }

    /** Nothing here waits on the fulfilment of a receipt. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
