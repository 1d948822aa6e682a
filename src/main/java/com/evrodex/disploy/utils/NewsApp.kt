package com.evrodex.disploy.utils

import androidx.core.text.HtmlCompat
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.evrodex.disploy.data.model.NewsAppDetails
import com.evrodex.disploy.data.model.NewsFeed
import com.evrodex.disploy.data.model.NewsFeedItem
import com.evrodex.disploy.data.network.NetworkClient
import java.net.URLDecoder
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Resolves a News App playlist row and builds its [NewsAppView.Config].
 *
 * The network half lives here; the drawing half (themes + measurement)
 * lives in [NewsAppView].
 */
object NewsApp {

    private const val TAG = "NewsApp"

    /** Slide time when no duration is found. */
    private const val DEFAULT_DURATION_MS = 5_000L

    /** Shortest slide time allowed. */
    private const val MIN_DURATION_MS = 1_000L

    // Theme names the preview JSON may carry.
    private const val THEME_CLASSIC = "classic"
    private const val THEME_CENTER = "center"
    private const val THEME_WHITE_BG = "white_bg"
    private const val THEME_WHITE_BG_CENTER = "white_bg_center"
    private const val THEME_BLURRED = "blurred"
    private const val THEME_BOTTOM = "bottom"

    /**
     * Resolve one News playlist row into a complete [NewsAppDetails].
     *
     * When the preview JSON carries no stories, the resolver follows
     * [NewsAppDetails.jsonUrl] (or a feed URL found in the envelope) and
     * fetches the feed itself. Apart from the feed and the resolved duration,
     * fields are left as the server sent them.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): NewsAppDetails {
        // A missing or blank URL aborts the resolve instead of fetching an empty path.
        val feedJsonUrl = NetworkClient.apiService
            .getAllAppDetails(mediaTypeId, mediaId, userId).data
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $feedJsonUrl")

        val preview = NetworkClient.apiService.getNewsPreview(feedJsonUrl)
        val root = preview.apps ?: throw IllegalStateException("Preview JSON carried no app details")

        val details = gson.fromJson(root, NewsAppDetails::class.java)
            ?: throw IllegalStateException("Preview JSON carried no app details")

        // Duration and feed are found by shape, not by a named field.
        val explicitDuration = durationSeconds(root)
        val inline = details.newsData
        // An inline feed is used only when it has items. Otherwise the envelope is searched for a
        // story-shaped array.
        val feed = if (inline?.items.isNullOrEmpty()) feedIn(root) else inline
        // resolvedDurationSec may be null here, in which case configOf falls back to
        // durationInSec.
        val resolved = details.copy(newsData = feed, resolvedDurationSec = explicitDuration)

        if (!resolved.newsData?.items.isNullOrEmpty()) return resolved

        AppLogger.w(
            TAG,
            "no stories mapped — app=${resolved.appName} theme=${resolved.theme} ${shapeOf(root)}",
        )
        // A blank jsonUrl counts as absent. With no URL either way, the details are returned
        // without stories.
        val feedUrl = resolved.jsonUrl?.trim()?.ifEmpty { null } ?: feedUrlIn(root) ?: return resolved
        AppLogger.i(TAG, "preview JSON carried no items — pulling the feed itself → $feedUrl")
        // Any exception from the fetch keeps the preview-derived details.
        val fetched = try {
            NetworkClient.apiService.getNewsFeed(feedUrl)
        } catch (e: Exception) {
            // Keep the resolved details when the feed can't be fetched.
            AppLogger.w(TAG, "feed fetch failed: ${e.message}")
            return resolved
        }
        // The fetched feed replaces newsData wholesale, while the duration stays as found in the
        // preview.
        return resolved.copy(newsData = fetched)
    }

    /**
     * The envelope's top-level keys with their shapes — logged to describe an
     * unmapped payload, never used to pick what gets shown.
     */
    private fun shapeOf(root: JsonObject): String =
        root.entrySet().joinToString(" ") { (key, value) ->
            when {
                value.isJsonArray -> "$key[${value.asJsonArray.size()}]"
                value.isJsonObject -> "$key{${value.asJsonObject.keySet().size}}"
                value.isJsonNull -> "$key=null"
                else -> key
            }
        }

