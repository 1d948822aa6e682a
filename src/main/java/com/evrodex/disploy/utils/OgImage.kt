package com.evrodex.disploy.utils

import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.evrodex.disploy.data.network.NetworkClient
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Looks up a preview image for a page URL.
 *
 * The page is read and the image it declares for itself is taken: social meta
 * tags first, then JSON-LD, then the largest suitable body image, then a touch or
 * tile icon. Every outcome, including "no image", is cached by the requested URL.
 */
object OgImage {

    private const val TAG = "OgImage"

    /** Upper bound on how many bytes of a page are read. */
    private const val MAX_BYTES = 512 * 1024

    /** Size of one read from the response stream. */
    private const val CHUNK = 16 * 1024

    /**
     * How many lookups of a page may come back without an image before it is
     * recorded as imageless.
     */
    private const val MAX_ATTEMPTS = 2

    /** Meta-refresh redirects followed per attempt. */
    private const val MAX_HOPS = 2

    /** Timeouts for a page fetch. */
    private const val CALL_TIMEOUT_SEC = 20L
    /**
     * The call timeout caps the whole exchange at 20 s, redirects and body read included, even
     * when each connect or read stays within its own 10 s.
     */
    private const val CONNECT_TIMEOUT_SEC = 10L
    private const val READ_TIMEOUT_SEC = 10L

    /** Capacity of the result cache. */
    private const val MAX_ENTRIES = 128

    /** Most callbacks kept waiting on one in-flight lookup. */
    private const val MAX_LISTENERS = 8

    /** Smallest side kept from a DOM image — below this it is an icon, not art. */
    private const val MIN_IMG_SIDE = 200

    /** Score given to a body image that declares neither width nor height. It
     *  clears [MIN_IMG_SIDE], so an unsized image can still be picked, but a
     *  larger declared size beats it. */
    private const val UNSIZED_SCORE = MIN_IMG_SIDE + 40

    /** Side assumed for a touch or tile icon that declares no size. */
    private const val BADGE_SIDE = 180

    /** Smallest side an icon must have to be used as the image. */
    private const val MIN_ICON_SIDE = 120

    /** Worker threads for lookups. */
    private const val THREADS = 4

    /** The page yielded no image, or could not be read — cached so it is not
     *  re-fetched on every rebind. */
    private const val NONE = ""

    /** Results keyed by the URL that was asked for, not the one it landed on.
     *  Holds both found images and [NONE]. */
    private val cache = object : LruCache<String, String>(MAX_ENTRIES) {
        // Each entry counts as one, so MAX_ENTRIES is a count of pages, not of characters.
        override fun sizeOf(key: String, value: String) = 1
    }

    /** Listeners waiting on an in-flight lookup, so a page is fetched only once at
     *  a time. Guarded by its own monitor. */
    private val pending = HashMap<String, MutableList<() -> Unit>>()

    /** Lookups per page that came back without an image. Guarded by [pending]. */
    private val failures = HashMap<String, Int>()

    private val main = Handler(Looper.getMainLooper())

