package com.evrodex.disploy.data.billing

import android.app.Application
import android.os.Looper
import com.amazon.device.iap.PurchasingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** PurchaseManager on a Fire TV against the Appstore stand-in (stubs/amazon-iap), which answers unpaid unless a test pays. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurchaseManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val monthly = IapConfig.PLANS.first().monthlySku

    @Before
    fun fireTv() {
        ShadowBuild.setManufacturer("Amazon")
        // The Appstore check is cached for the process; each test starts as a new process would.
        AmazonIap::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun unpaid() = PurchasingService.setPaid(false)

    /**
     * Runs [block] on the main thread and delivers the stand-in's answers there, as the device's looper would; the clock
     * moves past PurchaseManager's longest timeout, so a call that gets no answer ends by its own timeout.
     */
    private fun <T> onMain(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Main).async { block() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        assertTrue("the call is still waiting", result.isCompleted)
        return runBlocking { result.await() }
    }

    @Test
    fun unpaidCustomerSeesPricesButCannotBuyOrRestore() {
        val products = onMain { PurchaseManager.products(context, IapConfig.TERM_SKUS) }
        assertEquals(IapConfig.TERM_SKUS, products.keys)
        assertEquals("$9.99", products.getValue(monthly).price)

        assertEquals(PurchaseManager.PurchaseOutcome.Failed("FAILED"), onMain { PurchaseManager.purchase(context, monthly) })

        val restored = onMain { PurchaseManager.receipts(context, true) }
        assertTrue(restored.supported)
        assertTrue(restored.receipts.isEmpty())
        assertEquals(null, PurchaseManager.activeSubscription(restored.receipts))
    }

    @Test
    fun paidPurchaseGivesAReceiptThatRestoreFindsActive() {
        PurchasingService.setPaid(true)

        val outcome = onMain { PurchaseManager.purchase(context, monthly) } as PurchaseManager.PurchaseOutcome.Success
        assertEquals(monthly, outcome.receipt.sku)
        assertEquals("sandbox-user", outcome.amazonUserId)

        val restored = onMain { PurchaseManager.receipts(context, true) }
        assertEquals(outcome.receipt.receiptId, PurchaseManager.activeSubscription(restored.receipts)?.receiptId)
        assertEquals("sandbox-user", restored.amazonUserId)
    }
}