    /**
     * Build the player config for [details]. Null yields an unconfigured
     * default config.
     */
    fun configOf(details: NewsAppDetails?): NewsAppView.Config {
        val items = details?.newsData?.items.orEmpty().map { entryOf(it) }
        // `hasData` is true for any non-null details, even when there are zero items.
        return NewsAppView.Config(
            hasData = details != null,
            theme = themeOf(details?.theme),
            items = items,
            iconUrl = iconFor(details),
            logoUrl = details?.logoUrl?.trim()?.takeIf { it.isNotEmpty() },
            durationMs = durationMs(details?.resolvedDurationSec ?: details?.durationInSec),
            showQrCode = details?.isShowQrCode == true,
            resumePlayback = details?.isResumePlayback == true,
        )
    }

    // ── Duration ──────────────────────────────────────────────────────────

    /**
     * Seconds a slide holds, read from whatever duration field the JSON
     * carries — walking the whole envelope, never a named key.
     *
     * Every key that reads as a display duration is gathered and the best one
     * chosen by how certain its name is to mean time. When the key itself or a
     * sibling `type`/`unit`/`format` field declares milliseconds, minutes or
     * hours, the value is scaled to seconds.
     */
    private fun durationSeconds(root: JsonObject): Double? {
        // Insertion order is kept so that minByOrNull, which returns the first minimum, breaks
        // rank ties in favour of the earlier key.
        val candidates = LinkedHashMap<String, JsonPrimitive>()
        collect(root, candidates, depth = 0)
        val (_, key, value) = candidates.entries
            .mapNotNull { (k, v) ->
                val rank = rankOf(k) ?: return@mapNotNull null
                // Zero, negative and unparsable values are dropped. A string such as "-5" has no
                // leading digit and reads as null.
                numberOf(v)?.takeIf { it > 0 }?.let { Triple(rank, k, it) }
            }
            .minByOrNull { it.first } ?: return null

        // For example, `durationinmilliseconds` = 8000 gives 8000 * 0.001 = 8 s.
        val seconds = value * unitFactor(key, candidates)
        AppLogger.i(TAG, "duration key '$key' = $value → ${seconds}s")
        return seconds
    }

    /**
     * Depth-first: every primitive value keyed by its lower-cased leaf name,
     * first occurrence in walk order wins. Story objects are never entered:
     * `items[].id` is not the envelope's `id`.
     */
    private fun collect(
        source: JsonObject,
        into: MutableMap<String, JsonPrimitive>,
        depth: Int,
    ) {
        for ((key, value) in source.entrySet()) {
            val leaf = key.trim().lowercase(Locale.ROOT)
            // Skipped keys are ignored whatever their value, primitives included, so the story
            // list and its fields never feed the duration or URL search.
            if (leaf in FEED_KEYS) continue
            when {
                // First occurrence in depth-first walk order wins, not the shallowest one. An
                // earlier nested `duration` shadows a later top-level one.
                value.isJsonPrimitive -> if (!into.containsKey(leaf)) into[leaf] = value.asJsonPrimitive
                // At MAX_DEPTH primitives are still collected, but nested objects and arrays are
                // not entered.
                depth >= MAX_DEPTH -> Unit
                value.isJsonObject -> collect(value.asJsonObject, into, depth + 1)
                value.isJsonArray -> value.asJsonArray.forEach { element ->
                    if (element.isJsonObject && !looksLikeStory(element.asJsonObject)) {
                        collect(element.asJsonObject, into, depth + 1)
                    }
                }
            }
        }
    }

    /**
     * How certain a key's name is to mean "seconds the slide holds", or null
     * when it isn't a duration at all. Lower ranks win; ties go to the
     * earlier occurrence.
     */
    private fun rankOf(key: String): Int? = when {
        // Not the value: type/unit/format fields only describe it.
        key.contains("type") || key.contains("unit") || key.contains("format") -> null
        key.contains("duration") && (key.contains("sec") || key.contains("min") || key.contains("hour")) -> 0
        key.contains("duration") -> 1
        key.contains("timespent") || key.contains("timespan") -> 2
        key in ALIASES -> 3
        else -> null
    }

