package com.evrodex.disploy.utils

import android.net.Uri
import android.webkit.WebResourceResponse
import com.google.gson.JsonObject
import com.evrodex.disploy.data.network.NetworkClient
import java.io.ByteArrayInputStream
import java.util.Locale

/**
 * The "Page Scroll" layout: resolves which page to show from the CMS, and builds the CSS and JS
 * injected into the WebView that hide ads and consent banners and scroll the page from the top.
 */
object PageScrollApp {

    private const val TAG = "PageScrollApp"

    /** Interval used when the CMS speed is missing or unknown. */
    private const val DEFAULT_INTERVAL_MS = 40

    /** Pixels scrolled per interval tick; the rate in px/s is derived from it. */
    private const val STEP_PX = 1.5f

    /** Interval in ms for the CMS's `scrollSpeed`; a shorter interval scrolls faster. */
    fun intervalFor(raw: String): Int = when (normalize(raw)) {
        "veryfast" -> 10            // ~150 px/s
        "fast" -> 30
        "normal" -> 50              // ~30 px/s
        "slow" -> 100
        "veryslow" -> 200           // ~7.5 px/s
        else -> DEFAULT_INTERVAL_MS
    }

    /**
     * Used when the CMS height is missing, unparseable or below MIN_PAGE_HEIGHT. The scroll wraps
     * to the top at the smaller of this height and the document height, minus the viewport.
     */
    private const val DEFAULT_PAGE_HEIGHT = 3000

    /** The largest page height we will scroll through. */
    private const val MAX_PAGE_HEIGHT = 60000

    /**
     * Heights under this are treated as bad input and replaced by the default, not clamped up.
     */
    private const val MIN_PAGE_HEIGHT = 240
    /**
     * The number of nested JSON object levels below apps that flatten reads.
     */
    private const val DEPTH = 3
    /**
     * Caps how many body elements each unstick pass and scroller search visits. Elements past this
     * count in document order are never unstuck and never picked as the scroller.
     */
    private const val MAX_SWEEP_NODES = 4000

    /** Wait after load before the scroll starts. */
    private const val START_DELAY_MS = 3000
    /**
     * Every 2.5 s the page is swept again so that late-loaded fixed elements and ad iframes are
     * also handled. Once the scroller has dropped out of the document, the search for a new one
     * runs at most five times.
     */
    private const val SWEEP_MS = 2500
    /**
     * Returned when the current user agent is empty or has no parenthesised platform part.
     */
    private const val FALLBACK_UA =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    /** Ad units, consent banners, chat widgets and popups hidden by [chromeJs]. */
    private const val AD_CSS_SELECTOR =
        "ins.adsbygoogle, [data-ad-slot], [data-ad-client], [data-adunit], iframe[id^=\"google_ads_\"], iframe[name^=\"google_ads_\"], iframe[id^=\"aswift_\"], div[id^=\"div-gpt-ad\"], div[id^=\"google_ads_\"], [class~=\"ad\"], [class~=\"ads\"], [class~=\"advert\"], [class~=\"advertisement\"], [class~=\"ad-slot\"], [class~=\"ad-banner\"], [class~=\"ad-container\"], [class~=\"ad-wrapper\"], [class~=\"adsbygoogle\"], [id=\"ad\"], [id^=\"ad-\"], [id^=\"ads-\"], [id\$=\"-ad\"], [id\$=\"-ads\"], [aria-label=\"Advertisement\"], [aria-label=\"advertisement\"], #onetrust-consent-sdk, #onetrust-banner-sdk, .ot-sdk-container, [id^=\"sp_message_container\"], .fc-consent-root, .qc-cmp2-container, #cookie-banner, .cookie-banner, .cookie-consent, #cookieConsent, .cc-window, [id*=\"cookie-notice\"], [class*=\"cookie-notice\"], #hubspot-messages-iframe-container, .intercom-lightweight-app, #intercom-container, #drift-widget, #tidio-chat, .tawk-min-container, [class*=\"newsletter-popup\"], [class*=\"exit-intent\"], [class*=\"popup-overlay\"]"

