package com.evrodex.disploy.utils

import android.graphics.Color
import com.evrodex.disploy.data.model.FollowUsDetails
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

/**
 * Resolves the **Follow Us** template and maps its preview JSON onto the
 * platform-card data model rendered by `FollowUsAppView`.
 *
 * Each platform carries a glyph + hex color in the config ([PLATFORMS]). The
 * account handle is parsed out of each stored value (`.../<handle>` or
 * `@<handle>`); the visible line re-attaches the platform's display prefix
 * (`facebook.com/`, `@`, …). The footer joins the site, email and phone fields
 * as `"A - B - C"`, skipping empty parts.
 */
object FollowUsApp {

    private const val TAG = "FollowUsApp"

    /** Fallback per-card dwell when `Duration` is absent or unparsable. */
    private const val DEFAULT_DURATION_SEC = 5.0

    /** Clamp so a bad stored duration can neither stall nor spin the carousel. */
    private const val MIN_DURATION_SEC = 1.5
    /**
     * The upper bound is 600 s, which is 600000 ms, well within Long.
     */
    private const val MAX_DURATION_SEC = 600.0

    /**
     * The recognised platforms, in card order.
     * [Platform.prefix] is the display form of the handle; [Platform.link] rebuilds
     * the URL from the parsed handle. [Platform.pick] reads the platform's stored
     * value from the parsed preview JSON.
     */
    private val PLATFORMS = listOf(
        Platform("facebook",  "#4460a0", "facebook.com/", { "https://www.facebook.com/$it" },     { it.facebookURL }),
        Platform("twitter",   "#00aaec", "@",             { "https://twitter.com/$it" },          { it.twitterURL }),
        Platform("youtube",   "#ce1312", "youtube.com/",  { "https://www.youtube.com/$it" },      { it.youtubeURL }),
        Platform("vimeo",     "#00b2ea", "vimeo.com/",    { "https://vimeo.com/$it" },            { it.vimeoURL }),
        Platform("instagram", "#0000FF", "instagram.com/",
                                                          { "https://www.instagram.com/$it" },    { it.instagramURL }),
        Platform("pinterest", "#cc2127", "pinterest.com/",{ "https://www.pinterest.com/$it" },   { it.pinterestURL }),
        Platform("flickr",    "#fb1b80", "",              { "https://www.flickr.com/photos/$it" },{ it.flickrURL }),
        Platform("skype",     "#00aef3", "",              { "skype:$it?chat" },                   { it.skypeURL }),
        Platform("snapchat",  "#e2cb0a", "",              { "https://www.snapchat.com/add/$it" }, { it.snapchatURL }),
        Platform("github",    "#3e75c3", "github.com/",   { "https://github.com/$it" },           { it.githubURL }),
        Platform("medium",    "#58595b", "@",             { "https://medium.com/@$it" },          { it.mediumURL }),
        Platform("dribbble",  "#ec4989", "dribbble.com/", { "https://dribbble.com/$it" },         { it.dribbbleURL }),
        Platform("linkedin",  "#006cac", "",              { "https://www.linkedin.com/in/$it" },
                                                          { it.linkedinPersonalProfile }),
        Platform("linkedin",  "#006cac", "",              { "https://www.linkedin.com/company/$it" },
                                                          { it.linkedinCompanyProfile }),
    )

    /**
     * The glyph is not unique: the personal and company LinkedIn entries share it and differ only
     * in link and pick.
     */
    private class Platform(
        val glyph: String,
        val color: String,
        val prefix: String,
        val link: (handle: String) -> String,
        val pick: (FollowUsDetails) -> String?,
    )

