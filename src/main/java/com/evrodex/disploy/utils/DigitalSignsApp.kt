package com.evrodex.disploy.utils

import com.google.gson.JsonElement
import com.evrodex.disploy.data.model.DigitalSignsDetails
import com.evrodex.disploy.data.model.DigitalSignsQuote
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

/**
 * Resolves a media's Quotes / Digital Signs app into the content rendered by
 * [DigitalSignsAppView]:
 *
 *  a. `GetAllAppDetails` returns a **preview-JSON url** in its `data` field.
 *  b. GET that url → the preview JSON whose app details carry the quotes.
 *
 * [configOf] then turns the resolved details into a [DigitalSignsAppView.Config].
 */
object DigitalSignsApp {

    private const val TAG = "DigitalSignsApp"

    /** Anonymous-author sentinels that should show as "Unknown" (case-insensitive). */
    private val ANONYMOUS = setOf("unknown", "anonymous", "null", "n/a", "-")
    private const val ANONYMOUS_LABEL = "Unknown"

    /**
     * Resolve the media-details app's preview JSON into its [DigitalSignsDetails].
     * Throws when either call fails or when the response lacks the preview url or
     * the app details.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): DigitalSignsDetails {
        // Step (a): GetAllAppDetails → data = preview-JSON URL.
        val resp = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        // A null or blank `data` fails here, so the second request never runs against an empty
        // url.
        val previewUrl = resp.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $previewUrl")

        // Step (b): GET the preview-JSON url.
        val preview = NetworkClient.apiService.getDigitalSignsPreview(previewUrl)
        // Like the check above, this throws IllegalStateException through error(); resolve never
        // returns null.
        return preview.apps ?: error("Preview JSON carried no app details")
    }

    /**
     * Build the view config from the resolved [DigitalSignsDetails]. `details`
     * null → the default config; no usable quotes → a config carrying only the
     * category.
     *
     * Mapping:
     *  - category  ← `category`, trimmed
     *  - quotes    ← `subtable`; quote text, author and background image
     *  - every     ← `durationInSec` (fallback 5 s, at least 1 s)
     */
    fun configOf(details: DigitalSignsDetails?): DigitalSignsAppView.Config {
        if (details == null) {
            return DigitalSignsAppView.Config()
        }
        // Gson can leave subtable null.
        val subtable = details.subtable
        // Rows with neither text nor image are dropped, so slides can be shorter than subtable.
        val slides = subtable.orEmpty()
            .mapNotNull { it.toSlide() }

        // The category is kept even when no quote survives; a missing category becomes "".
        val category = details.category?.trim().orEmpty()
        if (slides.isEmpty()) {
            AppLogger.w(TAG, "preview JSON carried no usable quotes — subtable=${subtable?.size ?: 0}")
            // Only the category is set here; `hasData` and the rest keep their Config defaults
            // instead of hasData = true.
            return DigitalSignsAppView.Config(category = category)
        }
        val config = DigitalSignsAppView.Config(
            hasData = true,
            category = category,
            slides = slides,
            durationMs = durationMs(details.durationInSec),
        )
        // Counts slides with an image; used only by the log line below.
        val withArt = slides.count { it.imageUrl.isNotEmpty() }
        AppLogger.i(TAG, "resolved → category='${config.category}' quotes=${slides.size} every=${config.durationMs}ms withImage=$withArt")
        return config
    }

    /**
     * One slide from a subtable quote row, or null when it has neither text nor
     * an image. The image comes from `backgroundImage` when set, otherwise from
     * the first URL found in `files`.
     */
    private fun DigitalSignsQuote.toSlide(): DigitalSignsAppView.Slide? {
        val quote = quote?.trim().orEmpty()
        val image = imageOf(this)
        // A slide with an image but no text is kept, and its quote is then "".
        if (quote.isEmpty() && image.isEmpty()) return null
        return DigitalSignsAppView.Slide(
            quote = quote,
            author = authorName.cleanAuthor(),
            imageUrl = image,
        )
    }

    private fun String?.cleanAuthor(): String {
        val t = this?.trim().orEmpty()
        if (t.isEmpty()) return ""
        // Locale.ENGLISH keeps lowercasing independent of the device locale. " N/A " becomes
        // "Unknown", but a blank author stays "" rather than "Unknown".
        return if (t.lowercase(Locale.ENGLISH) in ANONYMOUS) ANONYMOUS_LABEL else t
    }

    /**
     * A non-blank backgroundImage wins, even when `files` also holds a URL.
     */
    private fun imageOf(q: DigitalSignsQuote): String {
        // (1) Explicit field, if filled.
        q.backgroundImage?.trim().orEmpty().let { if (it.isNotEmpty()) return it.absolute() }
        // (2) Otherwise extract the first URL from the nested `files` JSON.
        //    Bounded recursion guards malformed payloads.
        return firstUrl(q.files, depth = 4).orEmpty().absolute()
    }

    /** Depth-limited walk that returns the first string usable as an image URL. */
    private fun firstUrl(element: JsonElement?, depth: Int): String? {
        // With depth = 4 from imageOf, the root and four nested levels are inspected; a value at
        // depth -1 is never reached.
        if (element == null || element.isJsonNull || depth < 0) return null
        if (element.isJsonPrimitive) {
            // Numbers and booleans come back as their text and then fail the prefix test.
            val s = element.asString.trim()
            // Only values starting with "http" (any case) or "//" count, so a relative path such
            // as "img/a.png" is skipped.
            return s.takeIf { it.lowercase(Locale.ENGLISH).let { l -> l.startsWith("http") || l.startsWith("//") } }
        }
        if (element.isJsonArray) {
            for (child in element.asJsonArray) {
                firstUrl(child, depth - 1)?.let { return it }
            }
            return null
        }
        if (element.isJsonObject) {
            // The walk is depth-first in entry order, and the first match anywhere wins.
            for (entry in element.asJsonObject.entrySet()) {
                firstUrl(entry.value, depth - 1)?.let { return it }
            }
            return null
        }
        return null
    }

    /**
     * Protocol-relative (`//host…`) is rewritten to https; anything else is
     * returned trimmed as-is.
     */
    private fun String.absolute(): String {
        val t = trim()
        if (t.isEmpty()) return ""
        val l = t.lowercase(Locale.ENGLISH)
        return when {
            l.startsWith("http://") || l.startsWith("https://") -> t
            t.startsWith("//") -> "https:$t"
            else -> t
        }
    }

    private fun durationMs(durationInSec: Double?): Long {
        // 2.5 s gives 2500 ms, and 0.3 s gives 300 ms, raised to 1000 below. Null, zero, negative
        // or NaN falls back to 5000 ms.
        val ms = durationInSec?.takeIf { !it.isNaN() && it > 0 }?.let { (it * 1000).toLong() } ?: 5_000L
        return ms.coerceAtLeast(1_000L)
    }
}
