package com.evrodex.disploy.data.billing

import android.content.Context
import com.amazon.device.iap.model.Receipt
import com.evrodex.disploy.data.model.ReceiptVerifyRequest
import com.evrodex.disploy.data.network.NetworkClient
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.DeviceUtils

/**
 * Per-purchase licensing: records a purchase receipt locally, acknowledges
 * it, and confirms it with the backend to decide whether the app is entitled.
 */
object LicenseGate {

    private const val TAG = "LicenseGate"

    enum class Status { NOT_REQUIRED, ENTITLED, NOT_ENTITLED }

    /** The entitlement decision. The app is consumption-only, so no gate applies. */
    suspend fun check(context: Context): Status {
        // Kill switch: app is consumption-only, no subscription gate.
        AppLogger.i(TAG, "Subscription gate disabled — app is consumption-only")
        // Always NOT_REQUIRED; neither context nor the IapConfig flags affect the result.
        return Status.NOT_REQUIRED
    }

    /**
     * Adopt a receipt: persist the sighting, ACK the fulfillment, then confirm
     * it with the backend. Confirmed receipts are ENTITLED, rejected ones clear
     * the local licence, and when the backend is unreachable a usable local
     * licence decides.
     */
    suspend fun adopt(context: Context, receipt: Receipt, amazonUserId: String?): Status {
        // Remember who/what bought this, then ACK it.
        LicenseStore.saveSighting(
            context, receipt.receiptId, receipt.sku, amazonUserId.orEmpty()
        )
        // The sighting is saved before fulfill and verify run. Fulfill is called before the
        // backend answers, so a receipt later rejected has still been fulfilled.
        PurchaseManager.fulfill(receipt.receiptId)

        return when (verify(context, receipt, amazonUserId)) {
            Verification.CONFIRMED -> {
                LicenseStore.markServerConfirmed(context, receipt.receiptId)
                Status.ENTITLED
            }
            Verification.REJECTED -> {
                AppLogger.e(TAG, "Backend rejected receipt ${receipt.receiptId}")
                // Only an explicit rejection wipes the stored licence, including the sighting
                // saved above.
                LicenseStore.clear(context)
                Status.NOT_ENTITLED
            }
            Verification.UNKNOWN -> {
                // The offline outcome depends on the stored licence, not on whether this receipt
                // looks valid.
                val cached = LicenseStore.load(context)
                if (LicenseStore.isUsable(cached)) {
                    AppLogger.w(TAG, "Backend unreachable — running on the local receipt")
                    Status.ENTITLED
                } else {
                    AppLogger.w(TAG, "Backend unreachable and no usable local licence")
                    Status.NOT_ENTITLED
                }
            }
        }
    }

    /**
     * Three states rather than a Boolean, so that an unreachable backend is kept apart from an
     * explicit rejection.
     */
    private enum class Verification { CONFIRMED, REJECTED, UNKNOWN }

    /** One-shot verify. CONFIRMED when verified, REJECTED when rejected, else UNKNOWN. */
    private suspend fun verify(
        context: Context,
        receipt: Receipt,
        amazonUserId: String?
    ): Verification = try {
        // Arguments are positional, so their order must match the ReceiptVerifyRequest
        // constructor.
        val request = ReceiptVerifyRequest(
            DeviceUtils.getDeviceId(context),
            amazonUserId.orEmpty(),
            receipt.receiptId,
            receipt.sku,
            AmazonIap.isSandbox(context),
            DeviceUtils.getAppVersion(context)
        )
        AppLogger.i(TAG, "POST ${IapConfig.VERIFY_ROUTE} → receipt=${receipt.receiptId}")
        val resp = NetworkClient.apiService.verifyAmazonReceipt(request)
        // Verified is checked first, so a response that is both verified and rejected counts as
        // CONFIRMED. One that is neither gives UNKNOWN.
        if (resp.verified()) Verification.CONFIRMED
        // The backend explicitly says the receipt isn't valid.
        else if (resp.rejected()) Verification.REJECTED
        else Verification.UNKNOWN
    } catch (e: Exception) {
        // Any failure: verification is inconclusive, not negative.
        AppLogger.w(TAG, "Receipt verification call failed: ${e.javaClass.simpleName} — ${e.message}")
        // Any thrown Exception becomes UNKNOWN, so a failed call falls back to the stored licence
        // instead of clearing it.
        Verification.UNKNOWN
    }

    private fun alreadyPaired(context: Context): Boolean {
        val last = DeviceUtils.getLastAssignment(context)
        return last?.isPaired == true
    }
}