    /**
     * Resolve Follow Us for a template host — fetch the app details, download the
     * preview JSON they point to and return its `apps` object. Throws when the
     * app details carry no preview-JSON url or the preview JSON has no app details.
     */
    suspend fun resolve(
        mediaTypeId: Int,
        mediaId: Int,
        userId: Int,
    ): FollowUsDetails {
        val api = NetworkClient.apiService
        // (1) App details carry the preview-JSON url; (2) download that JSON.
        val appDetails = api.getAllAppDetails(mediaTypeId, mediaId, userId)
        // A blank url is treated the same as a null one, so no request is made to an empty
        // address.
        val url = appDetails.data?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException(
                "GetAllAppDetails returned no preview-JSON url"
            )
        AppLogger.i(TAG, "preview json → $url")
        return api.getFollowUsPreview(url).apps
            ?: throw IllegalStateException("Preview JSON carried no app details")
    }

    /**
     * Map a resolved [FollowUsDetails] (from [resolve]) onto the platform cards the
     * renderer draws. Every platform whose account is empty is omitted. Returns a
     * default config if [details] is null or no platform carries an account.
     */
    fun configOf(details: FollowUsDetails?): FollowUsAppView.Config {
        if (details == null) return FollowUsAppView.Config()
        // Account handle is parsed out of the stored value; the visible line shows
        // "<prefix><handle>".
        val items = PLATFORMS.mapNotNull { p ->
            val handle = account(p.pick(details))
            // An empty handle drops the platform, so card order follows PLATFORMS with the gaps
            // closed.
            if (handle.isEmpty()) null
            else FollowUsAppView.Item(
                glyph = p.glyph,
                color = color(p.color),
                account = handle,
                handle = p.prefix + handle,
                url = p.link(handle),
            )
        }
        // With no usable account, the default Config is returned even when a title or footer
        // exists.
        if (items.isEmpty()) {
            AppLogger.w(TAG, "preview JSON carried no social accounts")
            return FollowUsAppView.Config()
        }
        // A missing title becomes "" rather than null.
        val title = details.title?.trim().orEmpty()

        val cfg = FollowUsAppView.Config(
            hasData = true,
            title = title,
            footer = footer(details),
            holdMs = holdMs(details.durationInSec),
            items = items,
        )
        // The title and footer are truncated so that a long stored value cannot flood the log
        // line.
        AppLogger.i(TAG, "resolved → title='${cfg.title.take(60)}' items=${items.size} hold=${cfg.holdMs}ms footer='${cfg.footer.take(80)}'")
        return cfg
    }

    /** Footer = site, email, phone — trimmed, empty parts dropped, joined by " - ". */
    private fun footer(details: FollowUsDetails): String = listOf(
        details.websiteURL?.trim().orEmpty(),
        details.emailURL?.trim().orEmpty(),
        details.telephone?.trim().orEmpty(),
    ).filter { it.isNotEmpty() }.joinToString(" - ")

    /**
     * Extracts the bare account handle from a raw social value that may be a URL
     * (`https://www.example.com/handle`), a web path (`example.com/handle`), or a
     * handle (`@handle` → `handle`). The trimmed segment after the LAST `/` or `@`
     * is returned, so a value ending in a separator yields `""`; with no separator
     * the whole trimmed string is returned. Null or blank input yields `""`.
     */
    private fun account(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        val last = s.lastIndexOfAny(charArrayOf('/', '@'))
        return if (last >= 0) s.substring(last + 1).trim() else s
    }

    /** Seconds → ms, read from `Duration` and clamped to [MIN_DURATION_SEC]..[MAX_DURATION_SEC];
     *  [DEFAULT_DURATION_SEC] when absent or unparsable. */
    private fun holdMs(raw: String?): Long {
        // A blank or non-numeric Duration falls back to 5 s. A parsed value is still clamped, so
        // "2.5" gives 2500 ms, "0" gives 1500 ms and "9999" gives 600000 ms.
        val sec = raw?.trim()?.toDoubleOrNull() ?: DEFAULT_DURATION_SEC
        val clamped = sec.coerceIn(MIN_DURATION_SEC, MAX_DURATION_SEC)
        return (clamped * 1000).toLong()
    }

    /**
     * A malformed hex from PLATFORMS falls back to dark gray instead of failing the whole config.
     */
    private fun color(hex: String): Int =
        try { Color.parseColor(hex.trim().lowercase(Locale.ENGLISH)) } catch (e: IllegalArgumentException) { Color.DKGRAY }
}
