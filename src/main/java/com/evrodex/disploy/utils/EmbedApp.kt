package com.evrodex.disploy.utils

import android.net.Uri
import com.google.gson.JsonObject
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

/**
 * Resolves an embed app's preview JSON into a [Config] and builds the HTML page that
 * shows the embed, zoomed by the published zoom factor, with its media kept playing
 * and muted or unmuted as asked.
 */
object EmbedApp {

    private const val TAG = "EmbedApp"

    /** How many levels of nested JSON objects to search for the embed code. */
    private const val DEPTH = 3

    // -- Preview JSON -> playable config ------------------------------------------

    /**
     * Fetches this screen's app details, follows their preview-JSON url and returns the
     * preview's app details object.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): JsonObject {
        val details = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        // A null or blank url throws, so callers must handle IllegalStateException as well as
        // network failures.
        val previewUrl = details.data?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")

        AppLogger.i(TAG, "preview json → $previewUrl")

        val preview = NetworkClient.apiService.getEmbedPreview(previewUrl)
        return preview.apps ?: throw IllegalStateException("Preview JSON carried no app details")
    }

    /**
     * The resolved embed for one screen, built from the preview JSON (keys searched
     * case-insensitively within a few levels of nesting).
     */
    data class Config(
        val hasData: Boolean = false,
        val embedCode: String = "",
        val zoomFactor: String = "",
        /** The CSS `transform: scale(N)` factor actually applied. */
        val scale: Float = 1f,
        /** True when one of the embed's iframe sources is a known video host. */
        val needsDecoder: Boolean = false,
        /** The first `<iframe src>` found in the embed code, or empty. */
        val source: String = ""
    )

    fun configOf(apps: JsonObject?): Config {
        /**
         * A null object, and an object without embed code, both give the default Config with
         * hasData false.
         */
        if (apps == null) return Config()

        val fields = flatten(apps)
        val embedCode = text(fields, "embedCode", "embededCode", "embeddedCode", "iframeCode", "code")
        if (embedCode.isNullOrBlank()) {
            AppLogger.w(TAG, "no embed code in the preview JSON — keys=${fields.keys}")
            return Config()
        }

        val zoomFactor = text(fields, "zoomFactor", "zoom", "zoomLevel").orEmpty()
        /**
         * needsDecoder looks at every iframe source, while source keeps only the first.
         */
        val sources = sourcesOf(embedCode)
        val config = Config(
            hasData = true,
            embedCode = embedCode,
            zoomFactor = zoomFactor,
            scale = scaleFor(zoomFactor),
            needsDecoder = sources.any { isVideoHost(it) },
            source = sources.firstOrNull().orEmpty()
        )
        /**
         * The src is cut to 120 characters so long embed urls do not flood the log.
         */
        AppLogger.i(
            TAG,
            "resolved → zoom='$zoomFactor' scale=${config.scale} decoder=${config.needsDecoder} " +
                "src=${config.source.take(120)}"
        )
        return config
    }

    /**
     * Maps the preview's zoom factor to the scale applied to the page. A missing or
     * unreadable value renders at 1x; otherwise the factor snaps to one of a few steps.
     */
    fun scaleFor(raw: String?): Float {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return 1f
        // Blank values never reach here. Anything that is not a plain decimal number, such as
        // "150%", falls back to 1x.
        val factor = value.toDoubleOrNull() ?: run {
            AppLogger.w(TAG, "unreadable zoom factor '$raw' — rendering at 1x")
            return 1f
        }
        // Every factor up to 3, including zero and negatives, renders just above 1x. So "2" gives
        // 1.01, "5" gives 1.5, "9" gives 2.0 and "12" gives 3.0.
        if (factor <= 3.0) return 1.01f
        // Larger factors snap to 1.5x, 2x, and at most 3x.
        return when {
            factor <= 8.0 -> 1.5f
            factor <= 10.0 -> 2.0f
            else -> 3.0f
        }
    }

    // -- Page HTML ----------------------------------------------------------------

