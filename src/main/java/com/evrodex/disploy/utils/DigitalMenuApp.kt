package com.evrodex.disploy.utils

import android.graphics.Color
import com.evrodex.disploy.data.model.DigitalMenuCustomize
import com.evrodex.disploy.data.model.DigitalMenuDetails
import com.evrodex.disploy.data.model.DigitalMenuEntry
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Bridge from the backend's preview-JSON to a renderable [DigitalMenuAppView.Config].
 *
 *   1. `GetAllAppDetails(mediaTypeId, mediaId, userId)` → `data` carries the preview-JSON URL.
 *   2. Fetch that URL and take its app details.
 *   3. [configOf] turns the app's details into a flat menu-board [DigitalMenuAppView.Config] — each
 *      category's items sorted, then split into [PAGE_SIZE] (8) chunks tagged with their category.
 *
 * All errors propagate to the caller.
 */
object DigitalMenuApp {

    private const val TAG = "DigitalMenuApp"

    /** Items per page. */
    private const val PAGE_SIZE = 8

    /** Per-page interval when `timespent` is missing/invalid. */
    private const val DEFAULT_PAGE_MS = 3000L

    // Theme ids that get dark (black) per-cell borders.
    private val DARK_BORDER_THEMES = setOf(1, 3, 5)

    // Fallback background and price colours.
    private val DEFAULT_BACKGROUND = Color.parseColor("#4A90E2")
    private val GRAY_600           = Color.parseColor("#4B5563")

    private const val CURRENCY_USD = "USD"
    private const val CURRENCY_GBP = "GBP"
    private const val CURRENCY_EUR = "EUR"

    /**
     * Fetches and resolves the menu for one `(mediaTypeId, mediaId, userId)`: the API fetch plus the
     * preview-JSON fetch.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): DigitalMenuDetails {
        val envelope = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        // A blank URL counts as absent, and error() throws IllegalStateException to the caller.
        val previewJsonUrl = envelope.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $previewJsonUrl")

        val preview = NetworkClient.apiService.getDigitalMenuPreview(previewJsonUrl)
        // Missing app details also throw rather than returning an empty menu.
        return preview.apps
            ?: error("Preview JSON carried no app details")
    }

    /**
     * Maps the decoded preview app details into a flat render [DigitalMenuAppView.Config]. Categories are
     * sorted by `categorySort`; only a category whose `isShow` is true carries its `categoryName`, others
     * get "". Each category's items are sorted by `itemSort` and split into [PAGE_SIZE] chunks, each tagged
     * with that category name. Pure/deterministic; null-safe.
     */
    fun configOf(details: DigitalMenuDetails?): DigitalMenuAppView.Config {
        // Prefer the first subtable with categories, falling back to the first one.
        val sub = details?.subtable?.firstOrNull { !it.category.isNullOrEmpty() }
            ?: details?.subtable?.firstOrNull()

        // With no customize_master, showPrices reads as false, so no prices show and pages use the
        // default interval.
        val customize = sub?.customizeMaster
        // A blank theme URL becomes null, so only a real URL reaches the view.
        val themeUrl = customize?.themeUrl?.trim()?.takeIf { it.isNotEmpty() }

        // `customize_master.theme` wins; the details' `theme` is the fallback, then 0.
        val themeId = customize?.theme ?: details?.theme?.trim()?.toIntOrNull() ?: 0

        val categories = sub?.category ?: emptyList()
        // sortedBy is stable, so categories with equal or missing categorySort keep their source
        // order; a missing value sorts as 0, ahead of positive values.
        val sortedCategories = categories.sortedBy { it.categorySort ?: 0 }

        val pages = sortedCategories.flatMap { category ->
            val label = if (category.isShow) category.categoryName.orEmpty() else ""
            val items = category.items ?: emptyList()
            // Items follow the same rule: a missing itemSort counts as 0 and ties keep their
            // source order.
            val sortedItems = items.sortedBy { it.itemSort ?: 0 }
            // 19 items give pages of 8, 8 and 3; a category with no items adds no page, and a page
            // never mixes two categories.
            sortedItems.chunked(PAGE_SIZE).map { chunk ->
                DigitalMenuAppView.Page(label, chunk.map { cellOf(it, customize) })
            }
        }

        val background = parseColor(customize?.color)
            ?: DEFAULT_BACKGROUND
        // A null details still yields a full Config built from defaults, with isResolved false.
        return DigitalMenuAppView.Config(
            isResolved = details != null,
            menuName = details?.menuName?.trim().orEmpty(),
            subTitle = details?.subTitle?.trim().orEmpty(),
            backgroundColor = background,
            themeUrl = themeUrl,
            borderIsBlack = DARK_BORDER_THEMES.contains(themeId),
            subTitleColor = parseColor(details?.textColor) ?: Color.BLACK,
            priceColor = parseColor(details?.priceColor) ?: GRAY_600,
            pages = pages,
            pageMs = pageMs(customize?.timeSpent),
            hasMultipleCategories = sortedCategories.size > 1
        )
    }

