package com.evrodex.disploy.utils

import android.net.Uri
import com.google.gson.JsonObject
import com.evrodex.disploy.data.network.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.util.Locale

/**
 * Resolves the "Poster My Wall" app entry to something playable.
 *
 * The poster page is found in the entry's preview JSON, and the CDN is probed
 * for a published render of its design:
 *
 *  - an `<design>_screen.mp4` exists → **animated design** → played as video.
 *  - a still render exists (the page's `og:image`, else `<design>_screen.jpg`)
 *    → **still design** → shown as an image.
 *  - neither exists → the live poster page is shown in a WebView through
 *    [pageHtml].
 */
object PosterMyWallApp {

    const val BASE_URL = "https://www.postermywall.com/"

    private const val TAG = "PosterMyWallApp"

    /** Host that poster-builder links on [CDN_HOST] are rewritten to (see [pageUrlOf]). */
    private const val VIEW_HOST = "www.postermywall.com"

    /** CDN host that serves published renders and poster-builder links. */
    private const val CDN_HOST = "d1csarkz8obe9u.cloudfront.net"

    /** Desktop Chrome user agent sent when reading the poster page. */
    private const val DESKTOP_UA =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    /** Background colour of the display page. */
    private const val STAGE_BG = "#E0F2FE"

    /** How long to let the live poster page paint before revealing its layer. */
    private const val SETTLE_MS = 2500

    /** Give up on the live page and keep showing the cover. */
    private const val LIVE_TIMEOUT_MS = 12_000

    /**
     * CDN folder of published renders:
     *   `posterpreviews/<hash>_screen.jpg` and `posterpreviews/<hash>_screen.mp4`
     */
    private const val RENDER_BASE =
        "https://d1csarkz8obe9u.cloudfront.net/posterpreviews/"
    /**
     * Suffix of the published still render.
     */
    private const val IMAGE_SUFFIX = "_screen.jpg"

    /** Suffix of the published looping video render. */
    private const val VIDEO_SUFFIX = "_screen.mp4"

    /** Length of the day bucket appended by [stamped]. */
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    private const val FALLBACK_DESIGN_PX = 1080

    /** Ceiling for a dimension taken from the page. */
    private const val MAX_DESIGN_PX = 8192

    /** How many nested levels of the preview JSON [flatten] walks. */
    private const val DEPTH = 3

    /** The playable result of [configOf]. */
    data class Config(
        val hasData: Boolean = false,
        val pageUrl: String = "",
        val hash: String = "",
        val kind: Kind = Kind.PAGE,
        /** The flat-image URL when [kind] is [Kind.IMAGE], else empty. */
        val imageUrl: String = "",
        /** The looping-MP4 URL when [kind] is [Kind.VIDEO], else empty. */
        val videoUrl: String = "",
        /**
         * Logical pixel size of the design, used by [pageHtml] to lay out and
         * scale the live frame. 0 means the size could not be read: the page
         * then sizes by the cover image's own aspect.
         */
        val designWidth: Int = 0,
        val designHeight: Int = 0,
    ) {
        /** True only for the live-page branch. */
        val needsDecoder: Boolean get() = kind == Kind.PAGE

        /** Short key of what this config shows. */
        fun signature(): String = "$kind:$hash@${designWidth}x$designHeight"
    }

    /**
     * How a scene gets played:
     *  - [PAGE]  → last resort, the live poster page in a WebView.
     *  - [IMAGE] → the design's published still frame.
     *  - [VIDEO] → the design's published loop.
     */
    enum class Kind { PAGE, IMAGE, VIDEO }

    /** What the live poster page says about its own design. */
    private data class Design(
        val width: Int = 0,
        val height: Int = 0,
        /** The page's `og:image` URL; empty when the meta was not found. */
        val imageUrl: String = "",
    )

    // ── Resolution ──────────────────────────────────────────────────────────