    /**
     * The page the screen loads: the embed (or a fresh iframe of its retuned source)
     * inside a `transform: scale(...)` div, plus a script that repeatedly sets every
     * media element and embedded player to the requested [mute] state and to playing.
     */
    fun pageHtml(config: Config, mute: Boolean): String {
        // When any iframe src was found, only a rebuilt iframe of the first one is rendered. The
        // rest of the embed code, including any other iframes, is dropped.
        val body = when {
            config.source.isNotEmpty() -> {
                // The tuned url is escaped again because unescapeAttr turned `&amp;` back into `&`
                // when the source was read.
                val src = escapeAttr(tuneUrl(config.source, mute))
                """<iframe src="$src" title="Embedded Page" frameborder="0" """ +
                    """allow="${ALLOW_VALUE}" allowfullscreen></iframe>"""
            }
            // No src to retune ⇒ the embed code is used as published.
            else -> config.embedCode
        }
        val zoom = config.scale

        // The Kotlin Boolean is written straight into the script as the literal `true` or `false`.
        return """
            <!DOCTYPE html>
            <html>
            <head>
            <meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">
            <style>
              html, body { margin:0; padding:0; width:100%; height:100%; background:$PAGE_BG; overflow:hidden; }
              #stage { position:absolute; top:0; left:0; width:100%; height:100%; display:flex;
                       align-items:center; justify-content:center; overflow:hidden; background:$PAGE_BG; }
              #zoom { width:100%; height:100%; overflow:hidden; transform:scale($zoom);
                      transform-origin:center; transition:transform 0.3s ease; }
              #zoom > iframe { width:100%; height:100%; display:block; box-sizing:border-box;
                               border:2px solid $BORDER_COLOR; border-radius:2px; background:#000; }
              #zoom > *:not(iframe) { max-width:100%; max-height:100%; }
            </style>
            </head>
            <body>
            <div id="stage"><div id="zoom">$body</div></div>
            <script>
            (function () {
              var M = $mute;
              function media() {
                try {
                  var vs = document.querySelectorAll('video, audio');
                  for (var i = 0; i < vs.length; i++) {
                    var el = vs[i];
                    if (el.muted !== M) { el.muted = M; }
                    if (M && el.volume > 0) { el.volume = 0; }
                    if (!M && el.volume < 1) { el.volume = 1; }
                    if (el.paused) {
                      var p = el.play();
                      if (p && p['catch']) { p['catch'](function () {}); }
                    }
                  }
                } catch (e) {}
              }
              function frames() {
                try {
                  var fs = document.getElementsByTagName('iframe');
                  for (var j = 0; j < fs.length; j++) {
                    var w = fs[j].contentWindow;
                    if (!w) { continue; }
                    try { w.postMessage(JSON.stringify({ event:'command', func: M ? 'mute' : 'unMute', args: [] }), '*'); } catch (e) {}
                    try { w.postMessage(JSON.stringify({ event:'command', func:'playVideo', args: [] }), '*'); } catch (e) {}
                    try { w.postMessage({ method:'setVolume', value: M ? 0 : 1 }, '*'); } catch (e) {}
                    try { w.postMessage({ method:'play' }, '*'); } catch (e) {}
                  }
                } catch (e) {}
              }
              function tick() { media(); frames(); }
              tick();
              document.addEventListener('DOMContentLoaded', tick);
              window.addEventListener('load', tick);
              setInterval(tick, 2000);
            })();
            </script>
            </body>
            </html>
        """.trimIndent()
    }

    private const val PAGE_BG = "#F9FAFB"
    private const val BORDER_COLOR = "#D1D5DB"
    private const val ALLOW_VALUE =
        "accelerometer; autoplay; clipboard-write; encrypted-media; gyroscope; " +
        "picture-in-picture; web-share; fullscreen"

    // -- internals ------------------------------------------------------------------

    private val IFRAME_TAG = Regex("""<iframe\b[^>]*>""", RegexOption.IGNORE_CASE)
    /**
     * The `\1` back-reference makes the closing quote match the opening one, so a `'` inside a
     * double-quoted value does not end it. An unquoted src is not matched.
     */
    private val SRC_ATTR = Regex("""\bsrc\s*=\s*(["'])(.*?)\1""", RegexOption.IGNORE_CASE)

    /** Every `<iframe src>` in the code, in document order. */
    private fun sourcesOf(embedCode: String): List<String> =
        IFRAME_TAG.findAll(embedCode)
            .mapNotNull { SRC_ATTR.find(it.value)?.groupValues?.getOrNull(2) }
            .map { unescapeAttr(it).trim() }
            .filter { it.isNotEmpty() }
            .toList()

    /** Hosts of known video players. */
    private val VIDEO_HOSTS = listOf(
        "youtube.com", "youtu.be", "youtube-nocookie.com",
        "vimeo.com", "dailymotion.com", "dai.ly",
        "twitch.tv", "facebook.com",
        "wistia.com", "wistia.net", "brightcove.net", "streamable.com",
        "jwplayer.com", "tiktok.com"
    )

    /** True when the url's host is one of [VIDEO_HOSTS] or a subdomain of one. */
    private fun isVideoHost(url: String?): Boolean {
        val host = hostOf(url) ?: return false
        return VIDEO_HOSTS.any { host == it || host.endsWith(".$it") }
    }

