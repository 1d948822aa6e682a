package com.evrodex.disploy.utils

import com.google.gson.Gson
import com.evrodex.disploy.data.model.TaggboxDetails
import com.evrodex.disploy.data.model.TaggboxPost
import com.evrodex.disploy.data.model.TaggboxWallResponse
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Resolves the Taggbox wall an instance points at and turns it into the
 * configuration the native renderer draws from.
 */
object TaggboxApp {

    private const val TAG = "TaggboxApp"

    // Post types that carry a drawable file.
    private val MEDIA_TYPES = setOf(2, 3, 4, 5)

    /** Post type of a video; it is drawn from its poster frame. */
    private const val TYPE_VIDEO = 5

    // Minimum post width used when the wall sets none.
    private const val MIN_POST_WIDTH = 300f

    // The only theme the native renderer draws.
    const val THEME_WATERFALL = 62

    // Wall endpoints; the wall id is appended.
    private const val WIDGET_WALL = "https://api.socialwalls.com/socialwalls-api/v1/walls/"
    private const val DISPLAY_WALL = "https://api.socialwalls.com/socialwalls-api/v1/display/walls/optimized/"

    // Marks a post that stored no file of its own.
    private const val PLACEHOLDER_IMAGE = "app/assets/common/default.png"

    // How much of a raw error body a refusal message quotes.
    private const val RAW_ERROR_CHARS = 300

    // Fallbacks when the wall leaves a value unset.
    private const val DEFAULT_GUTTER = 10f
    private const val DEFAULT_RADIUS = 6f
    private const val DEFAULT_FONT_SIZE = 14f
    private val DEFAULT_TEXT = android.graphics.Color.parseColor("#21201F")

    // Used when the wall ships no usable background or card colour.
    private val DEFAULT_BACKGROUND = android.graphics.Color.WHITE
    private val DEFAULT_CARD = android.graphics.Color.WHITE

    /**
     * Thrown for any wall response that is not accepted. wallOf treats it as the signal to try the
     * widget route.
     */
    class WallRefused(message: String) : Exception(message)

    /**
     * Looks up the app details for the media and reads the preview JSON they
     * point to.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): TaggboxDetails {
        val api = NetworkClient.apiService

        /**
         * A blank URL is treated the same as a missing one.
         */
        val tapp = api.getAllAppDetails(mediaTypeId, mediaId, userId)
            .data
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")