    /** Shared lookup pool of low-priority daemon threads. */
    private val pool: ExecutorService =
        Executors.newFixedThreadPool(THREADS) { r ->
            Thread(r, "og-image").apply {
                // Daemon threads do not keep the JVM from exiting.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        }

    /** A client that follows the publisher's redirects like a browser would. */
    private val client: OkHttpClient by lazy {
        // newBuilder() shares the media client's connection pool and dispatcher. The client is
        // built on the first lookup.
        NetworkClient.mediaOkHttpClient.newBuilder()
            .callTimeout(CALL_TIMEOUT_SEC, TimeUnit.SECONDS)
            .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }

    /** Tags are matched with regular expressions rather than parsed. */
    private val TAG_PATTERN = Regex("<(?:meta|link)\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val IMG_PATTERN = Regex("<(?:img|amp-img|source)\\b[^>]*>", RegexOption.IGNORE_CASE)
    /** Value alternatives kept in groups 2-4, so a read probes once per attribute
     *  rather than once per quoting style. [attrsOf] drops the empties. */
    private val ATTR_PATTERN = Regex("""([A-Za-z_:][-A-Za-z0-9_:.]*)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'>]+))""")
    /**
     * DOT_MATCHES_ALL and the lazy body let one match span lines, but it stops at the first
     * closing script tag.
     */
    private val LD_BLOCK = Regex("""<script[^>]*ld\+json[^>]*>(.*?)</script>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /** Values are pulled straight after the key. Group 1 is a bare string, group 2
     *  the first element of an array, group 3 a `url`/`contentUrl` inside an object.
     *  [jsonLdImage] takes the first non-empty one. */
    private val LD_IMAGE = Regex(""""(?:image|thumbnailUrl|contentUrl)"\s*:\s*(?:"([^"]+)"|\[\s*"([^"]+)"|\{[^}]*?"(?:url|contentUrl)"\s*:\s*"([^"]+)")""", RegexOption.IGNORE_CASE)
    private val REFRESH_URL = Regex("""url\s*=\s*['"]?([^'";>]+)""", RegexOption.IGNORE_CASE)
    private val NUMERIC_ENTITY = Regex("""&#(x)?([0-9A-Fa-f]+);""", RegexOption.IGNORE_CASE)
    private val WHITESPACE = Regex("\\s+")

    /** Meta keys that name a page's image, best first. */
    private val RANKS = mapOf(
        "og:image" to 0,
        "og:image:secure_url" to 1,
        "og:image:url" to 2,
        "twitter:image" to 3,
        "twitter:image:src" to 4,
        "image" to 5,
        "thumbnailurl" to 6,
        "image_src" to 7,
        "vr:image" to 8,
        "sailthru.image.full" to 9,
        "parsely-image-url" to 10,
        "lp:image" to 11
    )

    /** Icon declarations used as a last resort when a page names no image. */
    private val ICON_KEYS = setOf(
        "apple-touch-icon", "apple-touch-icon-precomposed",
        "msapplication-tileimage", "og:logo", "icon", "shortcut icon"
    )

    /** Where a lazy-loaded image hides its address, in preference order. */
    private val SRC_KEYS = listOf("src", "data-src", "data-original", "data-lazy-src", "data-image", "data-hi-res-src")

    /** Substrings that mark a body image as page chrome, a tracker or a placeholder. */
    private val JUNK = listOf("logo", "sprite", "avatar", "placeholder", "spacer", "1x1", "transparent", "favicon", "emoji", "doubleclick", "google-analytics", "/pixel", "blank.gif")

    /** File kinds that are never used as a preview image. */
    private val BAD_TYPES = listOf(".svg", ".ico", ".gifv", ".js", ".css")

    /** Markers of an image declaration. Until one of them has been read, the read
     *  does not stop early. */
    private val HINTS = listOf("og:image", "twitter:image", "image_src")

    /** User-Agents tried in order: the Facebook crawler first, then a desktop
     *  browser for pages that only answer to one. */
    private val AGENTS = listOf(
        "facebookexternalhit/1.1 (+http://www.facebook.com/externalhit_uatext.php)",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
    )

    // -- Public surface -------------------------------------------------------

    /** The cached absolute image URL for a page, or null if it has none / is unknown. */
    fun get(pageUrl: String?): String? {
        val key = pageUrl?.trim().orEmpty()
        if (key.isEmpty()) return null
        // NONE maps to null, so callers cannot tell an imageless page from one not yet looked up.
        return cache[key]?.takeIf { it != NONE }
    }

    /**
     * Fetch the image for a page off the main thread and call back once one is
     * found. No-op if the URL is not http(s) or already cached; coalesces
     * simultaneous requests for the same page.
     */
    fun load(pageUrl: String?, onReady: () -> Unit) {
        val key = pageUrl?.trim().orEmpty()
        // The prefix test also admits https. A string that passes but does not parse as a URL
        // comes back as a miss.
        if (!key.startsWith("http", ignoreCase = true)) return
        // NONE is a non-null value, so a page recorded as imageless is not fetched again while its
        // entry stays in the cache.
        if (cache[key] != null) return

        synchronized(pending) {
            val waiting = pending[key]
            if (waiting != null) { // already fetching — ride along, but only so far
                // A caller beyond MAX_LISTENERS is dropped and never called back, though the
                // single fetch still runs.
                if (waiting.size < MAX_LISTENERS) waiting.add(onReady)
                return
            }
            pending[key] = mutableListOf(onReady)
        }

        pool.execute {
            val found = try {
                fetch(key)
            } catch (e: Exception) {
                AppLogger.w(TAG, "lookup failed \u2192 $key (${e.message})")
                null
            } catch (e: OutOfMemoryError) { // a page can be heavy; never let it take the app down
                null
            }

            val listeners = synchronized(pending) {
                // A found image is cached at once; a miss is cached only after
                // MAX_ATTEMPTS lookups have come back empty.
                if (found != null) {
                    failures -= key
                    cache.put(key, found)
                } else {
                    // Misses are counted across separate load() calls. After the first empty
                    // lookup tries = 1 and nothing is cached, so the next load() fetches again.
                    // After the second, tries = 2 reaches MAX_ATTEMPTS and NONE is cached.
                    val tries = (failures[key] ?: 0) + 1
                    failures[key] = tries
                    if (tries >= MAX_ATTEMPTS) {
                        cache.put(key, NONE)
                        AppLogger.w(TAG, "no image on page \u2192 $key")
                    }
                }
                // The cache update and this removal happen under one lock. A later load() that
                // finds no pending entry therefore finds the cached result, or starts a fresh
                // fetch after a miss that was not final.
                pending.remove(key).orEmpty()
            }

            // Callbacks take no argument and run on the main thread, so they read the result
            // through get(). After a miss no callback is run at all.
            if (found != null) main.post { listeners.forEach { it() } }
        }
    }

    // -- Extraction -----------------------------------------------------------

    private fun fetch(pageUrl: String): String? {
        for (agent in AGENTS) {
            try {
                // Each agent starts with a fresh hop count.
                val image = attempt(pageUrl, agent, hops = 0)
                // The first agent that yields an image wins; otherwise try the next.
                if (image != null) return image
            } catch (e: Exception) {
                // An exception with one agent does not stop the next agent from being tried.
                AppLogger.w(TAG, "fetch failed \u2192 $pageUrl (${e.message})")
            }
        }
        return null
    }

    private fun attempt(pageUrl: String, agent: String, hops: Int): String? {
        val url = pageUrl.toHttpUrlOrNull() ?: return null
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", agent)
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .header("Accept-Language", "en-US,en;q=0.9")
            .header("Referer", "${url.scheme}://${url.host}/")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            val body = response.body ?: return null
            // The URL after every redirect; relative images resolve against it.
            val landed = response.request.url

            // The link itself points at an image.
            if (body.contentType()?.type.equals("image", ignoreCase = true)) {
                // A URL that serves an image directly is its own preview, returned as the
                // post-redirect URL.
                return landed.toString()
            }

            val page = body.byteStream().use(::readPage)
            pick(page)?.let { (rule, found) ->
                absolute(landed, found)?.let { image ->
                    AppLogger.i(TAG, "$rule \u2192 $image")
                    return image
                }
            }

            // Follow a meta refresh, up to MAX_HOPS times.
            if (hops < MAX_HOPS) {
                // The target is compared with the URL requested on this hop, so a refresh that
                // points back at itself stops here. MAX_HOPS bounds longer loops.
                redirectTarget(page)?.let { absolute(landed, it) }
                    ?.takeIf { it != pageUrl }
                    ?.let { return attempt(it, agent, hops + 1) }
            }

            // A non-success response is still parsed above, because its body may declare an image.
            // Its status is only logged when nothing came of it.
            if (!response.isSuccessful) AppLogger.w(TAG, "HTTP ${response.code} \u2192 $pageUrl")
            return null
        }
    }

    /** The best image declaration with the rule that found it, or null. */
    private fun pick(page: String): Pair<String, String>? {
        metaImage(page)?.let { return "og" to it }
        jsonLdImage(page)?.let { return "ld+json" to it }
        bodyImage(page)?.let { return "img" to it }
        iconImage(page)?.let { return "icon" to it }
        return null
    }

    /**
     * Read up to [MAX_BYTES] of the page, stopping early once an image hint has
     * been seen and either the head has ended or a meta image is already found.
     */
    private fun readPage(stream: InputStream): String {
        val chunk = ByteArray(CHUNK)
        val text = StringBuilder()
        var read = 0
        // The limit is checked before each read, so the text can run past MAX_BYTES by up to CHUNK
        // - 1 bytes. That makes at most 524,288 + 16,383 = 540,671 chars.
        while (read < MAX_BYTES) {
            val n = stream.read(chunk)
            if (n <= 0) break
            read += n
            // ISO-8859-1 maps each byte to one char, so chunk boundaries never split
            // a character; see [utf8] for turning URLs back into UTF-8.
            text.append(String(chunk, 0, n, Charsets.ISO_8859_1))
            // A page with none of the hints is read up to the full limit, so JSON-LD and body
            // images further down can still be found.
            if (HINTS.none { text.indexOf(it) >= 0 }) continue // nothing useful yet
            if (text.indexOf("</head") >= 0) break // the declarations are behind us
            // A declaration can also arrive early with no end of head in sight.
            if (metaImage(text.toString()) != null) break
        }
        return text.toString()
    }

    private fun metaImage(page: String): String? {
        var best: String? = null
        var bestRank = Int.MAX_VALUE
        for (match in TAG_PATTERN.findAll(page)) {
            val attrs = attrsOf(match.value)
            // A <link> names itself by rel and addresses the artwork by href; every
            // social tag names itself by property/name and answers in content.
            val link = match.value.startsWith("<link", ignoreCase = true)
            // Kotlin binds the elvis chain to the else branch only. A <link> is therefore keyed by
            // rel alone and never falls back to property, name or itemprop.
            val key = if (link) attrs["rel"] else attrs["property"] ?: attrs["name"] ?: attrs["itemprop"]
            val rank = key?.lowercase()?.trim()?.let { RANKS[it] } ?: continue
            val raw = (if (link) attrs["href"] else attrs["content"])?.trim().orEmpty()
            // The comparison is strict, so of two tags with the same key the first one in the page
            // is kept.
            if (!usable(raw) || rank >= bestRank) continue
            best = raw
            bestRank = rank
        }
        return best
    }

    private fun jsonLdImage(page: String): String? {
        for (block in LD_BLOCK.findAll(page)) {
            // The first usable match in document order wins; JSON-LD keys are not ranked against
            // each other.
            for (m in LD_IMAGE.findAll(block.groupValues[1])) {
                // `groupValues` begins with the whole match.
                val raw = m.groupValues.drop(1).firstOrNull { it.isNotEmpty() }
                    .orEmpty().replace("\\/", "/").replace("\\u002F", "/").replace("\\u0026", "&")
                if (usable(raw)) return raw
            }
        }
        return null
    }

    private fun bodyImage(page: String): String? {
        var best: String? = null
        var bestSide = 0
        for (match in IMG_PATTERN.findAll(page)) {
            val attrs = attrsOf(match.value)
            val raw = SRC_KEYS.firstNotNullOfOrNull { attrs[it]?.trim()?.takeIf { s -> usable(s) } }
                ?: widest(attrs["srcset"])?.takeIf { usable(it) } ?: widest(attrs["data-srcset"])
                ?: continue
            if (!usable(raw)) continue
            val url = raw.lowercase()
            if (JUNK.any { url.contains(it) }) continue

            // An image without a declared size scores UNSIZED_SCORE; a declared
            // size scores its larger side and must clear MIN_IMG_SIDE.
            val width = attrs["width"].sideOf()
            val height = attrs["height"].sideOf()
            val side = maxOf(width, height)
            // Example: width="150" alone scores 150 and is skipped. An unsized image scores 240
            // and beats a declared 220, but loses to a declared 300. Ties keep the earlier image.
            val score = if (side > 0) side else UNSIZED_SCORE
            if (score >= MIN_IMG_SIDE && score > bestSide) {
                best = raw
                bestSide = score
            }
        }
        return best
    }

    /**
     * `apple-touch-icon`, `og:logo` and co. The largest one whose declared (or, for
     * touch and tile icons, assumed) side clears [MIN_ICON_SIDE] wins.
     */
    private fun iconImage(page: String): String? {
        var best: String? = null
        var bestSize = 0
        for (match in TAG_PATTERN.findAll(page)) {
            val attrs = attrsOf(match.value)
            val link = match.value.startsWith("<link", ignoreCase = true)
            val key = (if (link) attrs["rel"] else attrs["property"] ?: attrs["name"])?.lowercase()?.trim()
            if (key == null || key !in ICON_KEYS) continue
            val raw = (if (link) attrs["href"] else attrs["content"])?.trim().orEmpty()
            if (!usable(raw)) continue

            // The declared size, or an assumed one when none is declared.
            val side = attrs["sizes"]?.substringBefore('x').sideOf()
                .takeIf { it > 0 } ?: fallbackIconSide(key)
            // An assumed BADGE_SIDE of 180 clears MIN_ICON_SIDE, but a plain icon's 0 never does.
            // Equal sizes keep the earlier icon.
            if (side < MIN_ICON_SIDE || side <= bestSize) continue
            best = raw
            bestSize = side
        }
        return best
    }

    /** A page's own meta-refresh target, if it has one. */
    private fun redirectTarget(page: String): String? {
        for (match in TAG_PATTERN.findAll(page)) {
            val attrs = attrsOf(match.value)
            if (!attrs["http-equiv"].equals("refresh", ignoreCase = true)) continue
            // `content="5; url=/next"` — the delay comes first, so this has to hunt.
            val content = attrs["content"] ?: continue
            val target = REFRESH_URL.find(content)?.groupValues?.get(1)?.trim().orEmpty()
            if (target.isNotEmpty()) return target
        }
        return null
    }

    /** Lowercased name → value; the first occurrence of a name wins. */
    private fun attrsOf(tag: String): Map<String, String> {
        val out = HashMap<String, String>()
        for (m in ATTR_PATTERN.findAll(tag)) {
            // drop(2) skips the whole match and the name, and at most one of the three value
            // groups is non-empty. An empty value such as alt="" still counts as written, so a
            // repeat of that name is ignored.
            val value = m.groupValues.drop(2).firstOrNull { it.isNotEmpty() }.orEmpty()
            val name = m.groupValues[1].lowercase()
            if (name.isNotEmpty() && name !in out) out[name] = value
        }
        return out
    }

    /** The widest candidate in a srcset: `a.jpg 400w, b.jpg 1200w` wants b.jpg. */
    private fun widest(srcset: String?): String? {
        if (srcset.isNullOrBlank()) return null
        var best: String? = null
        var bestW = -1
        srcset.split(',').forEach { candidate ->
            val parts = candidate.trim().split(WHITESPACE)
            val url = parts.firstOrNull()?.trim().orEmpty()
            if (url.isEmpty()) return@forEach
            // "1200w" gives 1200 and "2x" gives 2. A candidate with no descriptor gives 0, which
            // still beats the starting -1, so a lone URL is returned.
            val w = parts.getOrNull(1).sideOf()
            if (w > bestW) { bestW = w; best = url }
        }
        return best
    }

    /** The leading digits of a size value, or 0. */
    private fun String?.sideOf(): Int =
        this?.trim()?.takeWhile(Char::isDigit)?.toIntOrNull() ?: 0

    /** Side assumed for an icon that declares none: touch and tile icons get
     *  [BADGE_SIDE]; a plain `icon` or `shortcut icon` gets 0 and is not used. */
    private fun fallbackIconSide(key: String): Int =
        if (key != "icon" && key != "shortcut icon") BADGE_SIDE else 0

    private fun usable(raw: String): Boolean {
        if (raw.isEmpty()) return false
        val url = raw.lowercase()
        if (url.startsWith("data:")) return false         // inline icon, not artwork
        if (url.startsWith("javascript:")) return false
        if (url.startsWith("about:")) return false
        // A file kind is rejected at the end of the URL or right before a query. Both "a.svg?v=2"
        // and "x.ICO" are refused.
        if (BAD_TYPES.any { url.endsWith(it) || url.contains("$it?") }) return false
        // A URL with whitespace or an unfilled template placeholder is not a real
        // image address.
        if (raw.any(Char::isWhitespace) || raw.contains("{{") || raw.contains("\${")) return false
        return true
    }

    /**
     * Resolve a candidate against `landed`, the post-redirect URL of the page that
     * was read. Falls back to the candidate itself if it is an absolute URL.
     */
    private fun absolute(landed: HttpUrl, raw: String): String? {
        // Entities are decoded before the UTF-8 pass.
        val candidate = utf8(unescape(raw))
        if (candidate.isEmpty()) return null
        // resolve() also accepts an absolute candidate, replacing the page's scheme and host.
        landed.resolve(candidate)?.let { return it.toString() }
        return candidate.takeIf { it.toHttpUrlOrNull() != null }
    }

    /**
     * The page is read as ISO-8859-1, so a UTF-8 URL arrives as one char per byte.
     * Re-decode it as UTF-8, but only when the bytes form valid UTF-8; otherwise
     * the text is returned unchanged.
     */
    private fun utf8(text: String): String {
        // UTF-8 bytes above 0x7F show up as chars in 0x80..0xFF; plain ASCII passes through.
        if (text.none { it.code in 0x80..0xFF }) return text
        return try {
            val decoded = text.toByteArray(Charsets.ISO_8859_1).toString(Charsets.UTF_8)
            // Invalid UTF-8 decodes to U+FFFD, so its presence means the bytes were not UTF-8.
            // Example: "cafÃ©" re-decodes to "café".
            if (decoded.contains('\uFFFD')) text else decoded
        } catch (e: Exception) { // both charsets exist on every platform; keep the original anyway
            text
        }
    }

    private fun unescape(s: String): String =
        s.replace("&amp;", "&").replace("&quot;", "\"").replace("&apos;", "'").trim().let { t ->
            // Decode decimal and hex numeric entities in the BMP; anything else
            // is left as written.
            NUMERIC_ENTITY.replace(t) { m ->
                val hex = m.groupValues[1].isNotEmpty()
                val digits = m.groupValues[2]
                val code = if (hex) digits.toIntOrNull(16) else digits.toIntOrNull()
                // Code 0 and anything above the BMP are left as the literal entity text.
                if (code == null || code !in 1..0xFFFF) m.value else code.toChar().toString()
            }
        }
}
