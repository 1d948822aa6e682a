/*
 * Turns the listener-based Amazon Appstore purchasing SDK into suspend calls that return plain
 * results. Each suspend call takes callLock and puts a new CompletableDeferred in its waiter
 * field. It then issues the SDK request on the main dispatcher and awaits the deferred with a
 * timeout, clearing the field in finally. The shared listener completes whichever waiter is set,
 * and drops the response if none is. Purchase history arrives in pages that the listener gathers
 * into collectedReceipts before completing one snapshot. A successful purchase leaves the receipt
 * unfulfilled until fulfill is called.
 */
package com.evrodex.disploy.data.billing

import android.content.Context
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserDataResponse
import com.evrodex.disploy.utils.AppLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Thin facade around Amazon In-App Purchasing (Appstore).
 *
 * The Amazon SDK is listener-based; this bridges it to suspend calls with a
 * [CompletableDeferred] per request, serialized by a mutex.
 */
object PurchaseManager {

    private const val TAG = "PurchaseManager"

    /** Outcome of an attempted purchase. */
    sealed class PurchaseOutcome {
        /**
         * Built only from a SUCCESSFUL response where both the receipt and the user ID are
         * non-null.
         */
        data class Success(val receipt: Receipt, val amazonUserId: String) : PurchaseOutcome()
        object AlreadySubscribed : PurchaseOutcome()
        object NotSupported : PurchaseOutcome()
        object InvalidSku : PurchaseOutcome()
        /**
         * The reason is "timed out", "empty receipt", the SDK status name, or the simple class
         * name of a caught exception.
         */
        data class Failed(val reason: String) : PurchaseOutcome()
    }

    /**
     * receipts() also returns supported = false when the purchasing listener could not be
     * registered.
     */
    data class ReceiptSnapshot(
        val receipts: List<Receipt>,
        val amazonUserId: String?,
        /** False when the Appstore reports NOT_SUPPORTED or IAP isn't registered. */
        val supported: Boolean
    )

    /**
     * Held for the whole request-and-await cycle, including the finally that clears the waiter. A
     * second caller therefore suspends until the first caller's slot is empty again, and the
     * single-slot waiters are never overwritten mid-request.
     */
    private val callLock = Mutex()

    // Exactly one call is in-flight at a time, so single-slot waiters suffice.
    @Volatile private var userDataWaiter: CompletableDeferred<UserDataResponse>? = null
    @Volatile private var productWaiter: CompletableDeferred<ProductDataResponse>? = null
    @Volatile private var purchaseWaiter: CompletableDeferred<PurchaseResponse>? = null
    @Volatile private var updatesWaiter: CompletableDeferred<ReceiptSnapshot>? = null
    /**
     * Shared between the listener, which appends one page at a time, and receipts(), which clears
     * the list before and after each request chain.
     */
    private val collectedReceipts = mutableListOf<Receipt>()

    /**
     * Becomes true only after registerListener has run. While the Appstore is unavailable it stays
     * false, so every call tries registration again.
     */
    @Volatile
    private var registered = false

