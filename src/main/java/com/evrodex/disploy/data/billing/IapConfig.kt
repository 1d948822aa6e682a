package com.evrodex.disploy.data.billing

/**
 * The single source of truth for the Amazon subscription catalog and the
 * entitlement/kill-switch flags.
 *
 * Receipts are verified server-side through [VERIFY_ROUTE] (see LicenseGate),
 * so the plan names/features here are display copy only.
 *
 * Term is encoded in the SKU (monthly vs annual), so a single receipt's SKU
 * tells which plan + term the customer bought.
 */
object IapConfig {

    /**
     * SKUs must be unique across plans, since planForSku returns the first plan whose monthly or
     * annual SKU matches.
     */
    data class Plan(
        val tier: String,
        val label: String,
        val features: String,
        val monthlySku: String,
        val annualSku: String
    ) {
        /**
         * The when has no else, so adding a Term fails to compile until it gets a branch here and
         * a SKU field in Plan.
         */
        fun skuFor(term: Term): String = when (term) {
            Term.MONTHLY -> monthlySku
            Term.ANNUAL -> annualSku
        }
    }

    enum class Term { MONTHLY, ANNUAL }

    /**
     * Every SKU in PLANS starts with this prefix, followed by tier and term.
     */
    const val PARENT_SKU = "com.evrodex.disploy.screen"

    /** Server route that verifies an Amazon receipt. */
    const val VERIFY_ROUTE = "NewScreen/VerifyAmazonReceipt"

    // ── Tuning knobs ─────────────────────────────────────────────────────────

    /** Whether screens that are already paired keep working without a purchase. */
    const val GRANDFATHER_PAIRED_SCREENS = true

    /**
     * Enforcement kill switch. While false, LicenseGate.check() always
     * returns NOT_REQUIRED.
     */
    const val ENFORCE_GATE = false

    /** How long to wait for an Amazon response. */
    const val RESPONSE_TIMEOUT_MS = 30_000L

    /** How long a purchase in progress may take. */
    const val PURCHASE_TIMEOUT_MS = 600_000L

    /** Two-week grace for a previously-verified licence when offline. */
    const val OFFLINE_GRACE_MS = 14L * 24 * 60 * 60 * 1000

    /** How long a server confirmation of a licence is trusted. */
    const val SERVER_CONFIRMATION_TTL_MS = 72L * 60 * 60 * 1000

    // ── The three plans (display copy only) ──────────────────────────────────

    val PLANS: List<Plan> = listOf(
        Plan(
            tier = "basic",
            label = "Basic",
            features = "500 MB storage\nAdvance scheduling\nScreen grouping\nScreen management\nSupport",
            monthlySku = "com.evrodex.disploy.screen.basic.monthly",
            annualSku = "com.evrodex.disploy.screen.basic.annual"
        ),
        Plan(
            tier = "standard",
            label = "Standard",
            features = "1 GB storage\n100+ apps\nUser audit logs\nMerge screen\nMultilevel approval",
            monthlySku = "com.evrodex.disploy.screen.standard.monthly",
            annualSku = "com.evrodex.disploy.screen.standard.annual"
        ),
        Plan(
            tier = "premium",
            label = "Premium",
            features = "2 GB storage\nWeather scheduling\nAd service\nCRM\nReport",
            monthlySku = "com.evrodex.disploy.screen.premium.monthly",
            annualSku = "com.evrodex.disploy.screen.premium.annual"
        )
    )

    /** All six SKUs as a set, for fast sku lookups. */
    val TERM_SKUS: Set<String> = PLANS.flatMap { listOf(it.monthlySku, it.annualSku) }.toSet()

    /**
     * Returns null for any SKU outside the six, including PARENT_SKU itself. Both SKUs of a plan
     * map to the same Plan, so the term comes from comparing the SKU against monthlySku or
     * annualSku.
     */
    fun planForSku(sku: String): Plan? =
        PLANS.firstOrNull { it.monthlySku == sku || it.annualSku == sku }
}