    private fun unitFactor(key: String, candidates: Map<String, JsonPrimitive>): Double {
        // A unit named in the key itself takes precedence over any sibling type, unit or format
        // field.
        factorOf(key)?.let { return it }
        // A sibling type field only rescales a value whose own name leaves
        // the unit ambiguous.
        val type = candidates.entries.firstOrNull { (k, _) ->
            (k.contains("duration") || k.contains("time")) &&
                (k.contains("type") || k.contains("unit") || k.contains("format"))
        }?.value
        // A non-string or unrecognised type field leaves the value as seconds.
        return if (type?.isString == true) factorOf(type.asString.trim().lowercase(Locale.ROOT)) ?: 1.0 else 1.0
    }

    private fun factorOf(text: String): Double? = when {
        // `milli` must be tested before `sec`, since "milliseconds" contains "sec". Bare `ms` only
        // matches exactly, so a key like `durationms` carries no unit of its own.
        text.contains("milli") || text.contains("msec") || text == "ms" -> 0.001
        text.contains("hour") || text == "hr" || text == "hrs" -> 3600.0
        text.contains("min") -> 60.0
        text.contains("sec") -> 1.0
        else -> null
    }

    private fun numberOf(value: JsonPrimitive): Double? = when {
        value.isNumber -> value.asDouble
        // For example, "45 sec" gives 45.0. Only a leading unsigned number is read.
        value.isString -> LEADING_NUMBER.find(value.asString.trim())?.value?.toDoubleOrNull()
        else -> null
    }

    // ── Feed ──────────────────────────────────────────────────────────────

    /** Envelope keys skipped when collecting fields. */
    private val FEED_KEYS = setOf("newsdatajson", "items", "attachments", "authors", "subtable")

    /**
     * The feed, found by what it looks like rather than where it sits: the
     * stories are the array whose members read as articles.
     */
    private fun feedIn(root: JsonObject): NewsFeed? {
        val stories = storyArray(root, depth = 0) ?: return null
        val items = stories
            .mapNotNull { (it as? JsonObject)?.let(::itemFromStoryObject) }
            .filter { !it.title.isNullOrBlank() || !it.contentText.isNullOrBlank() }
        if (items.isEmpty()) return null

        AppLogger.i(TAG, "feed found by shape — ${items.size} stories")
        return NewsFeed(items = items)
    }

    /**
     * A story object mapped through Gson, then folded through the aliases —
     * unknown keys are ignored and missing ones stay null, so an object that
     * turns out not to be a story comes back null.
     */
    private fun itemFromStoryObject(obj: JsonObject): NewsFeedItem? {
        // A type mismatch makes the Gson mapping null instead of throwing; the alias fields below
        // still apply.
        val mapped = runCatching {
            gson.fromJson(primitivesOf(obj), NewsFeedItem::class.java)
        }.getOrNull()
        val item = NewsFeedItem(
            url = linkField(obj) ?: mapped?.url,
            title = stringField(obj, STORY_TITLE_KEYS) ?: mapped?.title,
            contentText = stringField(obj, STORY_BODY_KEYS)?.let(::plainText)?.takeIf { it.isNotBlank() }
                ?: mapped?.contentText,
            image = stringField(obj, IMAGE_KEYS) ?: mapped?.image,
        )
        return item.takeIf { !it.title.isNullOrBlank() || !it.contentText.isNullOrBlank() }
    }

    /**
     * Only primitive members reach Gson, so object- or array-shaped links and media can't break
     * the mapping.
     */
    private fun primitivesOf(obj: JsonObject): JsonObject = JsonObject().also { flat ->
        obj.entrySet().forEach { (k, v) -> if (v.isJsonPrimitive) flat.add(k, v) }
    }

