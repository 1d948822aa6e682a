package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.StockExchangeDetails
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

/**
 * Player-side resolver for an assigned Stock Exchange app.
 *
 * The quote rows arrive from the preview JSON, so the two calls are chained:
 *
 *   1. GetAllAppDetails → `data` holds the preview-JSON url
 *   2. <previewJsonUrl> → the app details carried by the preview JSON
 *   3. map `stock_data` → [StockExchangeAppView.Config] for the view.
 *
 * Pure resolution with no UI side effects; failures are logged to [AppLogger].
 */
object StockExchangeApp {

    private const val TAG = "StockExchangeApp"

    /** Leading real number (sign, decimals and exponent allowed). */
    private val NUMBER_PREFIX = Regex("""^[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?""")

    /**
     * Resolve app details + the live snapshot for one exchange.
     *
     * @param mediaTypeId Disploy media type.
     * @param mediaId the assigned media's id.
     * @param userId the authenticated player's id.
     * @throws IllegalStateException when the backend returns no preview url
     *   or the preview JSON carries no app details.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): StockExchangeDetails {
        val details = NetworkClient.apiService
            .getAllAppDetails(mediaTypeId, mediaId, userId)
        // A blank url counts as missing. error() throws IllegalStateException before the second
        // request is made.
        val previewUrl = details.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $previewUrl")
        // The second request goes to the url returned by the first, so the two calls cannot
        // overlap. A null apps block also throws.
        return NetworkClient.apiService.getStockExchangePreview(previewUrl)
            .apps ?: error("Preview JSON carried no app details")
    }

    /**
     * Map the resolved [details] onto everything the view needs to paint.
     *
     * @param details from [resolve]; `null` yields the unconfigured placeholder.
     */
    fun configOf(details: StockExchangeDetails?): StockExchangeAppView.Config {
        if (details == null) return StockExchangeAppView.Config()

        // Keep a quote only when every field the rendered row needs is a
        // non-blank string; incomplete quotes drop their row.
        val rows = details.subtable.orEmpty().mapNotNull { it.stockData }
            .filter {
                // Blank covers null, empty and whitespace-only. Exchange, currency and datetime
                // are never rendered here, but they still decide whether the row is kept.
                !it.symbol.isNullOrBlank() && !it.name.isNullOrBlank() &&
                    !it.exchange.isNullOrBlank() && !it.currency.isNullOrBlank() &&
                    !it.datetime.isNullOrBlank()
            }
            .map { q ->
                val change = parseFloat(q.percentChange)
                // Locale.ENGLISH keeps uppercasing stable on any device locale, so " aapl "
                // becomes "AAPL". A change of "-1.234" gives "-1.23%" with negative set. An
                // unparsable change gives "NaN%" and is not negative, since NaN < 0 is false.
                StockExchangeAppView.Row(
                    symbol = q.symbol.orEmpty().trim().uppercase(Locale.ENGLISH),
                    name = q.name.orEmpty().trim(),
                    close = fixed(parseFloat(q.close)),
                    percent = fixed(change) + "%",
                    negative = change < 0
                )
            }
        // Having no complete rows returns the same placeholder as null details. The warning is
        // what tells the two cases apart.
        if (rows.isEmpty()) {
            AppLogger.w(TAG, "preview JSON carried no complete stock rows")
            return StockExchangeAppView.Config()
        }

        // The app title is shown only when the portal asked for it.
        val title = if (details.displayTitle) details.title?.trim().orEmpty()
            else ""

        val perPage = perPageFor(details.screenOrientation)

        // These arguments are positional, so their order must follow the Config constructor.
        val config = StockExchangeAppView.Config(true, title, perPage, rows)
        AppLogger.i(
            TAG,
            "resolved → title='${config.title}' displayTitle=${details.displayTitle} symbols='${details.stocksSymbol}' " +
                "rows=${rows.size} orientation=${details.screenOrientation}"
        )
        return config
    }

    /**
     * Rows per page for the given [screenOrientation]: orientations 2 and 4
     * get 4 rows, any other value 6, and a missing value leaves it unset.
     *
     * @param screenOrientation the backend `ScreenOrientation` value, or null.
     * @return the rows per page to render with, or null when unknown.
     */
    private fun perPageFor(screenOrientation: Int?): Int? = when (screenOrientation) {
        // Null leaves the rows per page to the view's own default.
        null -> null
        2, 4 -> 4
        else -> 6
    }

    // ── Number parsing (kept identical to Stocks so behaviour matches) ──────

    /** Leading real number of [raw], or NaN when no digit leads it. */
    private fun parseFloat(raw: String?): Double {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return Double.NaN
        // The regex is anchored, so "12abc" parses as 12 while "abc12" gives NaN.
        val prefix = NUMBER_PREFIX.find(s)?.value ?: return Double.NaN
        return prefix.toDoubleOrNull() ?: Double.NaN
    }

    /** [value] to two decimal places, or "NaN" when it was not a number. */
    private fun fixed(value: Double): String =
        if (value.isNaN() || value.isInfinite()) "NaN" else "%.2f".format(Locale.US, value)
}
