package com.evrodex.disploy.utils

import android.graphics.Color
import com.evrodex.disploy.data.model.CurrencyDetails
import com.evrodex.disploy.data.network.NetworkClient

/**
 * Unified app: "Exchange Rates".
 *
 * The app details don't carry the rates themselves, only a URL to a
 * preview JSON, so resolution is two calls deep:
 *   `getAllAppDetails` → `data` (a URL to the preview JSON)
 *   `getCurrencyPreview` → `apps` (CurrencyDetails)
 */
object CurrencyApp {

    private const val TAG = "CurrencyApp"

    /** Theme value that renders the dark variant; anything else renders light. */
    private const val THEME_DARK = "Dark"

    /**
     * Fetches the resolved details for one campaign.
     *
     * Throws whatever the underlying calls throw, and an
     * [IllegalStateException] when either step comes back empty.
     */
    suspend fun resolve(
        mediaTypeId: Int, mediaId: Int, userId: Int
    ): CurrencyDetails {
        val api = NetworkClient.apiService

        val outer = api.getAllAppDetails(mediaTypeId, mediaId, userId)
        val previewUrl = outer.data
        // Blank counts as missing. The check throws IllegalStateException and also smart-casts
        // previewUrl to non-null for the second call.
        check(!previewUrl.isNullOrBlank()) { "GetAllAppDetails returned no preview-JSON url" }
        AppLogger.i(TAG, "preview json → $previewUrl")

        // A preview with null `apps` becomes an IllegalStateException via error(), so callers get
        // details or an exception, never null.
        return NetworkClient.apiService.getCurrencyPreview(previewUrl).apps
            ?: error("Preview JSON carried no app details")
    }

    /**
     * Maps the API's trimmed strings straight onto [CurrencyAppView.Config].
     *
     * `null` details (resolve failed) map to a default, non-visible config.
     */
    fun configOf(details: CurrencyDetails?): CurrencyAppView.Config {
        if (details == null) return CurrencyAppView.Config()

        // A null subtable gives no rows and therefore no pages. Every row field falls back to an
        // empty string rather than null.
        val rows = details.subtable.orEmpty().map {
            CurrencyAppView.Row(
                code = it.currencyCode?.trim().orEmpty(),
                flagUrl = it.flag?.trim().orEmpty(),
                buy = it.byPrice?.trim().orEmpty(),
                sell = it.sellPrice?.trim().orEmpty(),
            )
        }

        val rawTextColor = details.textColor
        val textColor = parseColor(rawTextColor)
        // Only a non-blank value that fails to parse is logged. A blank or missing text colour
        // falls back to black silently.
        if (textColor == null && rawTextColor?.isNotBlank() == true) {
            AppLogger.w(TAG, "unparseable textColor '$rawTextColor' — inheriting the player's text-black")
        }
        // The logo is only shown when `isLogo` is set, whatever `logoUrl` holds.
        val logoUrl = if (details.isLogo) details.logoUrl?.trim().orEmpty() else ""

        // Pages hold nine rows each, so 20 rows become pages of 9, 9 and 2. Theme matching is
        // case-sensitive, so "dark" renders light.
        val config = CurrencyAppView.Config(
            hasData = true,
            title = details.title?.trim().orEmpty(),
            textColor = textColor ?: Color.BLACK,
            dark = details.theme?.trim() == THEME_DARK,
            backgroundUrl = details.bgImageUrl?.trim().orEmpty(),
            logoUrl = logoUrl,
            baseCode = details.currencyCode?.trim().orEmpty(),
            baseFlagUrl = details.flag?.trim().orEmpty(),
            pages = rows.chunked(9),
        )
        AppLogger.i(
            TAG,
            "resolved → title='${config.title}' base=${config.baseCode} (${details.currency}) " +
                "theme=${details.theme} textColor=$rawTextColor rows=${rows.size} pages=${config.pages.size} " +
                "logo=${logoUrl.isNotEmpty()} background=${config.backgroundUrl.isNotEmpty()}",
        )
        return config
    }

    /**
     * Parses a hex colour with or without a leading `#`; returns `null`
     * for blank or unparseable input.
     */
    private fun parseColor(raw: String?): Int? {
        // The `#` is stripped here and re-added below, so `#1A2B3C` and `1A2B3C` parse the same.
        val hex = raw?.trim()?.removePrefix("#").orEmpty()
        if (hex.isEmpty()) return null
        // Expand `FFF` shorthand to `FFFFFF`.
        val normalised = if (hex.length == 3) hex.map { "$it$it" }.joinToString("") else hex
        // Color.parseColor accepts six or eight hex digits here. Other lengths or non-hex
        // characters throw and map to null.
        return try {
            Color.parseColor("#$normalised")
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