    /**
     * Fetches the entry's app details, then the preview JSON they point at, and
     * returns that JSON's `apps` object. Throws when either step yields nothing.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): JsonObject {
        val details = NetworkClient.apiService.getAllAppDetails(
            mediaTypeId = mediaTypeId,
            mediaId = mediaId,
            userId = userId
        )
        /**
         * A blank url is treated the same as a missing one.
         */
        val previewUrl = details.data?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")

        AppLogger.i(TAG, "preview json → $previewUrl")

        val preview = NetworkClient.apiService.getPosterMyWallPreview(previewUrl)
        return preview.apps ?: throw IllegalStateException("Preview JSON carried no app details")
    }

    /**
     * Parses the resolved app details into a [Config]: finds the poster url and
     * design hash, then probes for a published video, then a still, and falls
     * back to the live page.
     */
    suspend fun configOf(apps: JsonObject?): Config {
        // hasData stays false, which marks the entry as having nothing to play.
        if (apps == null) return Config()

        val fields = flatten(apps)
        // The key order is the priority: "url" is used before any of the embed-code keys.
        val page = pageUrlOf(text(fields, "url", "iframeUrl", "iframe", "embedCode", "posterUrl", "link"))
        if (page.isEmpty()) {
            AppLogger.w(TAG, "no poster url in the preview JSON — keys=${fields.keys}")
            return Config()
        }
        val hash = hashOf(page)
        // Kind defaults to PAGE, so every early return below this is the live-page branch.
        val base = Config(hasData = true, pageUrl = page, hash = hash)

        if (hash.isEmpty()) {
            AppLogger.w(TAG, "no design hash in '$page' — the live page is all we have")
            // Without a hash no render can be probed, so the result is the live page with no known
            // size and no cover.
            return base.copy(designWidth = 0, designHeight = 0)
        }

        // Animated first; only when there is no video does the still image or
        // the live page get its turn.
        val video = probe(RENDER_BASE + hash + VIDEO_SUFFIX)
        if (video != null) {
            AppLogger.i(TAG, "resolved → animated design, ${video.take(140)}")
            return base.copy(kind = Kind.VIDEO, videoUrl = video)
        }

        // The page is fetched only when there is no video. This also avoids the HEAD probe for the
        // still when og:image is present.
        val design = describe(page)
        // The page's og:image is used as found, without a stamp; only a CDN still found by probe
        // carries ts/d.
        val image = design.imageUrl.takeIf { it.isNotEmpty() }
            ?: probe(RENDER_BASE + hash + IMAGE_SUFFIX)
        // The size is kept for IMAGE as well as PAGE, because pageHtml lays out the live frame
        // from it.
        val sized = base.copy(designWidth = design.width, designHeight = design.height)

        if (image != null) {
            AppLogger.i(TAG, "resolved → still design ${design.width}x${design.height}, ${image.take(140)}")
            return sized.copy(kind = Kind.IMAGE, imageUrl = image)
        }

        // Nothing published: the live page is the fallback.
        AppLogger.w(TAG, "no published render for $hash — falling through to the live page")
        return sized
    }

    /**
     * Reads the live poster page for its logical design size and its `og:image`
     * render. Best-effort: a failure leaves the size at 0 and the image empty.
     */
    private suspend fun describe(pageUrl: String): Design = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(pageUrl)
                .header("User-Agent", DESKTOP_UA)
                .get()
                .build()
            // use closes the response on every path, including the early return@use.
            NetworkClient.mediaOkHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    AppLogger.w(TAG, "HTTP ${response.code} reading the poster page")
                    return@use Design()
                }
                val html = response.body?.string().orEmpty()
                if (html.isEmpty()) return@use Design()

                // Only bare digits match; a quoted value such as "1080" in quotes is not read. The
                // first match of each key in the page is used.
                val design = Design(
                    width = pixels(POSTER_W.find(html)?.groupValues?.getOrNull(1)),
                    height = pixels(POSTER_H.find(html)?.groupValues?.getOrNull(1)),
                    imageUrl = unescapeAttr(OG_IMAGE.find(html)?.groupValues?.getOrNull(1).orEmpty())
                )
                AppLogger.i(TAG, "poster page → ${design.width}x${design.height} render=${design.imageUrl.take(120)}")
                design
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "could not read the poster page: ${e.message}")
            // This also covers an unusable url, which Request.Builder.url rejects with an
            // exception.
            Design()
        }
    }

    /**
     * Keeps only a plausible pixel value. Anything zero, negative or above
     * [MAX_DESIGN_PX] is treated as "not there".
     */
    internal fun pixels(raw: String?): Int {
        val value = raw?.trim()?.toIntOrNull() ?: return 0
        // " 1920 " gives 1920, while "0" and "9000" give 0. A digit run too long for Int makes
        // toIntOrNull return null, which also gives 0.
        return if (value in 1..MAX_DESIGN_PX) value else 0
    }

    /**
     * Design size as stated in the poster page's markup, matched per key since
     * the two values need not be adjacent.
     */
    private val POSTER_W = Regex("\"posterWidth\"\\s*:\\s*(\\d+)")
    private val POSTER_H = Regex("\"posterHeight\"\\s*:\\s*(\\d+)")

    /** The poster page's `og:image` URL. */
    private val OG_IMAGE =
        Regex("""<meta[^>]+og:image[^>]+content="([^"]+)"""", RegexOption.IGNORE_CASE)

    // ── Embed code → page url ───────────────────────────────────────────────

    /**
     * Pulls the poster page url out of the stored `<iframe … src="…">` embed
     * code; a bare url is accepted too. A missing scheme becomes https.
     * Poster-builder links on [CDN_HOST] are re-pointed at [VIEW_HOST]; any
     * other url is returned as is.
     */
    fun pageUrlOf(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return ""

        val asUrl = if (value.contains("<iframe", ignoreCase = true)) {
            sourceOf(value)
        } else {
            value
        }
        if (asUrl.isEmpty()) return ""
        val url = when {
            asUrl.startsWith("//") -> "https:$asUrl"
            "://" !in asUrl -> "https://$asUrl"
            else -> asUrl
        }

        val uri = try {
            Uri.parse(url)
        } catch (e: Exception) {
            AppLogger.w(TAG, "unparseable poster url '$raw': ${e.message}")
            return ""
        }
        // A url without a host yields "".
        val host = uri.host?.lowercase(Locale.ENGLISH) ?: return ""
        // Only poster-builder paths on the CDN host are rewritten.
        if (host != CDN_HOST ||
            uri.path?.contains("posterbuilder", ignoreCase = true) != true
        ) {
            return url
        }
        return uri.buildUpon()
            .scheme("https")
            .authority(VIEW_HOST)
            .build()
            .toString()
    }

    /**
     * Extracts the design hash from a poster page url: the segment after
     * `view` when there is one, else the last hash-shaped segment. Empty when
     * no hash-shaped candidate is found.
     */
    fun hashOf(url: String): String {
        val segments: List<String> = try {
            Uri.parse(url).pathSegments
        } catch (_: Exception) {
            return ""
        }
        val afterView = segments.indexOfFirst { it.equals("view", ignoreCase = true) }
        val candidate = when {
            // "view" must exist and not be the last segment. For /p/view/abc12345 the index is 1
            // and the size is 3, so the candidate is abc12345. A missing "view" gives -1, which
            // falls through to the last hash-shaped segment.
            afterView in 0 until segments.size - 1 -> segments[afterView + 1]
            else -> segments.lastOrNull { it.matches(HASH) }
        }
        // The segment after "view" is taken without a shape check, so it is re-checked here.
        return if (candidate != null && candidate.matches(HASH)) candidate else ""
    }

    /**
     * At least 8 characters, the first one alphanumeric, so short words such as "view" or "p"
     * never count as a hash.
     */
    private val HASH = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{7,}$")

    /**
     * src is searched inside each iframe tag only, so a src on another element is never picked.
     */
    private val IFRAME_TAG = Regex("""<iframe\b[^>]*>""", RegexOption.IGNORE_CASE)
    /**
     * The backreference makes the closing quote match the opening one. The lazy match stops at the
     * first such quote, and group 2 is the value.
     */
    private val SRC_ATTR = Regex("""\bsrc\s*=\s*(["'])(.*?)\1""", RegexOption.IGNORE_CASE)

    // ── Probing ─────────────────────────────────────────────────────────────

    /**
     * HEAD-probes a published render. Returns the [stamped] url on a 2xx
     * answer, and null on any other answer or on a failure.
     */
    private suspend fun probe(url: String): String? = withContext(Dispatchers.IO) {
        // Any exception, including an unusable url, ends as null, which is read as "no render".
        try {
            val request = Request.Builder()
                .url(url)
                .head()
                .build()
            NetworkClient.mediaOkHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A 404 here is the normal "not published" answer, so it is logged only at
                    // debug level.
                    AppLogger.d(TAG, "HTTP ${response.code} → ${url.substringAfterLast('/')}")
                    return@use null
                }
                // Last-Modified = publish time → a fresh URL per published
                // version, and a stable one until the next publish.
                stamped(url, response.headers.getDate("Last-Modified")?.time)
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "probe failed for $url: ${e.message}")
            null
        }
    }

    /**
     * Appends the publish time as epoch seconds and the current day bucket,
     * so each published version and each day gets a distinct URL.
     */
    internal fun stamped(url: String, modifiedMs: Long?): String {
        // A url that already has a query gets & instead of a second ?.
        val separator = if (url.contains('?')) "&" else "?"
        // A missing Last-Modified gives ts=0. 90,500 ms gives ts=90. The d bucket is epoch days,
        // so it changes at UTC midnight.
        val epochSeconds = (modifiedMs ?: 0L) / 1000L
        return "${url}${separator}ts=$epochSeconds&d=${System.currentTimeMillis() / DAY_MS}"
    }

    // ── HTML ────────────────────────────────────────────────────────────────

    /**
     * Builds the display page: the still image (if any) as a cover, with an
     * iframe of the live page laid out at the design's logical size, scaled to
     * fit and faded in once it has had time to paint. With a cover, a live page
     * that does not load within [LIVE_TIMEOUT_MS] is dropped.
     */
    fun pageHtml(config: Config): String {
        val url = escapeAttr(config.pageUrl)
        val image = if (config.imageUrl.isNotEmpty()) {
            "<img id=\"flat\" src=\"${escapeAttr(config.imageUrl)}\" alt=\"\">"
        } else {
            ""
        }
        // This is interpolated into the script as the JS literal true or false.
        val hasImage = config.imageUrl.isNotEmpty()
        val designWidth = config.designWidth
        val designHeight = config.designHeight
        // The script lays out the live frame at the design's logical size and scales it down into
        // a box that has the design's aspect. With a 1080x1350 design on a 1920x1080 screen, s =
        // min(1920/1080, 1080/1350) = 0.8, so the box is 864x1080 and the frame is 1080x1350 at
        // scale 0.8. With no stated size, a 540x960 cover gives k = 1080/960 = 1.125, so the frame
        // is 608x1080. k never drops below 1, so a 2000x1000 cover stays 2000x1000. With no size
        // and no cover, the frame takes the viewport size. correct() only grows the layout when
        // the iframe document can be read; a cross-origin page throws or gives null and is left
        // alone. Without a cover the frame is revealed on load and again after SETTLE, whichever
        // comes first. With a cover it waits SETTLE after load, and it is dropped on error or when
        // TIMEOUT passes first.
        return """
<!DOCTYPE html>
<html>
<head>
<meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">
<style>
  html, body { margin:0; padding:0; width:100%; height:100%; background:$STAGE_BG;
               overflow:hidden; -webkit-user-select:none; user-select:none; }
  ::-webkit-scrollbar { width:0; height:0; display:none; }
  #wrap { position:absolute; top:0; left:0; right:0; bottom:0; overflow:hidden;
          background:$STAGE_BG; }
  #box { position:absolute; top:50%; left:50%; width:100%; height:100%;
         -webkit-transform:translate(-50%,-50%); transform:translate(-50%,-50%);
         overflow:hidden; border:0; background:$STAGE_BG; }
  #flat { position:absolute; top:0; left:0; width:100%; height:100%; border:0;
          -o-object-fit:contain; object-fit:contain; display:block; }
  #frame { position:absolute; top:0; left:0; width:100%; height:100%; border:0;
           -webkit-transform-origin:0 0; transform-origin:0 0;
           opacity:0; -webkit-transition:opacity 0.45s linear; transition:opacity 0.45s linear; }
  #frame.on { opacity:1; }
  #live { display:block; width:100%; height:100%; border:0; margin:0; padding:0;
          background:transparent; pointer-events:none; }
</style>
</head>
<body>
<div id="wrap">
  <div id="box">
    $image
    <div id="frame">
      <iframe id="live" src="${url}" frameborder="0" scrolling="no"
              allow="autoplay; fullscreen" allowfullscreen></iframe>
    </div>
  </div>
</div>
<script>
(function () {
  var SETTLE = $SETTLE_MS;
  var TIMEOUT = $LIVE_TIMEOUT_MS;
  var MIN_LOGICAL = 1080;
  var HASFLAT = $hasImage;
  var DW = $designWidth, DH = $designHeight;
  var box = document.getElementById('box');
  var flat = document.getElementById('flat');
  var frame = document.getElementById('frame');
  var live = document.getElementById('live');
  var W = 0, H = 0, LW = 0, LH = 0;

  function logical() {
    if (DW > 0 && DH > 0) { return [DW, DH]; }
    if (W > 0 && H > 0) {
      var k = MIN_LOGICAL / Math.max(W, H);
      if (k < 1) { k = 1; }
      return [Math.round(W * k), Math.round(H * k)];
    }
    return [0, 0];
  }

  function place(cw, ch) {
    var bw = box.clientWidth, bh = box.clientHeight;
    if (!(cw > 0 && ch > 0 && bw > 0 && bh > 0)) { return; }
    var s = Math.min(bw / cw, bh / ch);
    LW = cw;
    LH = ch;
    frame.style.width = cw + 'px';
    frame.style.height = ch + 'px';
    frame.style.left = Math.round((bw - cw * s) / 2) + 'px';
    frame.style.top = Math.round((bh - ch * s) / 2) + 'px';
    frame.style.webkitTransform = 'scale(' + s + ')';
    frame.style.transform = 'scale(' + s + ')';
  }

  function fit() {
    var vw = window.innerWidth || document.documentElement.clientWidth || 0;
    var vh = window.innerHeight || document.documentElement.clientHeight || 0;
    if (vw <= 0 || vh <= 0) { return; }
    var l = logical();
    var aw = (DW > 0 && DH > 0) ? DW : W;
    var ah = (DW > 0 && DH > 0) ? DH : H;
    if (!(aw > 0 && ah > 0)) { aw = vw; ah = vh; }
    var s = Math.min(vw / aw, vh / ah);
    box.style.width = Math.round(aw * s) + 'px';
    box.style.height = Math.round(ah * s) + 'px';
    if (l[0] > 0) { place(l[0], l[1]); }
    else { place(vw, vh); }
  }

  function measure() {
    if (!flat) { return; }
    W = flat.naturalWidth || 0;
    H = flat.naturalHeight || 0;
    fit();
  }

  function correct() {
    var d = null;
    try { d = live.contentDocument; } catch (e) { return; }
    if (!d || !d.documentElement) { return; }
    var cw = 0, ch = 0;
    try {
      cw = Math.max(d.documentElement.scrollWidth || 0, d.body ? d.body.scrollWidth : 0);
      ch = Math.max(d.documentElement.scrollHeight || 0, d.body ? d.body.scrollHeight : 0);
    } catch (e) { return; }
    if (cw > LW + 2 || ch > LH + 2) { place(Math.max(cw, LW), Math.max(ch, LH)); }
  }

  function reveal() {
    correct();
    frame.className = 'on';
    setTimeout(correct, 1500);
  }

  function drop() {
    try { frame.parentNode.removeChild(frame); } catch (e) {}
  }

  fit();
  if (flat) {
    if (flat.complete) { measure(); }
    else { flat.onload = measure; flat.onerror = fit; }
  }
  window.addEventListener('resize', fit, false);
  setTimeout(fit, 1200);

  if (!HASFLAT) {
    live.onload = reveal;
    setTimeout(reveal, SETTLE);
  } else {
    var timer = setTimeout(drop, TIMEOUT);
    live.onload = function () {
      clearTimeout(timer);
      setTimeout(reveal, SETTLE);
    };
    live.onerror = function () { clearTimeout(timer); drop(); };
  }
})();
</script>
</body>
</html>
        """.trimIndent()
    }

    // ── Small helpers ───────────────────────────────────────────────────────

    private fun text(fields: Map<String, String>, vararg names: String): String? {
        for (name in names) {
            // The names go through normalize too, so "iframeUrl" matches a stored "iframe_url".
            val value = fields[normalize(name)]?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return null
    }

    /** First non-empty `src` of an `<iframe>` in the code, attribute-unescaped. */
    private fun sourceOf(code: String): String {
        return IFRAME_TAG.findAll(code)
            .mapNotNull { SRC_ATTR.find(it.value)?.groupValues?.getOrNull(2) }
            .map { unescapeAttr(it) }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
    }

    /** Turns `&amp;` and `&#38;` back into `&` and trims. */
    internal fun unescapeAttr(raw: String): String {
        // Only these two entity forms are decoded; others such as &quot; stay as they are.
        return raw.replace("&amp;", "&").replace("&#38;", "&").trim()
    }

    /**
     * The url is interpolated into a double-quoted HTML attribute, so `&` is
     * escaped and both quote characters are percent-encoded to keep them from
     * ending the attribute early.
     */
    private fun escapeAttr(raw: String): String {
        // Quotes become %22 and %27 rather than entities, so the url still works when it is read
        // back as a link.
        return raw.replace("&", "&amp;").replace("\"", "%22").replace("'", "%27")
    }

    /**
     * Collects the primitive leaves of the preview JSON under normalised keys,
     * first seen wins, down to [DEPTH] nested levels.
     */
    private fun flatten(apps: JsonObject): Map<String, String> {
        val out = HashMap<String, String>()
        walk(apps, out, DEPTH)
        return out
    }

    private fun walk(obj: JsonObject, out: HashMap<String, String>, depth: Int) {
        for ((key, value) in obj.entrySet()) {
            if (value.isJsonPrimitive) {
                val name = normalize(key)
                // Keys are compared after normalize, so "iframe_url" and "iframeUrl" collide.
                // Entries are visited in order, so a nested leaf met before a later outer key of
                // the same name wins.
                if (name.isNotEmpty() && !out.containsKey(name)) {
                    // Numbers and booleans are kept as their string form.
                    out[name] = value.asString
                }
            } else if (value.isJsonObject && depth > 0) {
                walk(value.asJsonObject, out, depth - 1)
            }
        }
    }

    /**
     * "Poster-URL" becomes "posterurl"; isLetterOrDigit also keeps non-ASCII letters.
     */
    private fun normalize(raw: String?): String =
        raw?.lowercase(Locale.ENGLISH)?.filter { it.isLetterOrDigit() }.orEmpty()
}
