/*
 * Checks LicenseStore.isUsable against a fixed now, and checks IapConfig.planForSku's mapping from
 * SKUs to plans.
 */
package com.evrodex.disploy.data.billing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseRulesTest {
    private val hour = 3600 * 1000L
    /**
     * now is a fixed instant of a million hours in milliseconds, so every age below is exact and
     * no real clock is read.
     */
    private val now = 1_000_000 * hour

    /**
     * Builds a license whose timestamps lie the given ages before now. A null age stores 0L, which
     * is far older than any window tested.
     */
    private fun license(confirmedAgo: Long?, seenAgo: Long?) = LicenseStore.License(
        "r1", "sku", "user", confirmedAgo?.let { now - it } ?: 0L, seenAgo?.let { now - it } ?: 0L
    )

    @Test
    fun cachedLicenceIsUsableWhileConfirmedOrRecentlySeen() {
        // A 71-hour-old confirmation is enough on its own. With an older confirmation, a sighting
        // 13 days ago still counts, but 73 hours and 15 days together fail, as do no timestamps
        // and no license at all.
        assertTrue(LicenseStore.isUsable(license(confirmedAgo = 71 * hour, seenAgo = null), now))
        assertTrue(LicenseStore.isUsable(license(confirmedAgo = 100 * hour, seenAgo = 13 * 24 * hour), now))
        assertFalse(LicenseStore.isUsable(license(confirmedAgo = 73 * hour, seenAgo = 15 * 24 * hour), now))
        assertFalse(LicenseStore.isUsable(license(confirmedAgo = null, seenAgo = null), now))
        assertFalse(LicenseStore.isUsable(null, now))
    }

    @Test
    fun bothTermsOfAPlanMapToItAndOtherSkusToNone() {
        // PLANS[1] is used for both terms, so its monthly and annual SKUs must both lead back to
        // it.
        val standard = IapConfig.PLANS[1]
        assertEquals(standard, IapConfig.planForSku(standard.monthlySku))
        assertEquals(standard, IapConfig.planForSku(standard.annualSku))
        // The parent SKU and an unknown SKU both map to no plan.
        assertNull(IapConfig.planForSku(IapConfig.PARENT_SKU))
        assertNull(IapConfig.planForSku("com.evrodex.disploy.screen.gold.monthly"))
    }
}