    /**
     * One menu cell: item name as `categoryName`, description as `subTitle`, formatted price (only when
     * `showPrices` is true), and the calorie string with a " cal" suffix. A blank image yields a null URL.
     */
    private fun cellOf(item: DigitalMenuEntry, customize: DigitalMenuCustomize?): DigitalMenuAppView.Cell =
        DigitalMenuAppView.Cell(
            categoryName = item.itemName.orEmpty(),
            subTitle     = item.description ?: "",
            price        = if (customize?.showPrices == true) priceText(item.price, customize) else null,
            calorie      = item.calories?.takeIf { it.isNotEmpty() }?.let { "$it cal" }.orEmpty(),
            imageUrl     = item.image?.trim()?.takeIf { it.isNotEmpty() },
            isPopular    = item.isFeatured,
            isSoldOut    = item.isSoldOut
        )

    /**
     * When `showCurrencySign` is set, USD and GBP get a leading sign and EUR a trailing one.
     *
     * Integral prices get a literal `".00"` appended; other prices are shown to two decimals.
     * A null/0/NaN price renders as `"0.00"`.
     */
    private fun priceText(price: Double?, customize: DigitalMenuCustomize): String {
        val currencyName = customize.currencyName?.trim().orEmpty()
        // The sign is added only when showCurrencySign is true; any currency other than USD, GBP
        // or EUR prints no sign at all.
        val sign = if (customize.showCurrencySign) when (currencyName) {
            CURRENCY_USD -> "$"
            CURRENCY_GBP -> "£"
            else         -> ""
        } else ""
        // EUR is the one currency whose sign goes after the amount, so it is kept apart from the
        // leading sign.
        val euroSign = if (customize.showCurrencySign && currencyName == CURRENCY_EUR) "€" else ""
        val valueText = if (price == null || price == 0.0 || price.isNaN()) "0.00"
                        else if (price == floor(price)) "${jsNumber(price)}.00"
                        else String.format(Locale.US, "%.2f", price)
        return "$sign$valueText$euroSign"
    }

    /** JS `Number.toString()` — integral values print without a trailing `.0` (e.g. 99.0 → "99"). */
    private fun jsNumber(value: Double): String =
        if (value == floor(value) && abs(value) < 1e15) value.toLong().toString()
        else value.toString()

    /** `timespent` is a `String` of seconds; missing/unparseable/zero/negative falls back to [DEFAULT_PAGE_MS]. */
    private fun pageMs(raw: String?): Long =
        raw?.trim()?.toDoubleOrNull()
            ?.takeIf { !(it <= 0.0) }
            ?.let { (it * 1000.0).toLong() }
            ?: DEFAULT_PAGE_MS

    /**
     * Lenient `Color.parseColor` that accepts `RRGGBB`/`RGB`/`AARRGGBB` with an optional leading `#`;
     * three-digit values are expanded. Returns null when blank or unparseable.
     */
    private fun parseColor(raw: String?): Int? {
        val cleaned = raw?.trim().orEmpty().removePrefix("#")
        if (cleaned.isEmpty()) return null
        // Color.parseColor takes only six or eight hex digits, so a short form is doubled digit by
        // digit first: "f0a" becomes "ff00aa".
        val hex = if (cleaned.length == 3) cleaned.map { "$it$it" }.joinToString("") else cleaned
        return try {
            Color.parseColor("#$hex")
        } catch (e: IllegalArgumentException) {
            // A bad colour is logged and gives null, so each caller falls back to its own default.
            AppLogger.w(TAG, "Unparseable colour '$raw'")
            null
        }
    }
}