    /**
     * The first non-empty href among the story's link members (`link`, `url`,
     * `permalink`, `external_url`, any letter case). Null when there is none,
     * so the ordinary field mapping applies.
     */
    private fun linkField(obj: JsonObject): String? {
        for ((rawKey, v) in obj.entrySet()) {
            if (rawKey.trim().lowercase(Locale.ROOT) in LINK_KEYS) {
                // A blank href moves on to the next link member instead of ending the search.
                hrefIn(v)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            }
        }
        return null
    }

    /** A link member's url: a bare string, the object form's href field, or the first href in an array form. */
    private fun hrefIn(v: JsonElement): String? = when {
        v.isJsonPrimitive && v.asJsonPrimitive.isString -> v.asJsonPrimitive.asString
        v.isJsonObject -> stringField(v.asJsonObject, HREF_KEYS)
        v.isJsonArray -> {
            var first: String? = null
            for (e in v.asJsonArray) {
                val href = hrefIn(e)
                if (!href.isNullOrBlank()) {
                    first = href
                    break
                }
            }
            first
        }
        else -> null
    }

    /**
     * Peels a Google `/url?` click-wrapper down to the article carried in its
     * `url=` (or `q=`) query parameter. Everything else is returned verbatim.
     */
    private fun unwrapRedirect(url: String): String {
        val lower = url.lowercase(Locale.ROOT)
        if (!lower.contains("google.") || !lower.contains("/url?")) return url
        // The first `url=` or `q=` parameter is used. substringAfter keeps any later '=' as part
        // of the value.
        val target = url.substringAfter('?', "")
            .split('&')
            .firstOrNull { it.startsWith("url=", ignoreCase = true) || it.startsWith("q=", ignoreCase = true) }
            ?.substringAfter('=')
            ?.takeIf { it.isNotEmpty() }
            ?: return url
        // A single-encoded value decodes once; anything already raw has no escapes.
        val decoded = if (!target.contains('%')) target
            else try { URLDecoder.decode(target, "UTF-8") } catch (e: Exception) { return url }
        // A target that isn't http(s) is rejected, and the wrapper is kept.
        return if (decoded.startsWith("http", ignoreCase = true)) decoded else url
    }

    /** First non-blank string member among [keys], any letter case. */
    private fun stringField(obj: JsonObject, keys: Set<String>): String? {
        for ((key, value) in obj.entrySet()) {
            if (key.trim().lowercase(Locale.ROOT) in keys &&
                value.isJsonPrimitive && value.asJsonPrimitive.isString
            ) {
                val text = value.asJsonPrimitive.asString.trim()
                if (text.isNotEmpty()) return text
            }
        }
        return null
    }

    /**
     * A field's visible text. A body arriving as markup is stripped to plain
     * text; `<img>` tags are dropped outright. Plain strings pass through
     * untouched.
     */
    private fun plainText(raw: String?): String {
        // RSS bodies may arrive inside a CDATA section (`<![CDATA[ ... ]]>`);
        // strip the marker before the HTML pass.
        val body = stripCdata(raw?.trim().orEmpty())
        if (body.isEmpty()) return ""
        // Images are removed before the markup test, so a body that is only an `<img>` ends up
        // empty.
        val noLogos = IMG_TAG.replace(body, "")
        // Without '<' or '&' there are no tags or entities, so the HTML pass is skipped.
        if (!noLogos.contains('<') && !noLogos.contains('&')) return noLogos.trim()
        // fromHtml leaves U+FFFC for embedded objects and turns `&nbsp;` into U+00A0; both are
        // cleaned below.
        return HtmlCompat.fromHtml(noLogos, HtmlCompat.FROM_HTML_MODE_COMPACT)
            .toString()
            .replace(OBJECT_REPLACEMENT_CHAR, "")
            .replace('\u00A0', ' ')
            .trim()
    }

    /** Unwraps a CDATA section — `<![CDATA[ ... ]]>` → `...`. A string with no CDATA marker passes through. */
    private fun stripCdata(s: String): String {
        // The CDATA marker is recognised only at the start of the trimmed text. A missing close
        // marker still yields the inner text.
        if (!s.startsWith(CDATA_OPEN)) return s
        val inner = s.removePrefix(CDATA_OPEN)
        return if (inner.endsWith(CDATA_CLOSE)) inner.removeSuffix(CDATA_CLOSE) else inner
    }

