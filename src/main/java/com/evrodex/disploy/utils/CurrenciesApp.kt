package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.CurrenciesDetails
import com.evrodex.disploy.data.network.NetworkClient

/**
 * Resolves the *Currencies Rate* "meta-app" into [CurrenciesAppView.Config]. The carousel
 * row carries only `mediaTypeId` / `mediaId`, and the real payload takes two steps to reach:
 *
 *   mediaId → GetAllAppDetails → preview-JSON url
 *           → fetch that JSON   → "apps" (the rate table)
 *
 * [CurrenciesApp] keeps no cache.
 */
object CurrenciesApp {

    private const val TAG = "CurrenciesApp"
    private const val UNKNOWN = "Unknown"

    /**
     * Fetch + resolve the [CurrenciesDetails] for a Currencies carousel entry. A failure
     * here throws; it never returns null.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): CurrenciesDetails {
        // This is the first hop; its data field holds the preview-JSON URL.
        val shell = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        // A blank URL is treated like a missing one, and checkNotNull throws
        // IllegalStateException.
        val previewUrl = checkNotNull(shell.data?.takeIf { it.isNotBlank() }) {
            "GetAllAppDetails returned no preview-JSON url"
        }
        AppLogger.i(TAG, "preview json → $previewUrl")
        // A null "apps" throws IllegalStateException. Network errors propagate unchanged.
        return checkNotNull(NetworkClient.apiService.getCurrenciesPreview(previewUrl).apps) {
            "Preview JSON carried no app details"
        }
    }

    /**
     * Map a [CurrenciesDetails] into the renderer's flat [CurrenciesAppView.Config], pre-chunked
     * into pages of 6 rows.
     *
     * API → UI notes:
     *  - The base currency is the *anchor*: its subtable row carries the currency NAME and
     *    FLAG, so we lift those up as `baseName` / `baseFlag`, and render only the remaining
     *    rows as columns.
     *  - Columns are not sorted: the feed's order is kept.
     */
    fun configOf(details: CurrenciesDetails?): CurrenciesAppView.Config {
        // Null details yield the default Config rather than throwing.
        if (details == null) return CurrenciesAppView.Config()

        val rows = details.subtable.orEmpty()
        val baseCode = details.baseCurrency?.trim().orEmpty()
        // This is a case-insensitive match against the untrimmed row code.
        val baseRow = rows.firstOrNull { it.currencyCode.equals(baseCode, ignoreCase = true) }
        val columns = rows
            .filter { !it.currencyCode.equals(baseCode, ignoreCase = true) }
            .map {
                // Each field is trimmed, and null becomes "".
                CurrenciesAppView.Row(
                    code = it.currencyCode?.trim().orEmpty(),
                    name = it.currencyName?.trim().orEmpty(),
                    flagUrl = it.flagIcon?.trim().orEmpty(),
                    amount = it.amount?.trim().orEmpty(),
                )
            }

        // For example, 14 columns give pages of 6, 6 and 2, and no columns give an empty page
        // list.
        val config = CurrenciesAppView.Config(
            hasData = true,
            title = details.pageTitle?.trim().orEmpty(),
            unit = details.unit?.trim().orEmpty(),
            baseCode = baseCode,
            baseName = baseRow?.currencyName?.trim().orEmpty().ifEmpty { UNKNOWN },
            baseFlagUrl = baseRow?.flagIcon?.trim().orEmpty(),
            // Six rows per page.
            pages = columns.chunked(6),
        )

        AppLogger.i(
            TAG,
            "resolved → title='${config.title}' base=${config.baseCode} unit=${config.unit} " +
                "rows=${columns.size} pages=${config.pages.size} continuous=${details.isContinuous}",
        )
        return config
    }
}
