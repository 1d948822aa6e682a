/*
 * Turns the CMS record for a media item into a Canva viewer URL and rotation numbers, and builds
 * the JavaScript that a WebView host injects to style that viewer and page through it. configFor
 * checks a two-minute cache; on a miss, resolve makes two network calls for the preview JSON, and
 * configOf flattens it and runs the link through embedUrlOf and the numbers through countOf and
 * secondsOf. The scripts keep page-global state: chromeJs keeps its own window object, and slideJs
 * creates window.__dpCanvaShow, which pauseJs stops. Re-running slideJs with the same numbers
 * leaves a running show untouched. The cache map is locked on every access.
 */
package com.evrodex.disploy.utils

import android.net.Uri
import android.os.SystemClock
import com.google.gson.JsonObject
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

/**
 * Resolves a Canva design assigned in the CMS and supplies the scripts that present it
 * in a WebView as a slideshow with a configurable slide count and per-slide duration.
 */
object CanvaApp {

    private const val TAG = "CanvaApp"
    /**
     * Matched case-insensitively anywhere in a canva.com path; canva.link paths are never checked
     * against it.
     */
    private const val DESIGN_PATH = "/design/"
    private const val CANVA_HOST = "canva.com"
    private const val SHORT_LINK_HOST = "canva.link"
    /**
     * Bare canva.com hosts are rewritten to this host, and inputs that start with a single '/' are
     * resolved against it.
     */
    private const val VIEW_HOST = "www.canva.com"
    /**
     * Appended as a bare query key only when the rebuilt URL text does not already contain it,
     * ignoring case.
     */
    private const val EMBED_FLAG = "embed"

    /**
     * @property hasData     whether the preview JSON carried a usable design link.
     * @property url         the design's embed URL; empty = nothing to play.
     * @property slideCount  pages to show. `0` = all.
     * @property durationSec seconds per page. `0` = no timed rotation.
     */
    data class Config(
        val hasData: Boolean = false,
        val url: String = "",
        val slideCount: Int = 0,
        val durationSec: Int = 0,
    ) {
        /** The per-slide period handed to [slideJs]; 0 = no rotation timer. */
        val durationMs: Int get() = durationSec.coerceIn(0, MaxSlideSeconds) * 1000

        fun signature(): String = "$url@${slideCount}slides:${durationSec}s"
    }

    /** How deep nested objects of the preview JSON are searched for fields. */
    private const val MaxFindDepth = 3

    /** Bounds on values a mistyped CMS field could drive the timer with. */
    private const val MinSlideCount = 1
    /**
     * countOf clamps to this, so a CMS count of 900 becomes 500.
     */
    private const val MaxSlideCount = 500
    /**
     * One hour; both secondsOf and durationMs clamp to it, so the timer period never exceeds
     * 3,600,000 ms.
     */
    private const val MaxSlideSeconds = 3_600

    /** Longest a visible, still-playing video may hold back a slide change. */
    private const val VideoHoldCap = 300_000

    /** Timings baked into the injected scripts. */
    private const val HoldMaxMs = 9000
    /**
     * chromeJs polls at this rate. The design counts as painted once main is at least 8×8 px and
     * holds a loaded image or more than 40 elements, or once HoldMaxMs (9 s) has passed since the
     * first injection; then the hold class is removed for good. slideJs's watch loop runs at the
     * same rate.
     */
    private const val WatchPeriodMs = 400
    /**
     * After the design is revealed, chromeJs dispatches one resize event at once and a second one
     * this long later.
     */
    private const val RefitMs = 1200
    /**
     * Length of the CSS opacity fade on main when the hold class is removed.
     */
    private const val TurnMs = 260
    /**
     * How long watch waits after a hash move before it compares the slider's aria-valuenow with
     * the wanted page; a mismatch switches the show to pressing the viewer's page buttons.
     */
    private const val VerifyAfterMs = 1500
    /**
     * Click interval of the stepper. Each press moves one page, and the stepper stops when the
     * slider agrees, when the slider reads 0, or after 81 presses.
     */
    private const val StepPeriodMs = 160

    /** Delays of the re-arm ladder that re-injects [slideJs]. */
    val ARM_DELAYS_MS = longArrayOf(1500, 2500, 4500, 9000)

    /** How long a resolved [Config] may be reused before the CMS is asked again. */
    private const val ConfigTtlMs = 120_000L