        AppLogger.i(TAG, "preview json → $tapp")
        val preview = api.getTaggboxPreview(tapp)
        return preview.apps
            ?: throw IllegalStateException("Preview JSON carried no app details")
    }

    /**
     * Fetches the wall. Display links try the display route first and fall back
     * to the widget route when that one refuses.
     */
    suspend fun wallOf(details: TaggboxDetails?): TaggboxWallResponse {
        val wall = details?.url?.trim().orEmpty()
        if (wall.isEmpty()) throw IllegalStateException("Instance carries no wall url")

        val id = wallIdOf(wall)
            ?: throw IllegalStateException("No wall id in '$wall'")
        val intent = refererOf(wall)

        if (isDisplayHost(wall)) {
            // Only WallRefused falls back to the widget route. Network and parsing exceptions from
            // the display route propagate to the caller.
            try {
                return fetchWall("$DISPLAY_WALL$id", intent, id, "display")
            } catch (e: WallRefused) {
                AppLogger.w(TAG, "${e.message} — reading the widget route instead")
            }
        }
        return fetchWall("$WIDGET_WALL$id", intent, id, "widget")
    }

    private suspend fun fetchWall(
        endpoint: String,
        intent: String,
        id: String,
        route: String,
    ): TaggboxWallResponse {
        AppLogger.i(TAG, "wall $id — $route route → $endpoint")
        val response = NetworkClient.bulkApiService.getSocialWall(endpoint, intent)
        val wall = response.body()

        // A successful response can still refuse through its responseCode or
        // errorCode.
        if (response.isSuccessful && wall != null) {
            // A responseCode takes precedence over errorCode. A null code counts as accepted, and
            // only a non-200 value refuses a body that otherwise parsed.
            val code = wall.responseCode ?: wall.errorCode
            if (code != null && code != 200) {
                throw WallRefused(refusal(id, route, "code $code", wall, ""))
            }
            return wall
        }

        // Reading the error body can throw. That is swallowed so the refusal below is still raised
        // with whatever text is available.
        val raw = try { response.errorBody()?.string().orEmpty() } catch (e: Exception) { "" }
        val shaped = raw.takeIf { it.isNotBlank() }
            ?.let {
                try {
                    // Error bodies are parsed as a wall response to pick up its heading and
                    // message. A body that is not that JSON yields null, and the raw text is
                    // quoted instead.
                    Gson().fromJson(it, TaggboxWallResponse::class.java)
                } catch (e: Exception) {
                    null
                }
            }
        throw WallRefused(refusal(id, route, "HTTP ${response.code()}", shaped, raw))
    }

    private fun refusal(
        id: String,
        route: String,
        status: String,
        wall: TaggboxWallResponse?,
        raw: String,
    ): String {
        val heading = wall?.error?.heading?.trim().orEmpty()
        // Message fallback order is the top-level message, then error.message, then the first 300
        // characters of the raw body, then a fixed phrase, so the text is never empty.
        val message = wall?.message?.trim().orEmpty()
            .ifEmpty { wall?.error?.message?.trim().orEmpty() }
            .ifEmpty { raw.take(RAW_ERROR_CHARS) }
            .ifEmpty { "no reason given" }
        return "wall $id refused on the $route route ($status) — " +
            if (heading.isEmpty()) message else "$heading: $message"
    }

    /**
     * The wall id: the last run of four or more digits in the link, ignoring
     * its query and fragment.
     */
    fun wallIdOf(raw: String): String? =
        raw.trim().substringBefore('#').substringBefore('?')
            .let { Regex("(\\d{4,})").findAll(it).lastOrNull()?.value }
            ?.takeIf { it.isNotEmpty() }

    // Display links live on a `display` subdomain.
    private fun isDisplayHost(raw: String) = hostOf(raw).startsWith("display", ignoreCase = true)

    private fun hostOf(raw: String): String {
        val url = raw.trim()
        // Without "://" the whole string is treated as the host part, so
        // "display.socialwalls.com/123?x" gives "display.socialwalls.com". A port stays attached.
        return url.substringAfter("://", url).substringBefore('/').substringBefore('?')
    }

    // Referer sent with the wall request: the link's own origin, or the display
    // host when no host can be read from the link.
    private fun refererOf(raw: String): String {
        val url = raw.trim()
        // Any scheme other than plain http, including a missing one, is sent as https.
        val scheme = if (url.startsWith("http://")) "http" else "https"
        val host = hostOf(url)
        return if (host.isEmpty()) "https://display.socialwalls.com/" else "$scheme://$host/"
    }

    /** Scroll speed for the wall's scroll delay setting. */
    private fun speedOf(scrollDelay: Int?) = when (scrollDelay) {
        // Only these exact delays map to their own speed; a larger delay is slower. Any other
        // value, such as 50 or null, gives 0.4.
        80 -> 0.2f
        70 -> 0.3f
        30 -> 0.6f
        20 -> 1.2f
        else -> 0.4f   // anything else
    }

    // Randomize modes under which loading more posts is turned off.
    private val LOAD_MORE_MODES = setOf(3, 4)

    /**
     * Builds the renderer configuration from the wall's personalization and
     * theme rule, falling back to defaults where the wall sets nothing.
     */
    fun configOf(
        details: TaggboxDetails?,
        response: TaggboxWallResponse?,
    ): TaggboxAppView.Config {
        val wall = response?.wall
        if (wall == null) {
            AppLogger.w(TAG, "wall response carried no wall block")
            // With no wall block, every setting comes from Config's own defaults.
            return TaggboxAppView.Config()
        }
        val p = wall.personalization
        val rule = wall.themeRule

        // Display links prefer the signage theme; a theme of 0 or less is unset.
        val display = isDisplayHost(details?.url?.trim().orEmpty())
        // A signage or widget theme of 0 or less is skipped. When neither is usable the result is
        // THEME_WATERFALL.
        val theme = (if (display) {
            p?.signageTheme?.takeIf { it > 0 } ?: p?.widgetTheme?.takeIf { it > 0 }
        } else {
            p?.widgetTheme?.takeIf { it > 0 }
        }) ?: THEME_WATERFALL

        // The native renderer only draws the waterfall theme.
        val renderable = theme == THEME_WATERFALL

        // The colour and image only apply when transparent is exactly 0. A null flag is treated
        // like a transparent wall, giving DEFAULT_BACKGROUND and no image.
        val background = wall.background
        // Background colour and image only count when the wall is not transparent.
        val defaultColor = (background?.transparent == 0)
            .let { found -> if (found) colorOf(background?.color) ?: colorOf(rule?.backgroundColor) else null }
            ?: DEFAULT_BACKGROUND
        val backgroundImage = (background?.transparent == 0)
            .let { found -> if (found) background?.image?.trim().orEmpty() else "" }

        // Posts without an id, or with nothing left to draw, are dropped.
        val posts = response?.postData.orEmpty()
            .filter { it.id != null }
            .map { postOf(it, rule?.iconColor) }
            .filter { it.hasSomethingToDraw() }

        // Counted after filtering, so dropped posts are not included.
        val posterVideos = posts.count { it.isVideo }

        // The first argument is true only for the waterfall theme with at least one post left to
        // draw.
        val config = TaggboxAppView.Config(
            renderable && posts.isNotEmpty(),
            themeId = theme,
            wallName = wall.wall?.name?.trim().orEmpty(),
            background = defaultColor,
            backgroundImage = backgroundImage,
            columns = rule?.numberOfColumn?.takeIf { it > 0 }
                ?: p?.columnCount?.takeIf { it > 0 }
                ?: 0,
            minPostWidth = p?.minimumPostWidth?.takeIf { it > 0f } ?: MIN_POST_WIDTH,
            gutter = p?.padding ?: rule?.padding ?: DEFAULT_GUTTER,
            cardPadding = rule?.spacing ?: 0f,
            cardColor = colorOf(rule?.cardColor) ?: DEFAULT_CARD,
            cardRadius = rule?.borderRadius ?: DEFAULT_RADIUS,
            textColor = colorOf(rule?.fontColor) ?: DEFAULT_TEXT,
            authorColor = colorOf(rule?.authorColor) ?: DEFAULT_TEXT,
            fontSize = rule?.fontSize?.takeIf { it > 0f } ?: DEFAULT_FONT_SIZE,
            centerText = rule?.textAlignment?.trim()?.lowercase(Locale.ENGLISH) == "center",
            showAuthor = flag(rule?.postAuthor, p?.postAuthor, true),
            showTime = flag(rule?.postTime, p?.postTime, true),
            hideContent = (rule?.hideContent ?: 0) == 1,
            trimContent = (rule?.trimContent ?: p?.trimContent ?: 0) == 1,
            lineTrim = rule?.lineTrim ?: 0,
            textDecorate = (p?.textDecorate ?: 0) == 1,
            hashtagHighlight = (p?.hashtagHighlight ?: 0) == 1,
            hashtagColor = colorOf(p?.hashtagColor) ?: DEFAULT_TEXT,
            speed = speedOf(p?.scrollDelay),
            loopScroll = (p?.randomizePost ?: 0) !in LOAD_MORE_MODES,
            posts = posts,
        )

        AppLogger.i(
            TAG,
            "resolved → wall='${config.wallName}' theme=$theme " +
                "posts=${posts.size} (${posterVideos} video, drawn as their poster frame) " +
                "columns=${config.columns} gutter=${config.gutter} " +
                "speed=${config.speed} instanceTheme='${details?.themeId.orEmpty()}'",
        )
        if (!renderable) {
            AppLogger.w(TAG, "wall theme $theme has no native renderer — handing back to the embed")
        }
        return config
    }

    /**
     * Maps one wall post to the renderer's post, keeping its own font colours
     * and size.
     */
    private fun postOf(
        post: TaggboxPost,
        ruleIconColor: String?,
    ): TaggboxAppView.Post {
        val network = post.network
        // Last fallback for the icon colour, after the post's own font and the rule's icon colour.
        val networkColor = colorOf(network?.color) ?: DEFAULT_TEXT
        // A missing type is read as 1. That is not a media type, so the post gets no file.
        val type = post.type ?: 1
        val hasMedia = type in MEDIA_TYPES
        val media = if (hasMedia) mediaOf(post) else ""
        val font = post.font
        // isVideo is also true for any post with a mediaUrl, whatever its type. Rating is rounded
        // and clamped to 0..5, so 4.6 gives 5 and -1 gives 0.
        return TaggboxAppView.Post(
            id = post.id?.toString().orEmpty(),
            hasMedia = hasMedia,
            isVideo = type == TYPE_VIDEO ||
                !post.mediaUrl.isNullOrBlank(),
            mediaUrl = if (hasMedia) media else "",
            content = clean(post.content),
            contentTitle = clean(post.contentTitle),
            hideContent = post.hideContent == 1,
            authorName = clean(post.author?.name),
            authorHandle = clean(post.author?.username),
            authorPhoto = post.author?.picture?.trim().orEmpty(),
            showAuthor = (post.postAuthor ?: 1) == 1,
            showTime = (post.timePost ?: 1) == 1,
            timeText = agoOf(post.createdAt),
            networkIcon = network?.icon?.trim().orEmpty(),
            networkName = network?.name?.trim().orEmpty(),
            rating = post.rating
                ?.roundToInt()?.coerceIn(0, 5) ?: 0,
            cardColor = colorOf(font?.cardColor),
            textColor = colorOf(font?.fontColor),
            authorColor = colorOf(font?.authorColor),
            iconColor = colorOf(font?.iconColor)
                ?: colorOf(ruleIconColor)
                ?: networkColor,
            fontSize = font?.fontSize?.takeIf { it > 0f },
        )
    }

    /** The first candidate file that is set and is not the placeholder image. */
    private fun mediaOf(post: TaggboxPost): String =
        listOf(
            post.postFileNew,
            post.postFile,
            post.file,
            post.optimizedImg,
        ).firstOrNull { url ->
            val trimmed = url?.trim().orEmpty()
            // The placeholder is matched by suffix, so it is skipped on any host. The chosen URL
            // is returned trimmed.
            trimmed.isNotEmpty() &&
                !trimmed.endsWith(PLACEHOLDER_IMAGE)
        }?.trim().orEmpty()

    private fun agoOf(epochSeconds: Long?): String {
        // Timestamps are epoch seconds. Null or non-positive values give an empty label.
        if (epochSeconds == null || epochSeconds <= 0L) return ""
        val diff = System.currentTimeMillis() / 1000 - epochSeconds
        // A timestamp ahead of the device clock is treated as a few seconds away.
        if (diff < 0) return "in a few seconds"
        val m = diff / 60.0
        val h = m / 60.0
        val d = h / 24.0
        val mo = d / 30.0
        val y = d / 365.0
        // For example, 7200 s gives h=2, "2 hours ago"; 100 days gives mo≈3.3, "3 months ago"; 800
        // days gives y≈2.2, "2 years ago".
        return when {
            diff < 45 -> "a few seconds ago"
            diff < 90 -> "a minute ago"
            m < 45 -> "${m.roundToInt()} minutes ago"
            m < 90 -> "an hour ago"
            h < 22 -> "${h.roundToInt()} hours ago"
            h < 36 -> "a day ago"
            d < 26 -> "${d.roundToInt()} days ago"
            d < 46 -> "a month ago"
            d < 320 -> "${mo.roundToInt()} months ago"
            d < 548 -> "a year ago"
            else -> "${y.roundToInt()} years ago"
        }
    }

    // The first value that is set decides (1 means on); the default applies
    // when neither is set.
    private fun flag(post: Int?, theme: Int?, default: Boolean): Boolean = when {
        // A post-level value overrides the theme value. Any value other than 1, such as 0 or 2,
        // means off.
        post != null -> post == 1
        theme != null -> theme == 1
        else -> default
    }

    /** Whether the colour's perceived brightness is above 186. */
    fun isLight(color: Int): Boolean =
        android.graphics.Color.red(color) * 0.299 +
            android.graphics.Color.green(color) * 0.587 +
            android.graphics.Color.blue(color) * 0.114 > 186

    /** `#4af`, `#33bbff`, named colours and `rgb()`/`rgba()`; blank and `transparent` give null. */
    fun colorOf(raw: String?): Int? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty() || value.equals("transparent", ignoreCase = true)) return null
        if (value.startsWith("rgb", ignoreCase = true)) {
            // For example, "rgba(255, 0, 0, 0.5)" gives red with alpha round(127.5)=128. Channels
            // are truncated then clamped, so 300 becomes 255. Percentages fail to parse and return
            // null.
            val parts = value.substringAfter('(').substringBefore(')')
                .split(',').map { it.trim() }
            if (parts.size < 3) return null
            val r = parts[0].toFloatOrNull() ?: return null
            val g = parts[1].toFloatOrNull() ?: return null
            val b = parts[2].toFloatOrNull() ?: return null
            // A missing or unreadable alpha is opaque.
            val a = if (parts.size > 3) (parts[3].toFloatOrNull() ?: 1f) else 1f
            return android.graphics.Color.argb(
                (a * 255).roundToInt().coerceIn(0, 255),
                r.toInt().coerceIn(0, 255),
                g.toInt().coerceIn(0, 255),
                b.toInt().coerceIn(0, 255),
            )
        }
        // A bare hex value like "33bbff" gets its "#" added here.
        val bareHex = value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        val hex = if (value.startsWith("#") || !bareHex) value else "#$value"
        // Three-digit shorthand doubles each digit: "#4af" becomes "#44aaff".
        val expanded = if (hex.length == 4 && hex.startsWith("#"))
            "#" + hex[1] + hex[1] + hex[2] + hex[2] + hex[3] + hex[3]
        else hex
        // parseColor rejects unknown forms with IllegalArgumentException. That is logged and
        // turned into null so the caller's default applies.
        return try {
            android.graphics.Color.parseColor(expanded)
        } catch (e: IllegalArgumentException) {
            AppLogger.w(TAG, "unparseable colour '$raw'")
            null
        }
    }

    /**
     * Non-breaking spaces become plain spaces before trimming, so text made only of them counts as
     * empty.
     */
    private fun clean(value: String?) =
        value?.replace('\u00A0', ' ')?.trim().orEmpty()

    /**
     * A network icon, time or rating alone does not keep a post.
     */
    private fun TaggboxAppView.Post.hasSomethingToDraw(): Boolean =
        mediaUrl.isNotEmpty() ||
            content.isNotEmpty() ||
            contentTitle.isNotEmpty() ||
            authorName.isNotEmpty()

}