    private const val CDATA_OPEN = "<![CDATA["
    private const val CDATA_CLOSE = "]]>"

    /** How deep the JSON walks descend. */
    private const val MAX_DEPTH = 3

    private fun storyArray(source: JsonObject, depth: Int): List<JsonElement>? {
        // The source's own arrays first — one whose object members mostly read
        // as stories is the answer — then the nested objects, including those
        // inside arrays, down to MAX_DEPTH.
        source.entrySet().forEach { (_, value) ->
            if (value.isJsonArray) {
                val members = value.asJsonArray.filter { it.isJsonObject }
                // An array counts as the story list when at least half of its object members look
                // like stories. With 3 of 5 members, 3*2 = 6 >= 5, so it matches; with 2 of 5, 4 <
                // 5, so it doesn't. Non-object members are dropped from both the count and the
                // result.
                if (members.isNotEmpty() && members.count { looksLikeStory(it.asJsonObject) }.let { it * 2 >= members.size }) {
                    return members
                }
            }
        }
        // The source's own arrays are checked even at MAX_DEPTH; only the descent stops there.
        if (depth >= MAX_DEPTH) return null
        source.entrySet().forEach { (_, value) ->
            when {
                // The first match in entry order wins, searched depth-first.
                value.isJsonObject -> storyArray(value.asJsonObject, depth + 1)?.let { return it }
                value.isJsonArray -> value.asJsonArray.forEach { element ->
                    if (element.isJsonObject) {
                        storyArray(element.asJsonObject, depth + 1)?.let { return it }
                    }
                }
            }
        }
        return null
    }

    /** `title` or `content_text` is the line nothing can be shown without. */
    private val STORY_TITLE_KEYS = setOf("title", "heading", "headline", "name")

    private val STORY_BODY_KEYS = setOf(
        "content_text", "contenttext", "content_html", "contenthtml", "content",
        "description", "summary", "text", "snippet",
    )

    /** Keys that corroborate "this is an article": ids, links, media, dates, authors. */
    private val STORY_META_KEYS = setOf(
        "id", "url", "link", "permalink", "external_url", "image", "image_url",
        "imageurl", "imagesrc", "thumbnail", "thumbnailurl", "banner", "enclosure",
        "date_published", "datepublished", "pubdate", "published", "updated",
        "author", "authors", "creator", "year",
    )

    private fun looksLikeStory(source: JsonObject): Boolean {
        val keys = source.keySet().map { it.trim().lowercase(Locale.ROOT) }
        val hasText = keys.any { it in STORY_TITLE_KEYS } || keys.any { it in STORY_BODY_KEYS }
        // A title or body key is required, and at least two known keys in all. A title together
        // with a url passes; a title alone fails.
        return hasText && keys.count { it in STORY_TITLE_KEYS || it in STORY_BODY_KEYS || it in STORY_META_KEYS } >= 2
    }

    /** Icons used when the server names none, keyed by the app name's letters and digits. */
    private val ICON_FALLBACKS = mapOf(
        "googlealertsapp" to "https://assets.example/AppIcons/Google%20Alerts.png",
    )

    private fun iconFor(details: NewsAppDetails?): String? =
        details?.iconUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: details?.appName?.lowercase(Locale.ROOT)?.filter { it.isLetterOrDigit() }
                ?.let { ICON_FALLBACKS[it] }

    /**
     * The feed URL, found the same way as the duration: by the ranked name a
     * URL carries, never by where the envelope happens to put it. Keys naming
     * an image or brand are excluded outright — `logo_url` is not the feed.
     */
    private fun feedUrlIn(root: JsonObject): String? {
        val urls = LinkedHashMap<String, JsonPrimitive>()
        // This shares the duration walk, so the same skipped keys and first-occurrence rule apply.
        collect(root, urls, depth = 0)
        return urls.entries
            .mapNotNull { (k, v) ->
                if (!v.isString) return@mapNotNull null
                val text = v.asString.trim()
                // Non-string and non-http values are never feed candidates.
                if (!text.startsWith("http", ignoreCase = true)) return@mapNotNull null
                val rank = urlRankOf(k, text) ?: return@mapNotNull null
                rank to text
            }
            .minByOrNull { it.first }
            ?.second
            ?.also { AppLogger.i(TAG, "feed url found by shape → $it") }
    }