    /**
     * The resolved page settings.
     *
     * @property hasData true when a page url was resolved.
     */
    data class Config(
        val hasData: Boolean = false,
        val url: String = "",
        val pageHeight: Int = DEFAULT_PAGE_HEIGHT,
        val speed: String = "",
        val intervalMs: Int = DEFAULT_INTERVAL_MS
    ) {
        /** Scroll rate: [STEP_PX] every [intervalMs]. */
        val pixelsPerSecond: Float
            get() = STEP_PX * 1000 / intervalMs.coerceAtLeast(1)

        /** A one-line summary of the settings, used in logs. */
        fun signature(): String = "$url@${pageHeight}px:$speed(${intervalMs}ms)"
    }

    // ---------------------------------------------------------------------
    // Brief
    // ---------------------------------------------------------------------

    /**
     * Fetches the app details, then the preview JSON they point at, and returns its `apps` object.
     *
     * @throws IllegalStateException if there is no preview-JSON url or the preview has no details.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): JsonObject {
        // A blank url is treated the same as a missing one.
        val previewJsonUrl = NetworkClient.apiService
            .getAllAppDetails(mediaTypeId, mediaId, userId).data
            ?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")

        AppLogger.i(TAG, "preview json → $previewJsonUrl")

        val preview = NetworkClient.apiService.getPageScrollPreview(previewJsonUrl)
        return preview.apps ?: error("Preview JSON carried no app details")
    }

    /**
     * Builds a [Config] from the preview's `apps` object.
     *
     * @return an empty config ([Config.hasData] false) when [apps] is null or holds no usable url.
     */
    fun configOf(apps: JsonObject?): Config {
        // A null apps object gives hasData false, with the default height and interval.
        if (apps == null) return Config()

        val fields = flatten(apps)
        // Names are normalized before lookup, so "page_url", "PageURL" and "pageurl" all match.
        // The order of these names sets the priority, not their order in the JSON.
        val url = normalizeUrl(text(fields, "url", "pageUrl", "webUrl", "link", "websiteUrl"))
        // Without a loadable url the whole config is treated as absent, even if height and speed
        // were found.
        if (url.isEmpty()) {
            AppLogger.w(TAG, "no url in the preview JSON — keys=${fields.keys}")
            return Config()
        }

        // An empty speed maps to the 40 ms default, which at 1.5 px a tick is 37.5 px/s.
        val speed = text(fields, "scrollSpeed", "speed", "scrollingSpeed").orEmpty()
        val config = Config(
            hasData = true,
            url = url,
            pageHeight = heightOf(
                text(fields, "pageHeightPixels", "pageHeight", "heightPixels", "height")
            ),
            speed = speed,
            intervalMs = intervalFor(speed)
        )
        AppLogger.i(TAG, "resolved → ${config.signature()} rate=${config.pixelsPerSecond}px/s")
        return config
    }

    /**
     * The page height from the CMS value: missing, unparseable or below [MIN_PAGE_HEIGHT] gives
     * [DEFAULT_PAGE_HEIGHT], and anything above [MAX_PAGE_HEIGHT] is capped.
     */
    fun heightOf(raw: String?): Int {
        val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return DEFAULT_PAGE_HEIGHT
        // "3000", "3000px", "3,000" and "3000.0" all mean the same number.
        val pixels = value.filter { it.isDigit() || it == '.' || it == '-' }
            .toDoubleOrNull()?.toInt()
            ?: return DEFAULT_PAGE_HEIGHT

        // The digit filter keeps '-', so "-500" parses to -500 and lands here, giving 3000.
        // "3000.9" truncates to 3000, and "1.2.3" fails to parse and gives 3000.
        if (pixels < MIN_PAGE_HEIGHT) {
            AppLogger.w(TAG, "page height '$raw' below $MIN_PAGE_HEIGHT — using $DEFAULT_PAGE_HEIGHT")
            return DEFAULT_PAGE_HEIGHT
        }
        // For example 90000 becomes 60000.
        return pixels.coerceAtMost(MAX_PAGE_HEIGHT)
    }

    /**
     * Normalises what the CMS put in to something a WebView will load.
     *
     * @param raw the url as the CMS gave it.
     * @return an https url when no scheme was given, or "" when it is empty or has no host.
     */
    fun normalizeUrl(raw: String?): String {
        val candidate = raw?.trim().orEmpty()
        if (candidate.isEmpty()) return ""

        val url = when {
            // Protocol-relative url.
            candidate.startsWith("//") -> "https:$candidate"
            candidate.contains("://") -> candidate
            else -> "https://$candidate"
        }

        return try {
            if (Uri.parse(url).host.isNullOrBlank()) "" else url
        } catch (e: Exception) {
            AppLogger.w(TAG, "unparseable url '${raw}': ${e.message}")
            ""
        }
    }

