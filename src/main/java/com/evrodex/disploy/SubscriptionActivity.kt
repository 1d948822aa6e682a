package com.evrodex.disploy

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.amazon.device.iap.model.Product
import com.evrodex.disploy.data.billing.IapConfig
import com.evrodex.disploy.data.billing.LicenseGate
import com.evrodex.disploy.data.billing.PurchaseManager
import com.evrodex.disploy.databinding.ActivitySubscriptionBinding
import com.evrodex.disploy.databinding.ItemPlanCardBinding
import com.evrodex.disploy.utils.AppLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Subscription — the storefront.
 *
 * Every plan shows the live marketplace price beside its name, the
 * Monthly/Annual choice is offered up front, and there is a visible
 * "restore subscriptions" action. Prices are read from the marketplace
 * ([PurchaseManager.products]).
 */
class SubscriptionActivity : FragmentActivity() {

    private lateinit var binding: ActivitySubscriptionBinding

    private var workJob: Job? = null
    private val cards = mutableMapOf<String, ItemPlanCardBinding>()

    /** Prices fetched from the marketplace — empty until [loadPrices] lands. */
    private var products: Map<String, Product> = emptyMap()

    /** The billing term currently being shown. */
    private var term = IapConfig.Term.MONTHLY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the screen on while the buyer chooses a plan.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        binding = ActivitySubscriptionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This registers before any price fetch or purchase below.
        PurchaseManager.register(this)

        buildPlanCards()

        binding.btnTermMonthly.setOnClickListener { selectTerm(IapConfig.Term.MONTHLY) }
        binding.btnTermAnnual.setOnClickListener { selectTerm(IapConfig.Term.ANNUAL) }
        binding.btnRestore.setOnClickListener { restore() }