    private val listener = object : PurchasingListener {
        override fun onUserDataResponse(response: UserDataResponse) {
            AppLogger.d(TAG, "onUserDataResponse: ${response.requestStatus}")
            // A response that arrives after a timeout finds the slot null and is dropped.
            // Completing a waiter that is already complete has no effect.
            userDataWaiter?.complete(response)
        }

        override fun onProductDataResponse(response: ProductDataResponse) {
            AppLogger.d(TAG, "onProductDataResponse: ${response.requestStatus} unavailable=${response.unavailableSkus}")
            productWaiter?.complete(response)
        }

        override fun onPurchaseResponse(response: PurchaseResponse) {
            AppLogger.i(TAG, "onPurchaseResponse: ${response.requestStatus}")
            purchaseWaiter?.complete(response)
        }

        override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
            AppLogger.d(TAG, "onPurchaseUpdatesResponse: ${response.requestStatus} " +
                    "count=${response.receipts?.size} hasMore=${response.hasMore()}")
            // If receipts() has already timed out and cleared the slot, the page is ignored and no
            // further page is requested.
            val waiter = updatesWaiter ?: return
            when (response.requestStatus) {
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                    response.receipts?.let { collectedReceipts.addAll(it) }
                    // Follow-up pages come back into this same callback. For example, three pages
                    // of 10 receipts each yield one snapshot of 30 receipts once the third page
                    // reports hasMore false.
                    if (response.hasMore()) {
                        // Don't reset on the follow-up pages.
                        PurchasingService.getPurchaseUpdates(false)
                    } else {
                        // toList copies the list, so the clear in receipts()' finally does not
                        // empty the snapshot.
                        waiter.complete(
                            ReceiptSnapshot(
                                receipts = collectedReceipts.toList(),
                                amazonUserId = response.userData?.userId,
                                supported = true
                            )
                        )
                    }
                }
                // Only NOT_SUPPORTED marks the snapshot unsupported. Any other failure status
                // gives an empty but supported snapshot, which looks the same as having no
                // purchases.
                PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED ->
                    waiter.complete(ReceiptSnapshot(emptyList(), null, supported = false))
                else ->
                    waiter.complete(ReceiptSnapshot(emptyList(), null, supported = true))
            }
        }
    }

    /** Returns early when IAP is already registered. */
    fun register(context: Context) {
        if (registered) return
        // When the Appstore is unavailable this returns without registering, and ensureRegistered
        // then reports false.
        if (!AmazonIap.isAvailable(context)) return
        // The application context is passed to the SDK, not the context given by the caller.
        PurchasingService.registerListener(context.applicationContext, listener)
        registered = true
    }

    /** The signed-in Amazon customer's user ID, or null if unavailable. */
    suspend fun amazonUserId(context: Context): String? {
        if (!ensureRegistered(context)) return null
        return callLock.withLock {
            try {
                // A new deferred is created for every call, so a deferred completed by an earlier
                // request is never awaited again.
                val deferred = CompletableDeferred<UserDataResponse>()
                userDataWaiter = deferred
                // Only the request is issued here. Its answer comes back through the listener's
                // onUserDataResponse.
                withContext(Dispatchers.Main) { PurchasingService.getUserData() }
                // Waits up to 30 seconds. On timeout the response is null, which falls through to
                // the null result.
                val response = withTimeoutOrNull(30_000) { deferred.await() }
                if (response?.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) {
                    response.userData?.userId
                } else null
            } catch (e: Throwable) {
                AppLogger.e(TAG, "getUserData failed: ${e.message}")
                null
            } finally {
                userDataWaiter = null
            }
        }
    }

    /** Fetch localized pricing for the given SKUs. Empty map on any failure. */
    suspend fun products(context: Context, skus: Set<String>): Map<String, Product> {
        if (!ensureRegistered(context)) return emptyMap()
        return callLock.withLock {
            try {
                val deferred = CompletableDeferred<ProductDataResponse>()
                productWaiter = deferred
                withContext(Dispatchers.Main) {
                    // The SKUs are copied into a HashSet before being handed to the SDK.
                    PurchasingService.getProductData(HashSet(skus))
                }
                val response = withTimeoutOrNull(30_000) { deferred.await() }
                if (response?.requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                    // SKUs the Appstore reports as unavailable are only logged by the listener and
                    // do not appear in this map.
                    response.productData ?: emptyMap()
                } else emptyMap()
            } catch (e: Throwable) {
                AppLogger.e(TAG, "getProductData failed: ${e.message}")
                emptyMap()
            } finally {
                productWaiter = null
            }
        }
    }

    /**
     * All receipts for this customer. [reset] is passed on to
     * [PurchasingService.getPurchaseUpdates] for the first page.
     */
    suspend fun receipts(context: Context, reset: Boolean): ReceiptSnapshot {
        // Without a registered listener the result is an empty snapshot with supported = false.
        if (!ensureRegistered(context)) return ReceiptSnapshot(emptyList(), null, supported = false)
        return callLock.withLock {
            try {
                val deferred = CompletableDeferred<ReceiptSnapshot>()
                // Leftovers from an earlier request chain are cleared before the waiter is
                // installed, so the listener cannot add to stale data.
                collectedReceipts.clear()
                updatesWaiter = deferred
                // reset applies only to this first page, because the listener always asks for
                // follow-up pages with false.
                withContext(Dispatchers.Main) { PurchasingService.getPurchaseUpdates(reset) }
                // A timeout gives an empty snapshot marked supported, the same result as a failure
                // status.
                withTimeoutOrNull(30_000) { deferred.await() }
                    ?: ReceiptSnapshot(emptyList(), null, supported = true)
            } catch (e: Throwable) {
                AppLogger.e(TAG, "getPurchaseUpdates failed: ${e.message}")
                ReceiptSnapshot(emptyList(), null, supported = true)
            } finally {
                updatesWaiter = null
                // Cleared again so that no receipts remain held between calls.
                collectedReceipts.clear()
            }
        }
    }

    /**
     * Launch the Appstore purchase sheet. On [PurchaseOutcome.Success] the
     * receipt is **not yet fulfilled**; the caller must call [fulfill].
     */
    suspend fun purchase(context: Context, sku: String): PurchaseOutcome {
        if (!ensureRegistered(context)) return PurchaseOutcome.NotSupported
        return callLock.withLock {
            try {
                val deferred = CompletableDeferred<PurchaseResponse>()
                purchaseWaiter = deferred
                withContext(Dispatchers.Main) { PurchasingService.purchase(sku) }
                // The limit is 600,000 ms, which is ten minutes, much longer than the 30 seconds
                // used elsewhere because the purchase sheet waits on the user.
                val response = withTimeoutOrNull(600_000) { deferred.await() }
                when {
                    response == null -> PurchaseOutcome.Failed("timed out")
                    response.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                        val receipt = response.receipt
                        val userId = response.userData?.userId
                        // A SUCCESSFUL status without a receipt or without a user ID is reported
                        // as Failed, not Success.
                        if (receipt != null && userId != null) {
                            PurchaseOutcome.Success(receipt, userId)
                        } else PurchaseOutcome.Failed("empty receipt")
                    }
                    response.requestStatus == PurchaseResponse.RequestStatus.ALREADY_PURCHASED ->
                        PurchaseOutcome.AlreadySubscribed
                    response.requestStatus == PurchaseResponse.RequestStatus.INVALID_SKU ->
                        PurchaseOutcome.InvalidSku
                    response.requestStatus == PurchaseResponse.RequestStatus.NOT_SUPPORTED ->
                        PurchaseOutcome.NotSupported
                    else -> PurchaseOutcome.Failed(response.requestStatus.name)
                }
            } catch (e: Throwable) {
                AppLogger.e(TAG, "purchase failed: ${e.message}")
                // The result records only the exception's class name; its message goes to the log.
                PurchaseOutcome.Failed(e.javaClass.simpleName)
            } finally {
                purchaseWaiter = null
            }
        }
    }

    /** Tell Appstore this receipt was delivered. */
    fun fulfill(receiptId: String) {
        // Runs outside callLock and without waiting for any response. An exception is logged and
        // swallowed, so the caller cannot tell whether the notification failed.
        try {
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED)
            AppLogger.i(TAG, "Fulfilment notified for $receiptId")
        } catch (e: Throwable) {
            AppLogger.e(TAG, "notifyFulfillment failed: ${e.message}")
        }
    }

    /** Pick the currently-active subscription from a receipt list, if any. */
    fun activeSubscription(receipts: List<Receipt>): Receipt? {
        val now = System.currentTimeMillis()
        // Only SKUs in IapConfig.TERM_SKUS whose cancelDate is null or still in the future are
        // kept, and the latest purchaseDate wins. For example, from one receipt cancelled
        // yesterday and one never cancelled, the cancelled one is dropped. A null purchaseDate
        // counts as 0, so it ranks below any dated receipt.
        return receipts
            .filter { it.sku in IapConfig.TERM_SKUS }
            .filter { it.cancelDate == null || it.cancelDate.time > now }
            .maxByOrNull { it.purchaseDate?.time ?: 0L }
    }

    /**
     * Calls register every time and reports whether the listener is now in place.
     */
    private fun ensureRegistered(context: Context): Boolean {
        register(context)
        return registered
    }
}