    // ---------------------------------------------------------------------
    // Page
    // ---------------------------------------------------------------------

    /**
     * A desktop user agent built from [current]: the platform part becomes desktop Linux and the
     * mobile and WebView markers are dropped, so sites serve their desktop layout.
     */
    fun desktopUa(current: String?): String {
        // A null or blank agent gets the fallback as it is, without rewriting.
        val ua = current?.trim().orEmpty()
        if (ua.isEmpty()) return FALLBACK_UA

        // The first parenthesised part is the platform.
        val platform = UA_PLATFORM.find(ua) ?: return FALLBACK_UA
        // IntRange.last is inclusive, so the text resumes one past the closing parenthesis. Only
        // the first parenthesised group is replaced. The " wv" removal covers copies outside it,
        // and the double-space collapse runs only once.
        return (ua.substring(0, platform.range.first) + "(X11; Linux x86_64)" +
               ua.substring(platform.range.last + 1))
            .replace(" Mobile", "")
            .replace(" wv", "")
            .replace("  ", " ")
    }

    /**
     * Matches a parenthesised run with no ')' inside. A nested group would end the match early.
     */
    private val UA_PLATFORM = Regex("""\([^)]*\)""")

    /** Url fragments that mark an ad request. */
    private val AD_PATHS = listOf(
        "/pagead/", "/gampad/", "adsbygoogle", "/prebid",
        "/ad_status", "/advertisement", "/banner_ad"
    )

    /** Ad, tracker and chat-widget hosts; their subdomains match too. */
    private val AD_HOSTS = listOf(
    "doubleclick.net", "googlesyndication.com", "googleadservices.com",
    "googletagservices.com", "googletagmanager.com", "google-analytics.com",
    "analytics.google.com", "adservice.google.com", "2mdn.net",
    "adnxs.com", "adsrvr.org", "amazon-adsystem.com", "criteo.com",
    "criteo.net", "taboola.com", "outbrain.com", "pubmatic.com",
    "rubiconproject.com", "openx.net", "casalemedia.com", "33across.com",
    "sharethrough.com", "media.net", "smartadserver.com", "adform.net",
    "teads.tv", "indexww.com", "bidswitch.net", "yieldmo.com",
    "sonobi.com", "districtm.io", "connatix.com", "playwire.com",
    "adthrive.com", "mediavine.com", "ezoic.net", "revcontent.com",
    "mgid.com", "propellerads.com", "popads.net", "zedo.com",
    "adroll.com", "moatads.com", "quantserve.com", "scorecardresearch.com",
    "onesignal.com", "hotjar.com", "mouseflow.com", "fullstory.com",
    "clarity.ms", "crazyegg.com", "connect.facebook.net", "ads-twitter.com",
    "bat.bing.com", "snap.licdn.com", "intercom.io", "intercomcdn.com",
    "drift.com", "tidiochat.com", "tawk.to"
    )

    /** Whether [url] is an ad or tracker request, by path fragment or by host. */
    fun isAdRequest(url: String?): Boolean {
        val text = url?.trim().orEmpty()
        // A null or blank url is never blocked.
        if (text.isEmpty()) return false

        // Locale.ENGLISH keeps lowercasing independent of the device locale, so an 'I' never
        // becomes a dotless i.
        val lower = text.lowercase(Locale.ENGLISH)
        // This check runs over the whole lowercased url, including query and fragment, so a path
        // fragment anywhere in the url counts as an ad request.
        if (AD_PATHS.any { lower.contains(it) }) return true

        // A protocol-relative url gets a scheme so its host parses.
        val host = try {
            val candidate = if (text.startsWith("//")) "https:$text" else text
            Uri.parse(candidate).host?.lowercase(Locale.ENGLISH)?.removePrefix("www.")
        } catch (e: Exception) {
            // Returns from isAdRequest itself rather than yielding a null host.
            return false
        } ?: return false

        // The "." prefix keeps "notcriteo.com" from matching "criteo.com" while still matching
        // "ads.criteo.com".
        return AD_HOSTS.any { host == it || host.endsWith(".$it") }
    }