        // This renders before any prices arrive. Every card shows "—", has no term label and stays
        // disabled until loadPrices lands.
        selectTerm(IapConfig.Term.MONTHLY)
        loadPrices()
    }

    // ────────────────────────────────────────────────────────────────────────
    // Construction — one card per tier in IapConfig.
    // ────────────────────────────────────────────────────────────────────────

    /** Draws one focusable card per tier, side by side, and wires the click. */
    private fun buildPlanCards() {
        val row = binding.layoutPlans
        IapConfig.PLANS.forEachIndexed { index, plan ->
            val card = ItemPlanCardBinding.inflate(layoutInflater, row, false)

            (card.root.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                if (index > 0) lp.marginStart = resources.getDimensionPixelSize(R.dimen.plan_card_gap)
            }

            card.tvPlanTitle.text = plan.label
            card.tvPlanFeatures.text = plan.features
            card.root.setOnClickListener { buy(plan) }
            row.addView(card.root)
            // Tiers must be unique, because a repeated tier would replace the earlier card here
            // and leave that card without prices.
            cards[plan.tier] = card
        }

        // D-pad: land on the first tier.
        cards[IapConfig.PLANS.first().tier]?.root?.requestFocus()
    }

    /** Switches between the Monthly and Annual rows of prices. */
    private fun selectTerm(next: IapConfig.Term) {
        term = next

        val monthly = next == IapConfig.Term.MONTHLY
        binding.btnTermMonthly.setBackgroundResource(
            if (monthly) R.drawable.bg_btn_primary else R.drawable.bg_btn_secondary
        )
        // The selected term gets the primary background with white text, and the other gets the
        // secondary background with orange text.
        binding.btnTermMonthly.setTextColor(if (monthly) Color.WHITE else 0xFFE8610A.toInt())
        binding.btnTermAnnual.setBackgroundResource(
            if (monthly) R.drawable.bg_btn_secondary else R.drawable.bg_btn_primary
        )
        binding.btnTermAnnual.setTextColor(if (monthly) 0xFFE8610A.toInt() else Color.WHITE)

        renderPrices()
    }

    /** Pulls the live marketplace prices for every term SKU. */
    private fun loadPrices() {
        lifecycleScope.launch {
            val fetched = PurchaseManager.products(this@SubscriptionActivity, IapConfig.TERM_SKUS)
            // This is stored before rendering. An empty result keeps every card disabled.
            products = fetched
            if (fetched.isEmpty()) {
                AppLogger.w(SCREEN, "No product data — check the term SKUs are live in the console")
                setStatus("Plan pricing is unavailable right now. Check the connection and try again.")
            } else {
                setStatus("")
            }
            renderPrices()
        }
    }

    /** Stamps the fetched price for the current term onto every card. */
    private fun renderPrices() {
        // This reads the field once, so every card in this pass uses the same term.
        val term = term
        val term_label = if (term == IapConfig.Term.MONTHLY) {
            "per screen / month"
        } else {
            "per screen / year"
        }

        IapConfig.PLANS.forEach { plan ->
            val card = cards[plan.tier] ?: return@forEach
            val product = products[plan.skuFor(term)]
            card.tvPlanPrice.text = product?.price ?: "—"
            // The term label is left blank when there is no price, so "—" never reads as "— per
            // screen / month".
            card.tvPlanTerm.text = if (product == null) "" else term_label
            // A disabled card can't be clicked, so buy() is reached only for plans that have a
            // price for this term.
            card.root.isEnabled = product != null
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Purchase + restore
    // ────────────────────────────────────────────────────────────────────────

    /** Begins checkout for [plan] at the current term. */
    private fun buy(plan: IapConfig.Plan) {
        // A second tap while a purchase or restore is still running is ignored, so only one
        // checkout or restore is ever in flight.
        if (workJob?.isActive == true) return

        val sku = plan.skuFor(term)
        // Cards are disabled when no price is known, but the chosen term's SKU is checked again
        // here. No job is started for a plan without a product, and the screen is never locked.
        if (products[sku] == null) {
            setStatus(plan.label + " is not available on this device's marketplace.")
            return
        }

        setBusy(true, "Opening Amazon checkout…")
        workJob = lifecycleScope.launch {
            when (val outcome = PurchaseManager.purchase(this@SubscriptionActivity, sku)) {

                is PurchaseManager.PurchaseOutcome.Success -> {
                    // The screen stays busy through activation, and finishIfEntitled either leaves
                    // the screen or frees it.
                    setStatus("Purchase complete — activating this screen…")
                    val status = LicenseGate.adopt(
                        this@SubscriptionActivity,
                        outcome.receipt,
                        outcome.amazonUserId,
                    )
                    finishIfEntitled(status)
                }

                // Already unlocked — treat it like a restored active
                // subscription. This job is still running, so release it
                // first or restore() would see it as busy and do nothing.
                PurchaseManager.PurchaseOutcome.AlreadySubscribed -> {
                    workJob = null
                    restore()
                }

                PurchaseManager.PurchaseOutcome.InvalidSku -> {
                    setBusy(false, "That plan is not available on this device's marketplace.")
                }

                PurchaseManager.PurchaseOutcome.NotSupported -> {
                    setBusy(false, "In-app purchase is not available on this device.")
                }

                is PurchaseManager.PurchaseOutcome.Failed -> {
                    AppLogger.w(SCREEN, "Purchase failed: ${outcome.reason}")
                    setBusy(false, "The purchase did not complete. Please try again.")
                }
            }
        }
    }

    /**
     * The "restore subscriptions" action.
     *
     * It re-syncs the entitlement state from Amazon and adopts whatever is
     * active.
     */
    private fun restore() {
        // This shares workJob with buy(), so restore is skipped while a purchase runs.
        if (workJob?.isActive == true) return

        setBusy(true, "Looking for an existing subscription…")
        workJob = lifecycleScope.launch {
            val snapshot = PurchaseManager.receipts(this@SubscriptionActivity, true)

            val active = PurchaseManager.activeSubscription(snapshot.receipts)
            if (active == null) {
                setBusy(false, "No active subscription was found for the Amazon account on this device.")
                return@launch
            }

            val amazonUserId = snapshot.amazonUserId
                ?: PurchaseManager.amazonUserId(this@SubscriptionActivity)
                ?: ""
            val status = LicenseGate.adopt(this@SubscriptionActivity, active, amazonUserId)
            finishIfEntitled(status)
        }
    }

    /**
     * Hands off to the pairing flow once the screen is entitled; otherwise
     * frees the screen and reports the failure.
     */
    private fun finishIfEntitled(status: LicenseGate.Status) {
        // Any status other than NOT_ENTITLED counts as entitled and leaves this screen.
        if (status == LicenseGate.Status.NOT_ENTITLED) {
            setBusy(false, "This subscription could not be activated. Contact support@company.example.")
            return
        }

        AppLogger.i(SCREEN, "Screen entitled — returning to pairing")
        startActivity(Intent(this, MainActivity::class.java))
        // The storefront is closed so that Back from pairing does not return here.
        finish()
    }

    // ────────────────────────────────────────────────────────────────────────
    // UI helpers
    // ────────────────────────────────────────────────────────────────────────

    /** Locks or frees the screen around a purchase/restore in flight. */
    private fun setBusy(busy: Boolean, message: String) {
        // INVISIBLE keeps the row's layout space while the cards can't be clicked or focused. Only
        // the term and restore buttons are disabled.
        binding.layoutPlans.visibility = if (busy) View.INVISIBLE else View.VISIBLE
        binding.btnTermMonthly.isEnabled = !busy
        binding.btnTermAnnual.isEnabled = !busy
        binding.btnRestore.isEnabled = !busy
        setStatus(message)
        // The plan cards were hidden, so D-pad focus is put back on the first tier when they
        // return.
        if (!busy) cards[IapConfig.PLANS.first().tier]?.root?.requestFocus()
    }

    private fun setStatus(message: String) {
        binding.tvStatus.text = message
    }

    override fun onDestroy() {
        super.onDestroy()
        workJob?.cancel()
    }

    companion object {
        const val SCREEN = "SubscriptionScreen"
    }
}