    private fun urlRankOf(key: String, url: String): Int? {
        // The match is by substring, so `logo_url` or `preview_url` is excluded whatever its URL.
        if (ASSET_KEYS.any { key.contains(it) }) return null
        val path = url.substringBefore('?').lowercase(Locale.ROOT)
        // The query is dropped first, so `.../feed.json?x=1` still counts as JSON.
        val isJson = path.endsWith(".json") || path.contains("/json")
        return when {
            // Rank 0 is a json-named key with a JSON path, 1 is any JSON path, and 2 is a feed or
            // rss key. Other keys are ignored, and ties go to the earlier key.
            key.contains("json") && isJson -> 0
            isJson -> 1
            key.contains("feed") || key.contains("rss") -> 2
            else -> null
        }
    }

    private val HREF_KEYS = setOf("href", "url", "link", "@href")

    private val LINK_KEYS = setOf("link", "url", "permalink", "external_url")

    /** Keys that name an asset rather than a feed. */
    private val ASSET_KEYS = setOf("logo", "icon", "image", "thumb", "banner", "qr", "brand", "preview")

    /** Story image fields. */
    private val IMAGE_KEYS = setOf(
        "imagesrc", "image", "image_url", "imageurl", "thumbnail", "thumbnailurl", "banner",
    )

    private val IMG_TAG = Regex("""<img\b[^>]*/?>""", RegexOption.IGNORE_CASE)

    private const val OBJECT_REPLACEMENT_CHAR = "\uFFFC"

    private val gson = Gson()

    /** Other names a slide duration goes by — ranked last. */
    private val ALIASES = setOf(
        "delay", "interval", "slidetime", "slidedelay", "displaytime",
        "playtime", "showtime", "perslide", "timeperslide",
    )

    /** Leading number of a duration given as text, e.g. "45 sec". */
    private val LEADING_NUMBER = Regex("""^\d+(\.\d+)?""")

    /** Theme name → display theme; anything unknown draws the centred default. */
    private fun themeOf(raw: String?): NewsAppView.Theme = when (raw?.trim()?.lowercase(Locale.ROOT)) {
        THEME_WHITE_BG -> NewsAppView.Theme.WHITE_BG
        THEME_CLASSIC -> NewsAppView.Theme.CLASSIC
        // Null and blank fall to the default without the unknown-theme warning.
        THEME_CENTER, THEME_WHITE_BG_CENTER, null, "" -> NewsAppView.Theme.DEFAULT
        THEME_BLURRED -> NewsAppView.Theme.BLURRED
        THEME_BOTTOM -> NewsAppView.Theme.BOTTOM
        else -> {
            AppLogger.w(TAG, "unknown theme '$raw' — drawing the centred default")
            NewsAppView.Theme.DEFAULT
        }
    }

    /**
     * Missing title or body become empty strings rather than null.
     */
    private fun entryOf(item: NewsFeedItem) = NewsAppView.Item(
        title = plainText(item.title),
        text = plainText(item.contentText),
        imageUrl = item.image?.trim()?.takeIf { it.isNotEmpty() },
        // Unwrap a Google-redirect article link to the underlying publisher URL.
        linkUrl = item.url?.trim()?.takeIf { it.isNotEmpty() }?.let(::unwrapRedirect),
    )

    /**
     * For example, null, NaN or ≤ 0 gives 5000 ms; 0.4 s gives 400, which is raised to 1000; 2.5 s
     * gives 2500.
     */
    private fun durationMs(seconds: Double?): Long =
        if (seconds == null || seconds.isNaN() || seconds <= 0) DEFAULT_DURATION_MS
        else (seconds * 1000).toLong().coerceAtLeast(MIN_DURATION_MS)
}