    /** An empty response for a blocked request. */
    fun blockedResponse(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

    /**
     * JS that adds the page style once: hides scrollbars, turns off selection and tap highlight,
     * defines the `__dp_unstick` class used by [scrollJs] and hides ad and consent elements.
     */
    fun chromeJs(): String = ("""
(function () {
  var id = '__dp_page_scroll_css';
  if (document.getElementById(id)) { return; }
  var css = document.createElement('style');
  css.id = id;
  css.textContent =
    'html { scroll-behavior: auto !important; overscroll-behavior: none !important; }' +
    'html, body { -ms-overflow-style: none !important; scrollbar-width: none !important; ' +
    'overflow: visible !important; height: auto !important; max-height: none !important; }' +
    '::-webkit-scrollbar { width: 0 !important; height: 0 !important; display: none !important; }' +
    'html, body { -webkit-user-select: none !important; user-select: none !important; ' +
    '-webkit-tap-highlight-color: transparent !important; }' +
    '.__dp_unstick { position: static !important; transform: none !important; ' +
    'will-change: auto !important; top: auto !important; bottom: auto !important; ' +
    'z-index: auto !important; }' +
    '""" + AD_CSS_SELECTOR + """ { display: none !important; }';
  (document.head || document.documentElement).appendChild(css);
})();
    """).trimIndent()

    /**
     * The JS that drives the scroll: it unsticks fixed and sticky elements, removes ad iframes and
     * scrolls from the top at the config's rate, starting over once the end is reached.
     */
    fun scrollJs(config: Config): String {
        val limit = config.pageHeight
        val rate = config.pixelsPerSecond
        // Each host is wrapped in single quotes to form a JS array literal. The JS side matches a
        // host as a plain substring of the iframe src, which is looser than the suffix check in
        // isAdRequest.
        val adHosts = AD_HOSTS.joinToString(",") { "'$it'" }

        // Re-injecting cancels the earlier run's animation frame and interval through
        // window.__dpPageScroll, so a second injection does not add a second scroller running at
        // double speed. Frames with a gap over 400 ms are skipped, so a paused page does not jump
        // ahead. At 37.5 px/s a 16 ms frame moves 0.6 px.
        return ("""
(function () {
  var LIMIT = $limit;
  var RATE = $rate;
  var DELAY = """ + START_DELAY_MS + """;
  var SWEEP = """ + SWEEP_MS + """;
  var HOSTS = [$adHosts];
  var MAX_NODES = """ + MAX_SWEEP_NODES + """;

  var prev = window.__dpPageScroll;
  if (prev) {
    if (prev.raf) { try { cancelAnimationFrame(prev.raf); } catch (e) {} }
    if (prev.timer) { try { clearInterval(prev.timer); } catch (e) {} }
  }

  var S = { raf: 0, timer: 0, y: 0, last: 0, begun: 0, el: null, hunts: 0 };
  window.__dpPageScroll = S;

  function nodes() {
    var all = document.body ? document.body.getElementsByTagName('*') : [];
    return { list: all, n: all.length < MAX_NODES ? all.length : MAX_NODES };
  }

  // The CMS preview scrolls a container over a 3000px-tall iframe, so a `fixed` or `sticky`
  // header there travels up and out of shot. Scrolling the real page instead leaves it
  // pinned, which is what a signage screen must never do: the whole page has to move.
  // Dropping those elements back into normal flow reproduces the preview exactly.
  function unstickOne(el) {
    if (!el || el.__dpUnstuck) { return; }
    var cs;
    try { cs = window.getComputedStyle(el); } catch (e) { return; }
    if (!cs) { return; }
    var p = cs.position;
    if (p === 'fixed' || p === 'sticky' || p === '-webkit-sticky') {
      el.__dpUnstuck = 1;
      try {
        if (el.classList) { el.classList.add('__dp_unstick'); }
        else { el.className += ' __dp_unstick'; }
      } catch (e) {}
    }
  }

  function unstick() {
    unstickOne(document.documentElement);
    unstickOne(document.body);
    var g = nodes();
    for (var i = 0; i < g.n; i++) { unstickOne(g.list[i]); }
  }

  function scrubAds() {
    var fs = document.getElementsByTagName('iframe');
    for (var i = fs.length - 1; i >= 0; i--) {
      var src = '';
      try { src = (fs[i].src || fs[i].getAttribute('data-src') || '').toLowerCase(); } catch (e) {}
      if (!src) { continue; }
      for (var j = 0; j < HOSTS.length; j++) {
        if (src.indexOf(HOSTS[j]) >= 0) {
          try { fs[i].parentNode.removeChild(fs[i]); } catch (e) {}
          break;
        }
      }
    }
  }

  function maxOf(el) {
    if (el) { return Math.max(0, Math.min(LIMIT, el.scrollHeight) - el.clientHeight); }
    var d = document.documentElement, b = document.body;
    var doc = Math.max(
      d ? d.scrollHeight : 0, d ? d.offsetHeight : 0,
      b ? b.scrollHeight : 0, b ? b.offsetHeight : 0
    );
    var view = window.innerHeight || (d ? d.clientHeight : 0) || 0;
    return Math.max(0, Math.min(LIMIT, doc) - view);
  }

  // Some sites scroll an inner element and leave the window itself fixed. When the document
  // cannot move, the tallest genuinely-scrollable box becomes the thing we drive instead.
  function findScroller() {
    if (maxOf(null) > 0) { return null; }
    var best = null, bestGap = 0;
    var g = nodes();
    for (var i = 0; i < g.n; i++) {
      var el = g.list[i];
      var gap = el.scrollHeight - el.clientHeight;
      if (gap <= bestGap || el.clientHeight < 200) { continue; }
      var cs;
      try { cs = window.getComputedStyle(el); } catch (e) { continue; }
      if (!cs) { continue; }
      var ov = cs.overflowY;
      if (ov === 'auto' || ov === 'scroll' || ov === 'overlay') { best = el; bestGap = gap; }
    }
    return best;
  }

  function put(y) {
    if (S.el) { try { S.el.scrollTop = y; } catch (e) {} return; }
    try { window.scrollTo(0, y); } catch (e) {}
    var d = document.documentElement, b = document.body;
    try { if (d) { d.scrollTop = y; } } catch (e) {}
    try { if (b) { b.scrollTop = y; } } catch (e) {}
  }

  function attached(el) {
    if (!el) { return false; }
    try { return document.body ? document.body.contains(el) : false; } catch (e) { return false; }
  }

  function sweep() {
    unstick();
    scrubAds();
    if (!attached(S.el)) {
      S.el = null;
      if (S.hunts < 5) { S.hunts++; S.el = findScroller(); }
    }
  }

  function step(now) {
    S.raf = requestAnimationFrame(step);
    if (!S.begun) { S.begun = now; S.last = now; S.y = 0; put(0); return; }
    if (now - S.begun < DELAY) { S.last = now; return; }
    var dt = now - S.last;
    S.last = now;
    if (dt <= 0 || dt > 400) { return; }
    var max = maxOf(S.el);
    if (max <= 0) { S.y = 0; return; }
    S.y += RATE * dt / 1000;
    if (S.y >= max) { S.y = 0; put(0); return; }
    put(S.y);
  }

  sweep();
  put(0);
  S.raf = requestAnimationFrame(step);
  S.timer = setInterval(sweep, SWEEP);
})();
        """).trimIndent()
    }

    // ---------------------------------------------------------------------
    // JSON
    // ---------------------------------------------------------------------

    /**
     * Every primitive under [apps], down to [DEPTH] levels of nested objects, keyed by its
     * normalized name.
     */
    private fun flatten(apps: JsonObject): Map<String, String> {
        val out = HashMap<String, String>()
        walk(apps, out, DEPTH)
        return out
    }

    private fun walk(obj: JsonObject, out: HashMap<String, String>, depth: Int) {
        for ((key, value) in obj.entrySet()) {
            when {
                value.isJsonPrimitive -> {
                    val k = normalize(key)
                    // First hit wins.
                    if (k.isNotEmpty() && k !in out) out[k] = value.asString
                }
                // Depth 3 reaches the apps object plus three nested levels; arrays are never
                // entered, so values inside arrays are ignored.
                value.isJsonObject && depth > 0 -> walk(value.asJsonObject, out, depth - 1)
            }
        }
    }

    /** First non-empty value for any of [names]. */
    private fun text(fields: Map<String, String>, vararg names: String): String? {
        // The first listed name with a non-blank value wins, and blank values fall through to the
        // next name.
        for (name in names) {
            fields[normalize(name)]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    /** Lower case, letters and digits only. */
    private fun normalize(raw: String?): String =
        raw?.lowercase(Locale.ENGLISH)?.filter { it.isLetterOrDigit() }.orEmpty()

}
