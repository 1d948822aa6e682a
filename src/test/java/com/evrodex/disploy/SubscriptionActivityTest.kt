/*
 * Tests SubscriptionActivity on a device whose manufacturer reads "Amazon". AmazonIap's cached
 * check is cleared before each test, and PurchasingService is set back to unpaid after it. The
 * tests read the plan prices and the status line, polling with pump until the screen settles. Only
 * the paid test starts BackendStandIn, which is stopped once after the whole class.
 */
package com.evrodex.disploy

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amazon.device.iap.PurchasingService
import com.evrodex.disploy.data.billing.AmazonIap
import com.evrodex.disploy.data.billing.LicenseStore
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The plans screen (J20) on a Fire TV against the Appstore stand-in, and a paid purchase against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun fireTv() {
        ShadowBuild.setManufacturer("Amazon")
        // The Appstore check is cached for the process; each test starts as a new process would.
        AmazonIap::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Resets after every test, so a paid state cannot leak into the next one.
     */
    @After
    fun unpaid() = PurchasingService.setPaid(false)

    companion object {
        @JvmStatic
        @AfterClass
        fun stopStandIn() = BackendStandIn.stop()
    }

    /**
     * Returns one price per plan row, in row order; "—" marks a price that has not loaded yet.
     */
    private fun SubscriptionActivity.prices() = requireViewById<ViewGroup>(R.id.layoutPlans).let { row ->
        (0 until row.childCount).map { row.getChildAt(it).requireViewById<TextView>(R.id.tvPlanPrice).text.toString() }
    }

    private fun SubscriptionActivity.status() = requireViewById<TextView>(R.id.tvStatus).text.toString()

    /**
     * With purchases unpaid, buying the first plan fails and restore finds nothing. The annual
     * button swaps all three prices.
     */
    @Test
    fun plansShowTheAppstorePricesButAnUnpaidCustomerCannotBuyOrRestore() {
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        pump { screen.prices().none { it == "—" } }
        assertEquals(listOf("$9.99", "$14.99", "$19.99"), screen.prices())

        screen.requireViewById<View>(R.id.btnTermAnnual).performClick()
        assertEquals(listOf("$99.99", "$149.99", "$199.99"), screen.prices())

        screen.requireViewById<ViewGroup>(R.id.layoutPlans).getChildAt(0).performClick()
        pump { screen.status() != "Opening Amazon checkout…" }
        assertEquals("The purchase did not complete. Please try again.", screen.status())

        screen.requireViewById<View>(R.id.btnRestore).performClick()
        pump { screen.status() != "Looking for an existing subscription…" }
        assertEquals("No active subscription was found for the Amazon account on this device.", screen.status())
    }

    /**
     * Buying the first monthly plan reaches the backend, yet LicenseStore stores nothing and no
     * activity is started.
     */
    @Test
    fun aPaidPurchaseThatTheBackendRefusesLeavesTheScreenUnlicensed() {
        BackendStandIn.ensureRunning()
        PurchasingService.setPaid(true)
        val screen = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        pump { screen.prices().none { it == "—" } }

        screen.requireViewById<ViewGroup>(R.id.layoutPlans).getChildAt(0).performClick()
        pump { screen.status().startsWith("This subscription could not be activated") }

        // The receipts array in the admin "state" JSON ends with the latest receipt, which carries
        // the clicked plan's SKU.
        val receipts = JSONObject(BackendStandIn.admin("state")).getJSONArray("receipts")
        assertEquals("com.evrodex.disploy.screen.basic.monthly", receipts.getJSONObject(receipts.length() - 1).getString("sku"))
        assertNull(LicenseStore.load(app))
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