    /**
     * Adds autoplay, mute and loop parameters to YouTube, Vimeo and Dailymotion urls so
     * the player starts on its own in the requested mute state. Anything unrecognised
     * passes through untouched.
     */
    private fun tuneUrl(raw: String, mute: Boolean): String {
        val source = raw.trim()
        if (source.isEmpty()) return source
        // Protocol-relative src: assume https.
        val url = if (source.startsWith("//")) "https:$source" else source
        val uri = runCatching { Uri.parse(url) }.getOrElse {
            AppLogger.w(TAG, "unparseable embed src '$raw': ${it.message}")
            return url
        }
        val host = uri.host?.lowercase(Locale.ENGLISH)?.removePrefix("www.") ?: return url
        val muted = if (mute) "1" else "0"

        // Unrecognised hosts get the normalised url back, so a protocol-relative src still comes
        // out with "https:" added.
        return when {
            host == "youtu.be" || host.endsWith("youtube.com") || host.endsWith("youtube-nocookie.com") -> {
                val params = mutableMapOf(
                    "autoplay" to "1",
                    "mute" to muted,
                    "playsinline" to "1",
                    "enablejsapi" to "1",
                    "origin" to APP_ORIGIN,
                    "rel" to "0"
                )
                // YouTube loops a single video only with a playlist naming that video.
                YouTubeEmbed.videoId(url)?.let {
                    // Added only when YouTubeEmbed finds a video id. Otherwise the player is not
                    // asked to loop.
                    params["loop"] = "1"
                    params["playlist"] = it
                }
                withParams(uri, params, url)
            }
            host.endsWith("vimeo.com") -> {
                val params = mapOf(
                    "autoplay" to "1",
                    "muted" to muted,
                    "loop" to "1",
                    "playsinline" to "1"
                )
                withParams(uri, params, url)
            }
            host.endsWith("dailymotion.com") || host.endsWith("dai.ly") ->
                // Dailymotion takes `mute` as true/false.
                withParams(uri, mapOf("autoplay" to "1", "mute" to mute.toString()), url)
            else -> url
        }
    }

    /** The origin passed to YouTube alongside `enablejsapi`. */
    private const val APP_ORIGIN = "https://web.signage.example"

    /**
     * Merges [overrides] into the URL's query, dropping any existing parameter with the
     * same name (case-insensitively) so no key appears twice. Returns [fallback] if the
     * url cannot be rebuilt.
     */
    private fun withParams(uri: Uri, overrides: Map<String, String>, fallback: String): String =
        runCatching {
            // Every parameter is appended again after clearQuery. The ones being overridden are
            // skipped, and the overrides go last. For example "?autoplay=0&start=5" becomes
            // "?start=5&autoplay=1&mute=…". Repeated values of a kept key stay in order.
            val builder = uri.buildUpon().clearQuery()
            uri.queryParameterNames
                .filterNot { key -> overrides.keys.any { it.equals(key, ignoreCase = true) } }
                .forEach { key -> uri.getQueryParameters(key).forEach { builder.appendQueryParameter(key, it) } }
            overrides.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
            builder.build().toString()
        }.getOrElse {
            AppLogger.w(TAG, "could not re-write '$fallback': ${it.message}")
            fallback
        }

    private fun hostOf(url: String?): String? {
        val source = url?.trim().orEmpty()
        if (source.isEmpty()) return null
        val normalised = if (source.startsWith("//")) "https:$source" else source
        return runCatching { Uri.parse(normalised).host?.lowercase(Locale.ENGLISH)?.removePrefix("www.") }.getOrNull()
    }

    /** Turns HTML-escaped ampersands in an attribute value back into `&`. */
    private fun unescapeAttr(raw: String): String =
        raw.replace("&amp;", "&").replace("&#38;", "&").trim()

    /**
     * The result goes into a double-quoted attribute. A `"` is percent-encoded so it cannot end
     * the attribute early, and the url stays usable.
     */
    private fun escapeAttr(raw: String): String =
        raw.replace("&", "&amp;").replace("\"", "%22")

    // -- JSON plumbing ----------------------------------------------------------------

    /**
     * Collects every primitive in the preview JSON into one map keyed by the lowercased
     * letters and digits of its name, so fields are found by name regardless of casing,
     * anywhere within a few levels of nesting. The first value seen for a name wins.
     */
    private fun flatten(apps: JsonObject): Map<String, String> {
        val found = HashMap<String, String>()
        walk(apps, found, DEPTH)
        return found
    }

    private fun walk(node: JsonObject, found: MutableMap<String, String>, depth: Int) {
        // Keys are visited in object order and nested objects are descended into as they are met.
        // So a nested field can win over a same-named top-level key that comes later.
        for ((key, value) in node.entrySet()) {
            when {
                value.isJsonPrimitive -> {
                    val name = normalize(key)
                    // A key with no letters or digits normalises to empty and is ignored. JSON
                    // nulls and arrays are never primitives, so they are skipped.
                    if (name.isNotEmpty() && !found.containsKey(name)) {
                        found[name] = value.asString
                    }
                }
                // DEPTH 3 searches objects up to three levels below the app details object; deeper
                // ones are ignored.
                value.isJsonObject && depth > 0 -> walk(value.asJsonObject, found, depth - 1)
            }
        }
    }

    private fun text(fields: Map<String, String>, vararg names: String): String? {
        for (name in names) {
            // Names are tried in the given order. A value that is blank after trimming counts as
            // missing, and the next name is tried.
            val value = fields[normalize(name)]?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return null
    }

    /**
     * Drops case, separators and punctuation. "embed_Code", "Embed-code" and "embedCode" all
     * become "embedcode".
     */
    private fun normalize(key: String?): String =
        key.orEmpty().lowercase(Locale.ENGLISH).filter { it.isLetterOrDigit() }
}