    /**
     * Captures the src of the first iframe tag, single- or double-quoted, wherever src sits among
     * its attributes.
     */
    private val IFRAME_SRC_REGEX =
        Regex("<iframe[^>]*\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)

    /**
     * Finds the first http(s) URL on canva.com, canva.link or their subdomains in free text,
     * stopping at whitespace, quotes or angle brackets.
     */
    private val BARE_DESIGN_URL_REGEX =
        Regex("""https?://(?:[\w-]+\.)*canva\.(?:com|link)/[^\s"'<>]+""", RegexOption.IGNORE_CASE)

    /**
     * Maps a media/user key to the elapsed-realtime stamp taken before resolving and the resulting
     * config. Entries are only overwritten or cleared by forget(), never removed on expiry.
     */
    private val configs = HashMap<String, Pair<Long, Config>>()

    /**
     * Resolves the design for a media. The cache is keyed on all three coordinates, and
     * only configs that carry a design are cached.
     */
    suspend fun configFor(mediaTypeId: Int, mediaId: Int, userId: Int): Config {
        // Example: media type 7, media 42 and user 3 give 7/42/3; the same media for another user
        // is cached separately.
        val key = "$mediaTypeId/$mediaId/$userId"
        // Elapsed realtime keeps counting through sleep and ignores wall-clock changes, so TTL
        // checks survive a clock adjustment.
        val now = SystemClock.elapsedRealtime()
        synchronized(configs) {
            // A hit younger than ConfigTtlMs (two minutes) is returned directly; an older one
            // falls through and is overwritten after a fresh resolve.
            configs[key]?.let { (at, config) ->
                if (now - at < ConfigTtlMs) {
                    AppLogger.d(TAG, "reusing resolved design for $key → ${config.signature()}")
                    return config
                }
            }
        }
        // The network calls run outside the lock, so two callers that miss together both resolve,
        // and the later write wins. Exceptions from resolve reach the caller, and nothing is
        // cached.
        return configOf(resolve(mediaTypeId, mediaId, userId)).also {
            // Configs without data are not stored, so an unassigned or unusable design is fetched
            // again on every play.
            if (it.hasData) synchronized(configs) { configs[key] = now to it }
        }
    }

    /** Drops the cached designs, so the next play resolves again from the CMS. */
    fun forget() {
        synchronized(configs) {
            // Returning on an empty cache skips the log line below.
            if (configs.isEmpty()) return
            configs.clear()
        }
        AppLogger.i(TAG, "dropped cached designs — the next play re-resolves from the CMS")
    }

    /**
     * Resolves the design in two calls: `GetAllAppDetails` yields the URL of the preview
     * JSON, and that JSON carries the app details.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): JsonObject {
        // The first call returns an envelope whose data field is the preview JSON's URL; a null or
        // blank one throws IllegalStateException through error().
        val details = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        val previewUrl = details.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $previewUrl")
        // The second call fetches that URL. A missing apps object also throws, so callers get
        // either a JsonObject or an exception.
        return NetworkClient.apiService.getCanvaPreview(previewUrl).apps
            ?: error("Preview JSON carried no app details")
    }

    /**
     * Pulls what the player needs out of the preview blob: the URL to present and the
     * two numbers that shape the rotation. Each is looked up under several field names.
     */
    fun configOf(apps: JsonObject?): Config {
        // Null details yield an empty Config, which configFor does not cache.
        if (apps == null) return Config()
        // Flattening first lets fields nested up to three object levels deep be found by name
        // alone.
        val popped = apps.flatten()
        // Each value is cut to 120 characters for the log.
        AppLogger.d(TAG, "preview fields → ${
            popped.entries.joinToString(", ") { (k, v) -> "$k=${v.take(120)}" }
        }")

        // Names are tried in order and the first non-blank one wins: with a blank url and a filled
        // embedCode, the embed code is used. If embedUrlOf rejects that value, later names are not
        // tried.
        val url = embedUrlOf(
            text(
                popped, "url", "canvaUrl", "designUrl", "link", "embedUrl", "embedCode",
                "embedHtml", "embedLink", "smartEmbed", "smartEmbedUrl", "smartEmbedLink", "smartEmbedCode",
                "shareUrl", "shareLink", "shortLink", "shortUrl", "publicViewLink", "publicLink", "viewLink",
                "iframe", "iframeUrl", "iframeCode", "html", "code", "src",
            )
        )
        // Any rejection by embedUrlOf, such as a non-Canva host, makes the whole config dataless.
        if (url.isEmpty()) {
            AppLogger.w(TAG, "no canva design/embed link found in the preview JSON — keys=${popped.keys}")
            return Config()
        }
        // Missing or unparseable numbers come out as 0, which slideJs reads as all pages and no
        // timed rotation.
        val config = Config(
            hasData = true,
            url = url,
            slideCount = countOf(text(popped, "slideCount", "count", "slides", "pageCount")),
            durationSec = secondsOf(
                text(popped, "durationInSec", "durationInSecond", "timeItemDuration", "slideDuration", "duration")
            ),
        )
        AppLogger.i(TAG, "resolved → ${config.signature()}")
        return config
    }

    /**
     * Reduces whatever shape the CMS handed us to a https canva.com design link or a
     * canva.link short link carrying the `embed` flag, or empty.
     *
     * canva.com `/edit` links are turned into `/view` links, and a bare `canva.com` host
     * is moved to `www.canva.com`.
     */
    fun embedUrlOf(raw: String?): String {
        // Null, empty and whitespace-only input all give an empty result.
        val input = raw?.trim().orEmpty()
        if (input.isEmpty()) return ""

        // A stored <iframe> snippet contributes its src; HTML entities are decoded.
        val candidate = unescape(extractCandidate(input)).trim()
        // Empty here, for example, when an iframe's src holds only spaces.
        if (candidate.isEmpty()) return ""

        // Protocol-relative and scheme-less links are read as https; a bare path is taken
        // as one on the view host.
        val absolute = when {
            candidate.startsWith("//") -> "https:$candidate"
            "://" in candidate -> candidate
            candidate.startsWith("/") -> "https://$VIEW_HOST$candidate"
            else -> "https://$candidate"
        }
        // Any exception from parsing rejects the link instead of propagating.
        val uri = try { Uri.parse(absolute) } catch (e: Exception) {
            AppLogger.w(TAG, "unparseable canva url '$raw': ${e.message}")
            return ""
        }
        // Lower-casing makes the host checks case-insensitive. A URL with no host yields an empty
        // string, which fails both tests.
        val host = uri.host?.lowercase(Locale.ENGLISH).orEmpty()
        val onCanva = host == CANVA_HOST || host.endsWith(".$CANVA_HOST")
        val onCanvaLink = host == SHORT_LINK_HOST || host.endsWith(".$SHORT_LINK_HOST")
        if (!onCanva && !onCanvaLink) {
            AppLogger.w(TAG, "'$raw' is not a canva.com or canva.link link")
            return ""
        }
        val path = uri.path.orEmpty()
        // Only canva.com links must contain /design/; canva.link short links pass with any path.
        if (onCanva && !path.contains(DESIGN_PATH, ignoreCase = true)) {
            AppLogger.w(TAG, "'$raw' is not a canva design link")
            return ""
        }

        // The scheme is forced to https, so an http link comes out as https. Any #fragment is
        // dropped, and the query string is kept.
        val builder = uri.buildUpon()
            .scheme("https")
            .fragment(null)

        // Only canva.com links are rewritten; canva.link short links are kept as they are.
        if (onCanva) {
            // Example: /design/X/edit and /design/X/edit/ both become /design/X/view; every other
            // path is left as it is.
            when {
                path.endsWith("/edit") -> path.removeSuffix("edit") + "view"
                path.endsWith("/edit/") -> path.removeSuffix("edit/") + "view"
                else -> path
            }.also { viewPath ->
                builder.authority(if (host == CANVA_HOST) VIEW_HOST else uri.host)
                // The path is reset only when it changed; otherwise the builder keeps the original
                // encoded path.
                if (viewPath != path) builder.path(viewPath)
            }
        }

        val public = builder.build().toString()
        return if (public.contains(EMBED_FLAG, ignoreCase = true)) public
        else "$public${if ('?' in public) '&' else '?'}$EMBED_FLAG"
    }

    /**
     * Order of preference: an iframe's src, then the first Canva URL in the text, then the raw
     * input unchanged for embedUrlOf to check.
     */
    private fun extractCandidate(raw: String): String {
        // The src attribute of a stored <iframe> snippet.
        IFRAME_SRC_REGEX
            .find(raw)
            ?.groupValues
            ?.get(1)
            ?.let { return it }

        // Otherwise the first canva.com or canva.link URL inside the text.
        BARE_DESIGN_URL_REGEX
            .find(raw)
            ?.value
            ?.let { return it }

        // Reached for input that matches neither pattern, such as a scheme-less
        // canva.com/design/X, which embedUrlOf then prefixes with https.
        return raw
    }

    /**
     * Because &amp; is replaced first, a double-escaped &amp;quot; ends up as a plain quote.
     */
    private fun unescape(raw: String): String = raw
        .replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&apos;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")

    /** Whether [url] names the document [current] shows, ignoring any fragment. */
    fun isSameDocument(url: String?, current: String): Boolean {
        // An empty current document never matches, not even an empty url.
        if (current.isEmpty()) return false
        val text = url?.trim().orEmpty()
        if (text.isEmpty()) return false
        return text.substringBefore('#') == current.substringBefore('#')
    }

    /** Collects the primitive fields of the tree under normalised names; the first found wins. */
    private fun JsonObject.flatten(): Map<String, String> {
        // Holds the first value seen for each normalised key, so the JSON's entry order decides
        // which duplicate wins.
        val out = HashMap<String, String>()
        // A depth of 3 searches the root plus three nested object levels; at depth 0 primitives
        // are still collected but objects are not entered.
        walk(this, out, MaxFindDepth)
        return out
    }

    private fun walk(node: JsonObject, out: HashMap<String, String>, depth: Int) {
        // Depth-first in entry order, so a nested field listed before a top-level field of the
        // same normalised name wins over it.
        for ((rawKey, child) in node.entrySet()) {
            // Arrays and JSON nulls are neither primitive nor object here, so their contents are
            // skipped.
            if (child.isJsonPrimitive) {
                val key = rawKey.normalised
                // asString turns numbers and booleans into text, so 10 becomes "10". Keys that
                // normalise to empty are ignored.
                if (key.isNotEmpty() && key !in out) out[key] = child.asString
            } else if (child.isJsonObject && depth > 0) {
                walk(child.asJsonObject, out, depth - 1)
            }
        }
    }

    /** The first non-blank value among [names], trimmed. */
    private fun text(fields: Map<String, String>, vararg names: String): String? {
        for (name in names) {
            // Lookup names are normalised the same way as the flattened keys, so smartEmbedUrl
            // matches smart_embed_url or Smart-Embed-URL.
            val found = fields[name.normalised]?.trim()
            // Values that are blank after trimming are skipped, so a later name can supply the
            // field.
            if (!found.isNullOrEmpty()) return found
        }
        return null
    }

    /** The digits of [raw] as a slide count, capped; 0 when absent or below one. */
    fun countOf(raw: String?): Int {
        // Non-digits are dropped before parsing, so "12 slides" gives 12. Text with no digits, or
        // a digit run too long for Int, gives 0.
        val n = raw?.trim()?.takeIf { it.isNotEmpty() }
            ?.filter { it.isDigit() }
            ?.toIntOrNull() ?: return 0
        // Examples: 0 gives 0 (all pages), 7 gives 7, and 900 gives 500.
        return if (n < MinSlideCount) 0 else n.coerceAtMost(MaxSlideCount)
    }

    /** [raw] as whole seconds per slide, capped; 0 when absent or not positive. */
    fun secondsOf(raw: String?): Int {
        // Only digits and dots survive, so "15s" reads 15 and "2.5" reads 2.5; text left with two
        // dots fails to parse and gives 0.
        val n = raw?.trim()?.takeIf { it.isNotEmpty() }
            ?.filter { it.isDigit() || it == '.' }
            ?.toDoubleOrNull() ?: return 0
        if (n <= 0) return 0
        // The fraction is truncated: 2.5 gives 2, 0.5 passes the check above but gives 0, and 7200
        // gives 3600.
        return n.toInt().coerceIn(0, MaxSlideSeconds)
    }

    /** Lower-cased, with everything but letters and digits dropped. */
    private val String?.normalised: String
        get() = this?.lowercase(Locale.ENGLISH)?.filter { it.isLetterOrDigit() } ?: ""

    /* -------------------- the injected chrome -------------------- */

    /**
     * Styles the viewer page for a screen and keeps the design hidden until it has
     * painted, or until the hold runs out.
     */
    fun chromeJs(): String = """
(function () {
  var HOLD_MAX = $HoldMaxMs;
  var WATCH = $WatchPeriodMs;
  var REFIT = $RefitMs;
  var TURN = $TurnMs;
  var doc = document;
  var root = doc.documentElement;

  function style() {
    var id = '__dpcv_css';
    if (doc.getElementById(id)) { return; }
    var s = doc.createElement('style');
    s.id = id;
    s.textContent =
      'html,body{margin:0!important;padding:0!important;width:100%!important;height:100%!important;' +
      'overflow:hidden!important;background:#07080b!important;' +
      '-webkit-user-select:none!important;user-select:none!important;' +
      '-webkit-tap-highlight-color:transparent!important;}' +
      'body{background-image:radial-gradient(ellipse at 50% 42%,#191c22 0%,#0b0d11 58%,#050608 100%)!important;' +
      'background-repeat:no-repeat!important;background-attachment:fixed!important;}' +
      '::-webkit-scrollbar{width:0!important;height:0!important;display:none!important;}' +
      'footer{display:none!important;}' +
      'div[data-is-layer-marker]{display:none!important;}' +
      '[role="dialog"],[role="alertdialog"],[role="tooltip"]{display:none!important;}' +
      'main{background:transparent!important;outline:none!important;' +
      '-webkit-transition:opacity ' + TURN + 'ms linear!important;' +
      'transition:opacity ' + TURN + 'ms linear!important;}' +
      'html.__dpcv_hold main{opacity:0!important;}' +
      '#__dpcv_rail{position:fixed!important;left:2.2%!important;right:2.2%!important;' +
      'bottom:2.2%!important;height:5px!important;margin:0!important;padding:0!important;' +
      'display:-webkit-box!important;display:flex!important;z-index:2147483000!important;' +
      'pointer-events:none!important;opacity:1;' +
      '-webkit-transition:opacity 400ms linear;transition:opacity 400ms linear;}' +
      'html.__dpcv_hold #__dpcv_rail{opacity:0!important;}' +
      '#__dpcv_rail i{-webkit-box-flex:1!important;-webkit-flex:1 1 0!important;flex:1 1 0!important;' +
      'min-width:0!important;height:100%!important;margin:0 2px!important;padding:0!important;' +
      'border-radius:3px!important;background:#ffffff!important;opacity:0.22;' +
      '-webkit-transition:opacity 260ms linear;transition:opacity 260ms linear;}' +
      '#__dpcv_rail i.on{opacity:1;}';
    (doc.head || root).appendChild(s);
  }

  function refit() {
    try { window.dispatchEvent(new Event('resize')); return; } catch (e) {}
    try {
      var ev = doc.createEvent('Event');
      ev.initEvent('resize', true, true);
      window.dispatchEvent(ev);
    } catch (e2) {}
  }

  function painted() {
    var m = doc.querySelector('main');
    if (!m) { return false; }
    var r = m.getBoundingClientRect();
    if (r.width < 8 || r.height < 8) { return false; }
    var imgs = m.getElementsByTagName('img');
    for (var i = 0; i < imgs.length; i++) {
      if (imgs[i].complete && imgs[i].naturalWidth > 0) { return true; }
    }
    return m.getElementsByTagName('*').length > 40;
  }

  style();

  var H = window.__dpCanvaChrome;
  if (!H) {
    H = window.__dpCanvaChrome = { born: Date.now(), shown: 0, timer: 0 };
    try { root.classList.add('__dpcv_hold'); } catch (e) {}
  }
  if (H.shown) { return; }
  if (H.timer) { try { clearInterval(H.timer); } catch (e) {} }

  H.timer = setInterval(function () {
    style();
    if (!painted() && Date.now() - H.born < HOLD_MAX) { return; }
    H.shown = 1;
    try { clearInterval(H.timer); } catch (e) {}
    H.timer = 0;
    try { root.classList.remove('__dpcv_hold'); } catch (e) {}
    refit();
    setTimeout(refit, REFIT);
  }, WATCH);
})();""".trimIndent()

    /* -------------------- the slideshow -------------------- */

    /**
     * The slideshow: rotates the viewer by writing the URL hash and verifies each move;
     * a move the viewer ignored switches to pressing the viewer's own page controls.
     * Re-injecting the same numbers is a no-op, new numbers re-arm the show.
     */
    fun slideJs(config: Config): String {
        // In the script, limit() uses COUNT when it is positive, capped at the slider's
        // aria-valuemax, and otherwise that maximum. COUNT 8 on a 5-page deck rotates over 5; with
        // no slider found, COUNT alone decides. The progress rail gets one bar per slider page,
        // lit up to the current slide, and is hidden below two pages.
        val count = config.slideCount
        // With a period of 0, no tick interval starts, so the show only keeps visible videos
        // playing and watches the page position. Each tick moves to (n % max) + 1, so 3 of 3 wraps
        // to 1, and bumps lap, which lets an ended clip replay only after the rotation comes back.
        // While a visible clip has more than 0.3 s left, the tick adds MS to held and skips the
        // move until held reaches VideoHoldCap; with 10,000 ms slides, that is up to 30 deferred
        // ticks.
        val period = config.durationMs
        // Armed state with the same COUNT and MS returns at once; otherwise the old intervals are
        // cleared and the state rebuilt, and any prior state skips the synthetic resize. A hash
        // move to #n is checked VerifyAfterMs later, and a mismatch sets mode 1, where the stepper
        // presses Next or Previous page. If a button is missing, mode drops back to hash moves.
        // pauseJs clears the three intervals and sets armed to 0, so the next injection re-arms
        // even with unchanged numbers.
        return """
(function () {
  var COUNT = $count;
  var MS = $period;
  var WATCH = $WatchPeriodMs;
  var VERIFY = $VerifyAfterMs;
  var STEP = $StepPeriodMs;
  var HOLD = $VideoHoldCap;
  var doc = document;

  function log(m) { try { console.log('__dp canva ' + m); } catch (e) {} }

  var P = window.__dpCanvaShow;
  // Re-injecting the SAME numbers is a no-op — that is what makes the arm ladder and the
  // page-start/page-finish injections safe to fire over and over. New numbers are not: an
  // edit to slide count or seconds-per-slide in the CMS reaches a design that is already
  // running as nothing but a fresh slideJs, and re-arming right here is the only way it can
  // ever take effect. Bailing on `armed` alone is what pinned a live show to the numbers it
  // happened to boot with.
  if (P && P.armed && P.count === COUNT && P.ms === MS) { return; }
  if (P && P.armed) { log('numbers changed — re-arming'); }
  if (P) {
    if (P.timer) { try { clearInterval(P.timer); } catch (e) {} }
    if (P.watch) { try { clearInterval(P.watch); } catch (e) {} }
    if (P.step) { try { clearInterval(P.step); } catch (e) {} }
  }
  // ANY earlier state means this document is already loaded and already fitted — coming back
  // from a park and being re-armed in place are both returns, and neither may refit.
  var back = !!P;

  var S = window.__dpCanvaShow = {
    n: 1, timer: 0, watch: 0, step: 0, mode: 0, at: 0,
    tries: 0, said: 0, railN: 0, railMax: 0, armed: 1, parked: 0,
    dial: null, bar: null, max: 0, now: 0,
    count: COUNT, ms: MS, lap: 0, held: 0, hit: -1
  };

  function alive(el) {
    var body = doc.body;
    return !!(el && body && body.contains(el));
  }

  // The whole viewer state comes out of ONE cached node. This used to be four
  // querySelector('[role="slider"][aria-valuemax]') calls per 400ms tick, and an
  // attribute selector has no index behind it — every call walked a Canva design's
  // entire DOM. That walk, 10 times a second, forever, is what made the page feel
  // like it was chewing through the panel's CPU while the design just sat there.
  function read() {
    var el = S.dial;
    // Re-queried only when the cached node has left the document or stopped carrying the
    // count — otherwise a viewer that swapped its slider out would strand us on a dead node.
    if (!alive(el) || el.getAttribute('aria-valuemax') === null) {
      el = doc.querySelector('[role="slider"][aria-valuemax]');
      S.dial = el;
    }
    if (!el) { S.max = 0; S.now = 0; return; }
    var max = parseInt(el.getAttribute('aria-valuemax'), 10);
    var now = parseInt(el.getAttribute('aria-valuenow'), 10);
    S.max = isNaN(max) || max < 1 ? 0 : max;
    S.now = isNaN(now) || now < 1 ? 0 : now;
  }

  function limit() {
    var total = S.max;
    var want = COUNT > 0 ? COUNT : total;
    if (want <= 0) { want = total; }
    if (total > 0 && want > total) { want = total; }
    return want > 0 ? want : 1;
  }

  function spread() {
    return S.max > 0 ? S.max : limit();
  }

  function refit() {
    try { window.dispatchEvent(new Event('resize')); return; } catch (e) {}
    try {
      var ev = doc.createEvent('Event');
      ev.initEvent('resize', true, true);
      window.dispatchEvent(ev);
    } catch (e2) {}
  }

  function press(label) {
    var b = doc.querySelector('[aria-label="' + label + '"]');
    if (!b) { return false; }
    try { b.click(); return true; } catch (e) { return false; }
  }

  function rail(max) {
    var body = doc.body;
    if (!body) { return; }
    var el = S.bar;
    if (!alive(el)) {
      el = doc.getElementById('__dpcv_rail');
      S.bar = el;
    }
    if (max < 2) {
      if (el && el.style.display !== 'none') { el.style.display = 'none'; }
      return;
    }
    if (!el) {
      el = doc.createElement('div');
      el.id = '__dpcv_rail';
      body.appendChild(el);
      S.bar = el;
      S.railMax = 0;
    }
    if (el.parentNode !== body) { body.appendChild(el); }
    if (el.style.display === 'none') { el.style.display = ''; }
    if (S.railMax !== max) {
      while (el.firstChild) { el.removeChild(el.firstChild); }
      for (var i = 0; i < max; i++) { el.appendChild(doc.createElement('i')); }
      S.railMax = max;
      S.railN = 0;
    }
    if (S.railN === S.n) { return; }
    S.railN = S.n;
    var kids = el.childNodes;
    for (var j = 0; j < kids.length; j++) {
      kids[j].className = j < S.n ? 'on' : '';
    }
  }

  // evaluateJavascript only ever lands in the TOP document, so a design surface that Canva
  // renders inside a frame of its own is invisible to getElementsByTagName here — the pump
  // would sit there looking at an empty page while the video it wants is one level down.
  // Cross-origin frames throw on contentDocument and are skipped.
  function docs() {
    var out = [doc];
    var f;
    try { f = doc.getElementsByTagName('iframe'); } catch (e) { return out; }
    for (var i = 0; i < f.length && out.length < 6; i++) {
      try {
        var d = f[i].contentDocument;
        if (d && d.getElementsByTagName) { out.push(d); }
      } catch (e2) {}
    }
    return out;
  }

  function videos() {
    var d = docs();
    var out = [];
    for (var i = 0; i < d.length; i++) {
      var v;
      try { v = d[i].getElementsByTagName('video'); } catch (e) { continue; }
      for (var j = 0; j < v.length; j++) { out.push(v[j]); }
    }
    return out;
  }

  function shown(el) {
    var r;
    try { r = el.getBoundingClientRect(); } catch (e) { return false; }
    if (r.width < 8 || r.height < 8) { return false; }
    // Measured against the element's OWN window, so a video inside a frame is judged by that
    // frame's viewport rather than the TV's.
    var win = (el.ownerDocument && el.ownerDocument.defaultView) || window;
    var w = win.innerWidth || 0;
    var h = win.innerHeight || 0;
    return r.right > 0 && r.bottom > 0 && r.left < w && r.top < h;
  }

  // Reports what the viewer ACTUALLY built, because everything above is guesswork until the
  // real DOM is on the record: whether a <video> exists at all, which frame it is in, whether
  // it has a source, and whether Chromium thinks it is playable. Forwarded to AppLogger by
  // SignageWebChromeClient like every other __dp line.
  function probe(tag) {
    var d = docs();
    var v = videos();
    log('probe(' + tag + ') url=' + String(location.href || '').substring(0, 140) +
      ' frames=' + d.length +
      ' video=' + v.length +
      ' img=' + doc.getElementsByTagName('img').length +
      ' canvas=' + doc.getElementsByTagName('canvas').length +
      ' iframe=' + doc.getElementsByTagName('iframe').length +
      ' playbtn=' + (doc.querySelector('[aria-label="Play"]') ? 'y' : 'n') +
      ' max=' + S.max + ' now=' + S.now);
    for (var i = 0; i < v.length && i < 4; i++) {
      var el = v[i];
      var r = el.getBoundingClientRect();
      log('probe(' + tag + ') video' + i +
        ' paused=' + el.paused + ' ended=' + el.ended + ' muted=' + el.muted +
        ' ready=' + el.readyState + ' net=' + el.networkState +
        ' t=' + (el.currentTime || 0) + '/' + (el.duration || 0) +
        ' box=' + Math.round(r.width) + 'x' + Math.round(r.height) +
        ' shown=' + (shown(el) ? 'y' : 'n') +
        ' err=' + (el.error ? el.error.code : '-') +
        ' src=' + String(el.currentSrc || el.src || '').substring(0, 110));
    }
  }

  function start(el) {
    var p;
    try { p = el.play(); } catch (e) { return; }
    // Sound is left exactly as the design authored it. Muting happens only after play() has
    // actually been refused — a silent clip that plays beats a frozen first frame.
    if (p && p.catch) {
      p.catch(function () {
        try {
          el.muted = true;
          var q = el.play();
          if (q && q.catch) { q.catch(function () {}); }
        } catch (e2) {}
      });
    }
  }

  // Canva puts a design's video pages on the page as real <video> elements, and in the embed
  // viewer they just sit there: nothing on a signage TV ever gives the page the gesture the
  // viewer waits for, so an assigned video showed as its poster frame and never moved. Every
  // video on the page currently on screen is started here and kept started; the ones on the
  // pages either side are paused, because the panel has one hardware decoder worth spending
  // and only the visible page has earned it.
  // Returns 1 while a video that IS on screen is still not rolling, which is the only
  // condition under which the viewer's own play control is worth reaching for.
  function pump() {
    var v = videos();
    var stuck = 0;
    for (var i = 0; i < v.length; i++) {
      var el = v[i];
      if (!el.__dpv) {
        el.__dpv = 1;
        try { el.setAttribute('playsinline', ''); el.playsInline = true; } catch (e) {}
        try { el.autoplay = true; el.preload = 'auto'; } catch (e2) {}
      }
      if (!shown(el)) {
        if (!el.paused) { try { el.pause(); } catch (e3) {} }
        continue;
      }
      if (el.ended) {
        // Replayed only once the rotation has moved on and come back — a clip shorter than
        // its slide would otherwise restart the instant it finished and then hold the slide
        // hostage through running() below, forever. A design that never rotates (one page,
        // or no duration at all) is the opposite case and simply loops.
        if (MS > 0 && limit() > 1 && el.__dpAt === S.lap) { continue; }
        el.__dpAt = S.lap;
        try { el.currentTime = 0; } catch (e4) {}
        start(el);
        stuck = 1;
        continue;
      }
      el.__dpAt = S.lap;
      if (el.paused) { start(el); stuck = 1; }
    }
    return stuck;
  }

  // A page carrying video is never cut off mid-clip: the slide timer defers while a visible
  // video still has runway left.
  function running() {
    var v = videos();
    for (var i = 0; i < v.length; i++) {
      var el = v[i];
      if (el.paused || el.ended || !shown(el)) { continue; }
      var d = el.duration;
      if (!d || isNaN(d) || !isFinite(d)) { return true; }
      if (el.currentTime < d - 0.3) { return true; }
    }
    return false;
  }

  function stepper() {
    if (S.step) { return; }
    S.tries = 0;
    S.step = setInterval(function () {
      read();
      var cur = S.now;
      if (cur <= 0 || cur === S.n || S.tries++ > 80) {
        try { clearInterval(S.step); } catch (e) {}
        S.step = 0;
        return;
      }
      if (!press(S.n > cur ? 'Next page' : 'Previous page')) {
        try { clearInterval(S.step); } catch (e2) {}
        S.step = 0;
        S.mode = 0;
        S.at = 0;
        if (S.said < 3) { S.said++; log('viewer controls are gone — back to url page moves'); }
      }
    }, STEP);
  }

  function go(n) {
    if (S.mode === 1) {
      S.at = 0;
      stepper();
      return;
    }
    var want = '#' + n;
    if (location.hash !== want) {
      try { location.hash = want; } catch (e) { log('hash move failed: ' + e); }
    }
    S.at = Date.now();
  }

  function tick() {
    read();
    var max = limit();
    if (max < 2) { return; }
    // HOLD bounds the wait, so a looping clip or one that stalls mid-buffer can never take
    // the whole rotation hostage.
    if (S.held < HOLD && running()) { S.held += MS; return; }
    S.held = 0;
    S.n = (S.n % max) + 1;
    S.lap++;
    go(S.n);
    rail(spread());
    log('slide ' + S.n + '/' + max + ' of ' + spread() + ' mode=' + S.mode);
  }

  function watch() {
    read();
    var max = limit();
    rail(spread());
    // A video page that opens behind the viewer's own play overlay needs that overlay
    // pressed. Gated on a visible video actually being stalled AND fired at most once per
    // page, because .click() ignores hit-testing — an unconditional press would also reach a
    // presentation "Play" inside the footer we hide, and hand page control to Canva's timer.
    if (pump() && S.hit !== S.lap) { S.hit = S.lap; press('Play'); }
    if (S.n > max) { S.n = 1; S.lap++; go(1); return; }
    if (S.mode === 1) {
      if (!S.step && S.now > 0 && S.now !== S.n) { stepper(); }
      return;
    }
    if (!S.at || Date.now() - S.at < VERIFY) { return; }
    S.at = 0;
    var cur = S.now;
    if (cur > 0 && cur !== S.n) {
      S.mode = 1;
      if (S.said < 3) {
        S.said++;
        log('url page move ignored (on ' + cur + ', wanted ' + S.n + ') — using viewer controls');
      }
      go(S.n);
    }
  }

  read();
  go(1);
  // Coming back from a park costs no refit: nothing about the box changed while the
  // section was showing something else, and a synthetic resize makes the viewer
  // re-lay-out and re-rasterise every page for nothing.
  if (!back) { refit(); }
  rail(spread());
  pump();
  log((back ? 'resumed' : 'armed') + ' count=' + COUNT + ' every=' + MS + 'ms');
  S.watch = setInterval(watch, WATCH);
  if (MS > 0) { S.timer = setInterval(tick, MS); }

  // Three snapshots: as armed, once the viewer has painted, and once the design has had time
  // to stream. `gen` keeps a re-arm from leaving old probes firing over the new show.
  var gen = S;
  probe('arm');
  setTimeout(function () { if (window.__dpCanvaShow === gen) { probe('3s'); } }, 3000);
  setTimeout(function () { if (window.__dpCanvaShow === gen) { probe('10s'); } }, 10000);
})();
        """.trimIndent()
    }

    /** Parks the running show, leaving the deck on the slide it was on. */
    fun pauseJs(): String = """
(function () {
  var S = window.__dpCanvaShow;
  if (!S) { return; }
  if (S.timer) { try { clearInterval(S.timer); } catch (e) {} S.timer = 0; }
  if (S.watch) { try { clearInterval(S.watch); } catch (e) {} S.watch = 0; }
  if (S.step) { try { clearInterval(S.step); } catch (e) {} S.step = 0; }
  S.armed = 0;
  S.parked = 1;
  try { console.log('__dp canva parked on slide ' + S.n); } catch (e) {}
})();""".trimIndent()
}
