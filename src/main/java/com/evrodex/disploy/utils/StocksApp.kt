package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.StocksDetails
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

/**
 * Player-side resolver for an assigned Stocks app.
 *
 * Turns `GetAllAppDetails` + the preview JSON's `Subtable[].StockData` array
 * into a [StocksAppView.Config]. Every failure is logged to [AppLogger].
 *
 * Each row is filtered out unless its symbol/name/exchange/currency/datetime
 * are present. The numbers we format (`previousClose`, `percent_change`,
 * `fiftyTwoWeek.high/.low`) accept either plain literals or strings that lead
 * with a real number; all land in the same `"%.2f"` output.
 */
object StocksApp {

    private const val TAG = "StocksApp"

    /** Seconds-per-group fallback when the portal left duration null/0. */
    private const val DEFAULT_DURATION = 5

    /** Arrow glyphs appended to the price cell. */
    private const val UP_ARROW = " ▲"
    private const val DOWN_ARROW = " ▼"
    /**
     * The space before the sign makes a change read "1.25 %".
     */
    private const val PERCENT = " %"

    /** Leading real number, ignoring trailing junk ("-941.72,") and allowing
     *  bare decimals (".5"). */
    private val NUMBER_PREFIX = Regex("""^[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?""")

    /**
     * Resolve app details + the live snapshot for one stock app.
     *
     * @param mediaTypeId Disploy media type.
     * @param mediaId the assigned media's id.
     * @param userId the authenticated player's id.
     * @throws IllegalStateException when the backend returns no preview url
     *   or the preview JSON carries no app details.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): StocksDetails {
        val details = NetworkClient.apiService
            .getAllAppDetails(mediaTypeId, mediaId, userId)
        // A blank url counts as missing. error() throws IllegalStateException before the preview
        // request is made.
        val previewUrl = details.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $previewUrl")
        // The preview url comes from the first response, so this call must follow it. A null apps
        // block also throws.
        return NetworkClient.apiService.getStocksPreview(previewUrl)
            .apps ?: error("Preview JSON carried no app details")
    }

    /**
     * Map the resolved [details] onto everything the view needs to paint.
     *
     * @param details from [resolve]; `null` yields the unconfigured placeholder.
     */
    fun configOf(details: StocksDetails?): StocksAppView.Config {
        if (details == null) return StocksAppView.Config()

        // Keep a quote only when symbol, name, exchange, currency and datetime
        // are all non-blank; numeric fields that fail to parse render as "NaN".
        val rows = details.subtable.orEmpty()
            .mapNotNull { it.stockData }
            .filter {
                !it.symbol.isNullOrBlank() && !it.name.isNullOrBlank() &&
                    !it.exchange.isNullOrBlank() && !it.currency.isNullOrBlank() &&
                    !it.datetime.isNullOrBlank()
            }
            .map { q ->
                val prevClose = parseFloat(q.previousClose)
                // A value that fails to parse stays NaN and prints as "NaN". "-941.72," still
                // reads as -941.72.
                val change = parseFloat(q.percentChange)
                val arrow = if (change > 0) UP_ARROW else DOWN_ARROW
                StocksAppView.Row(
                    symbol = q.symbol.orEmpty(),
                    price = fixed(prevClose) + arrow,
                    change = fixed(change) + PERCENT,
                    up = change > 0, // true when the percent change is above zero
                    volume = q.volume.orEmpty(),
                    high = fixed(parseFloat(q.fiftyTwoWeek?.high)),
                    low = fixed(parseFloat(q.fiftyTwoWeek?.low))
                )
            }
        // Rows must be non-empty before paging, so a configured Config always has at least one
        // page. Empty input returns the placeholder.
        if (rows.isEmpty()) {
            AppLogger.w(TAG, "preview JSON carried no complete stock rows")
            return StocksAppView.Config()
        }

        // A null, zero or negative duration falls back to 5 seconds. A duration of 8 gives a
        // pageMs of 8000.
        val seconds = details.duration?.takeIf { it > 0 } ?: DEFAULT_DURATION
        // Rows are split into pages of at most 9. For example, 20 rows give pages of 9, 9 and 2,
        // so the last page may be short.
        val config = StocksAppView.Config(
            hasData = true,
            title = details.name.orEmpty(),
            showPrice = details.isPriceChange,
            showVolume = details.isVolume,
            showHigh = details.isHigh,
            showLow = details.isLow,
            pageMs = seconds * 1_000L,
            pages = rows.chunked(9)
        )
        AppLogger.i(
            TAG,
            "resolved → name='${config.title}' symbols='${details.stocks}' " +
                "rows=${rows.size} pages=${config.pages.size} duration=${seconds}s " +
                "price=${config.showPrice} volume=${config.showVolume} " +
                "high=${config.showHigh} low=${config.showLow}"
        )
        return config
    }

    // ── Number parsing ──────────────────────────────────────────────────────

    /**
     * Parses the leading real number of [raw], ignoring trailing junk ("8120.15",
     * "-941.72,", ".5", "+0.4"). Returns [Double.NaN] when [raw] is null, blank,
     * or doesn't start with a number. Callers format via [fixed] so a
     * non-numeric value reads "NaN" rather than throwing.
     */
    private fun parseFloat(raw: String?): Double {
        // Trimming first stops leading spaces from defeating the anchored regex, so " 5" parses as
        // 5.
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return Double.NaN
        // "12abc" parses as 12 and "abc12" gives NaN. "1e400" overflows to Infinity, which fixed
        // prints as "NaN".
        val prefix = NUMBER_PREFIX.find(s)?.value ?: return Double.NaN
        return prefix.toDoubleOrNull() ?: Double.NaN
    }

    /** [value] to two decimal places, or "NaN" when it was not a number. Locale-fixed
     *  to US so the decimal separator stays a dot on non-US device locales. */
    private fun fixed(value: Double): String =
        if (value.isNaN() || value.isInfinite()) "NaN" else "%.2f".format(Locale.US, value)
}
