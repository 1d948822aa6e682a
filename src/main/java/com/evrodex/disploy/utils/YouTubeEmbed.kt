package com.evrodex.disploy.utils

import android.net.Uri
import java.util.Locale

/**
 * Recognises YouTube URLs and builds the HTML pages that play them through the IFrame Player
 * API loaded from `<host>/iframe_api`, plus a script that enforces a mute policy on a page.
 */
object YouTubeEmbed {

    /** Base URL for the host WebView page; equal to [ORIGIN]. */
    const val BASE_URL = "https://web.signage.example"

    /** The origin passed to the player as `origin` and `widget_referrer`. */
    const val ORIGIN = "https://web.signage.example"

    /** Name of the JavaScript interface the pages notify through. */
    const val JS_BRIDGE = "DisployYT"

    /** Player hosts: the primary one, and the privacy-enhanced one as a fallback. */
    const val HOST_PRIMARY: String = "https://www.youtube.com"
    const val HOST_FALLBACK: String = "https://www.youtube-nocookie.com"

    private val idPattern = Regex("^[A-Za-z0-9_-]{6,20}$")
    /** Path segments that are just a prefix for the id (e.g. /shorts/ID, /live/ID). */
    private val PATH_KEYS = setOf("embed", "shorts", "v", "live")

    /** The YouTube video id in [input], or null if there is no valid one. */
    fun videoId(input: String?): String? {
        val uri = uriOf(input) ?: return null
        // hostOf parses the input again. It is non-null here whenever uri is, unless the URI has
        // no host.
        val host = hostOf(input) ?: return null
        val segs = uri.pathSegments ?: emptyList()
        val raw: String? = when {
            // For youtu.be, the id is the first path segment.
            host == "youtu.be" -> segs.firstOrNull()
            // The `v` query parameter wins over a path key. For example, /embed/AAA?v=BBB yields
            // BBB, and /shorts/AAA yields AAA.
            host.endsWith("youtube.com") ||
                host.endsWith("youtube-nocookie.com") -> {
                // watch?v=ID, shorts/ID, embed/ID, v/ID, live/ID
                uri.getQueryParameter("v")
                    ?: segs.indexOfFirst { it in PATH_KEYS }.takeIf { it >= 0 }?.let { segs.getOrNull(it + 1) }
            }
            else -> null
        }
        // The id must be 6 to 20 letters, digits, '_' or '-'. A path key with no following segment
        // gives null.
        return raw?.takeIf { idPattern.matches(it) }
    }

    /**
     * This checks only the host, so it can be true while videoId returns null, for example for a
     * channel page.
     */
    fun isYouTube(input: String?): Boolean {
        val host = hostOf(input) ?: return false
        return host == "youtu.be" ||
            host.endsWith("youtube.com") ||
            host.endsWith("youtube-nocookie.com")
    }

    /**
     * Script that mutes or unmutes every media element and YouTube iframe on the page, and keeps
     * re-applying the current setting every second. Running it again only updates the setting.
     */
    fun mutePolicyJs(mute: Boolean): String {
        // This must be a real JS boolean, not 1/0, because the script compares it with `muted !==
        // m`.
        val flag = if (mute) "true" else "false"
        // The flag is assigned before the guard, so running the script again updates the setting
        // without starting a second interval.
        return """
(function () {
  window.__disployMute = $flag;
  if (window.__disployMutePolicy) { return; }
  window.__disployMutePolicy = true;
  function apply() {
    var m = window.__disployMute;
    try {
      var vs = document.querySelectorAll('video, audio');
      for (var i = 0; i < vs.length; i++) {
        if (vs[i].muted !== m) { vs[i].muted = m; }
        if (m && vs[i].volume > 0) { vs[i].volume = 0; }
        if (!m && vs[i].volume < 1) { vs[i].volume = 1; }
      }
    } catch (e) {}
    try {
      var fs = document.getElementsByTagName('iframe');
      for (var j = 0; j < fs.length; j++) {
        var w = fs[j].contentWindow;
        if (!w) { continue; }
        w.postMessage(JSON.stringify({ event: 'command', func: m ? 'mute' : 'unMute', args: [] }), '*');
        if (!m) {
          w.postMessage(JSON.stringify({ event: 'command', func: 'setVolume', args: [100] }), '*');
        }
      }
    } catch (e) {}
  }
  apply();
  setInterval(apply, 1000);
})();
        """.trimIndent()
    }

    /**
     * One YouTube video in a multi-layer wallpaper: its id, whether it is muted, and where it
     * sits on the screen, in the same units as the screen size passed to [multiHtml].
     */
    data class LayerPlayer(
        val videoId: String,
        val mute: Boolean,
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
        /** The layer's rotation in degrees; for 90/270 the box's width and height are swapped. */
        val orientationDeg: Int,
    )

    /**
     * HTML that places N YouTube players in boxes given as percentages of the viewport. Each box
     * is rotated by its layer's orientation, with its size swapped for 90/270 so the rotated box
     * covers the layer. A transparent shield on top swallows taps. Each player is muted or not
     * as its layer says.
     */
    fun multiHtml(
        players: List<LayerPlayer>,
        screenW: Float,
        screenH: Float,
        host: String = HOST_PRIMARY,
    ): String {
        val divs = StringBuilder()
        val specs = StringBuilder()
        /**
         * The index ties div `p$i` to VIDS[i]. The script looks players up as 'p' + i and reads
         * VIDS[i].mute, so both builders must append in the same order.
         */
        players.forEachIndexed { i, p ->
            val swapSize = p.orientationDeg == 90 || p.orientationDeg == 270
            // Only 90 and 270 swap the size. Any other angle, such as 180, keeps the layer's own
            // width and height.
            val wPx = if (swapSize) p.height else p.width
            val hPx = if (swapSize) p.width else p.height
            // Center of the chosen pre-rotation box: the rotation pivots about it, and the box
            // keeps its own (unrotated) size, so this keeps it in place.
            val cx = p.left + p.width / 2f
            val cy = p.top + p.height / 2f
            // Worked example on a 1000x500 screen, with a 90° layer at left 100, top 50, width 400
            // and height 200. The box becomes 200 wide and 400 tall, centred at (300, 150). That
            // gives left 20%, top -10%, width 20% and height 80%. Rotated, it then covers the
            // layer's 400x200 area.
            val leftPct = ((cx - wPx / 2f) / screenW) * 100f
            val topPct = ((cy - hPx / 2f) / screenH) * 100f
            // A zero screen size gives Infinity or NaN in the style string, not an exception.
            val wPct = (wPx / screenW) * 100f
            val hPct = (hPx / screenH) * 100f
            divs.append(
                "<div class=\"wrap\" style=\"left:${leftPct}%;top:${topPct}%;" +
                        "width:${wPct}%;height:${hPct}%;" +
                        "transform:rotate(${p.orientationDeg}deg);\"><div id=\"p$i\"></div></div>",
            )
            // The comma goes only between entries, so VIDS stays a valid array literal. An empty
            // list gives `[]`, and then no player is built.
            if (i > 0) specs.append(',')
            // Mute is written as 1/0 because it is passed straight to playerVars.mute and is also
            // tested for truthiness in onReady.
            specs.append("{id:'${p.videoId}',mute:${if (p.mute) 1 else 0}}")
        }
        /**
         * onYouTubeIframeAPIReady can be called both by the API script and by watchApi. The
         * players.length check keeps players from being built twice. `loop` is paired with
         * `playlist` set to the same id.
         */
        return """
<!DOCTYPE html>
<html>
<head>
<meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no">
<style>
  html, body { margin:0; padding:0; width:100%; height:100%; background:#000; overflow:hidden; }
  .wrap { position:absolute; overflow:hidden; transform-origin:center center; }
  .wrap > div { width:100%; height:100%; }
  .wrap iframe { width:100%; height:100%; border:0; }
  #shield { position:absolute; top:0; left:0; width:100%; height:100%; z-index:9999; background:transparent; }
</style>
</head>
<body>
$divs
<div id="shield"></div>
<script>
  var VIDS = [$specs];
  var players = [];
  var apiTries = 0;
  var apiFail = '';
  var API_RETRY_MS = 4000;
  var API_MAX_TRIES = 4;
  function notify(fn, arg) {
    try { if (window.DisployYT && window.DisployYT[fn]) window.DisployYT[fn](arg); } catch (e) {}
  }
  function loadApi() {
    apiTries++;
    try {
      var s = document.createElement('script');
      s.src = '$host/iframe_api?n=' + apiTries;
      s.onerror = function () { apiFail = 'iframe_api could not be fetched from $host'; };
      document.body.appendChild(s);
    } catch (e) { apiFail = String(e); }
    watchApi();
  }
  function watchApi() {
    setTimeout(function () {
      if (players.length) { return; }
      if (window.YT && window.YT.Player) { onYouTubeIframeAPIReady(); return; }
      if (apiTries < API_MAX_TRIES) { loadApi(); return; }
      notify('onApiFailed', apiFail || 'window.YT never appeared after ' + apiTries + ' tries');
    }, API_RETRY_MS);
  }
  function onYouTubeIframeAPIReady() {
    if (players.length) { return; }
    for (var i = 0; i < VIDS.length; i++) {
      (function (i) {
        var v = VIDS[i];
        players[i] = new YT.Player('p' + i, {
          videoId: v.id,
          host: '$host',
          playerVars: {
            autoplay: 1, controls: 0, mute: v.mute, loop: 1, playlist: v.id,
            modestbranding: 1, rel: 0, fs: 0, disablekb: 1, iv_load_policy: 3,
            playsinline: 1, showinfo: 0, cc_load_policy: 0,
            origin: '$ORIGIN', widget_referrer: '$ORIGIN', enablejsapi: 1
          },
          events: {
            onReady: function (e) {
              if (v.mute) { e.target.mute(); } else { e.target.unMute(); }
              e.target.playVideo();
            },
            onStateChange: function (e) {
              if (e.data === YT.PlayerState.ENDED) { e.target.seekTo(0, true); e.target.playVideo(); }
              if (e.data === YT.PlayerState.PAUSED) { e.target.playVideo(); }
              if (e.data === YT.PlayerState.PLAYING) { notify('onPlaying', String(i)); }
            },
            onError: function (e) { notify('onError', String(e.data)); }
          }
        });
      })(i);
    }
    notify('onApiReady', '');
    startKeepPlaying();
  }
  function startKeepPlaying() {
    setInterval(function () {
      for (var i = 0; i < players.length; i++) {
        try {
          var p = players[i];
          if (!p || !p.getPlayerState) { continue; }
          var s = p.getPlayerState();
          if (s === YT.PlayerState.PLAYING || s === YT.PlayerState.BUFFERING) { continue; }
          if (VIDS[i].mute) { p.mute(); }
          p.playVideo();
        } catch (e) {}
      }
    }, 1500);
  }
  window.onerror = function () { return true; };
  loadApi();
</script>
</body>
</html>
        """.trimIndent()
    }

    /**
     * The HTML page that plays a single video through the IFrame API. With [hold] the player is
     * paused on its first frame once it starts and reports `onReady`; it only plays after the host
     * calls `disployRelease`, and the keep-playing loop does nothing until then. When [hold] is
     * false the player plays immediately.
     */
    fun html(videoId: String, mute: Boolean, hold: Boolean = false, host: String = HOST_PRIMARY): String {
        // This is 1/0 because MUTE feeds playerVars.mute and is tested for truthiness in the
        // script.
        val muteFlag = if (mute) 1 else 0
        // With HOLD 0, `released` starts true, so the keep-playing loop acts from the start.
        val holdFlag = if (hold) 1 else 0
        // loadApi runs at 0 s and again at 4, 8 and 12 s while window.YT is missing. onApiFailed
        // fires at about 16 s. Each retry's `?n=` counter makes the request a distinct URL.
        return """
<!DOCTYPE html>
<html>
<head>
<meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">
<style>
  html, body { margin:0; padding:0; width:100%; height:100%; background:#000; overflow:hidden; }
  #player { position:absolute; top:0; left:0; width:100%; height:100%; border:0; }
  #shield { position:absolute; top:0; left:0; width:100%; height:100%; z-index:2; background:transparent; }
</style>
</head>
<body>
<div id="player"></div>
<div id="shield"></div>
<script>
  var player;
  var apiTries = 0;
  var apiFail = '';
  var notifiedPlaying = false;
  var HOLD = $holdFlag;
  var released = !HOLD;
  var primed = false;
  var API_RETRY_MS = 4000;
  var API_MAX_TRIES = 4;
  var MUTE = $muteFlag;
  var VIDEO_ID = '$videoId';
  function notify(fn, arg) {
    try { if (window.DisployYT && window.DisployYT[fn]) window.DisployYT[fn](arg); } catch (e) {}
  }
  function loadApi() {
    apiTries++;
    try {
      var s = document.createElement('script');
      s.src = '$host/iframe_api?n=' + apiTries;
      s.onerror = function () { apiFail = 'iframe_api could not be fetched from $host'; };
      document.body.appendChild(s);
    } catch (e) { apiFail = String(e); }
    watchApi();
  }
  function watchApi() {
    setTimeout(function () {
      if (player) { return; }
      if (window.YT && window.YT.Player) { onYouTubeIframeAPIReady(); return; }
      if (apiTries < API_MAX_TRIES) { loadApi(); return; }
      notify('onApiFailed', apiFail || 'window.YT never appeared after ' + apiTries + ' tries');
    }, API_RETRY_MS);
  }
  function onYouTubeIframeAPIReady() {
    if (player) { return; }
    player = new YT.Player('player', {
      videoId: VIDEO_ID,
      host: '$host',
      playerVars: {
        autoplay: 1, controls: 0, mute: MUTE, loop: 1, playlist: VIDEO_ID,
        modestbranding: 1, rel: 0, fs: 0, disablekb: 1, iv_load_policy: 3,
        playsinline: 1, showinfo: 0, cc_load_policy: 0,
        origin: '$ORIGIN', widget_referrer: '$ORIGIN', enablejsapi: 1
      },
      events: {
        onReady: function (e) {
          if (MUTE) { e.target.mute(); } else { e.target.unMute(); }
          e.target.playVideo();
        },
        onStateChange: function (e) {
          if (e.data === YT.PlayerState.PLAYING && !released) {
            if (!primed) {
              primed = true;
              try { player.pauseVideo(); player.seekTo(0, true); } catch (err) {}
              notify('onReady', '');
            }
            return;
          }
          if (e.data === YT.PlayerState.ENDED) { player.seekTo(0, true); player.playVideo(); }
          if (e.data === YT.PlayerState.PAUSED && released) { player.playVideo(); }
          if (e.data === YT.PlayerState.PLAYING) { markPlaying(); }
        },
        onError: function (e) { notify('onError', String(e.data)); }
      }
    });
    notify('onApiReady', '');
    startKeepPlaying();
  }
  function markPlaying() {
    if (notifiedPlaying) { return; }
    notifiedPlaying = true;
    notify('onPlaying', '');
  }
  window.disployRelease = function () {
    released = true;
    try {
      if (MUTE) { player.mute(); } else { player.unMute(); }
      player.playVideo();
    } catch (e) {}
  };
  function startKeepPlaying() {
    setInterval(function () {
      try {
        if (!released || !player || !player.getPlayerState) { return; }
        var s = player.getPlayerState();
        if (s === YT.PlayerState.PLAYING) { markPlaying(); return; }
        if (s === YT.PlayerState.BUFFERING) { return; }
        if (MUTE) { player.mute(); }
        player.playVideo();
      } catch (e) {}
    }, 1500);
  }
  window.onerror = function () { return true; };
  loadApi();
</script>
</body>
</html>
        """.trimIndent()
    }

    // ─── parsing ───────────────────────────────────────────────

    private fun uriOf(input: String?): Uri? {
        // Null and blank input both end here as null before any parsing.
        val raw = input?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Anything Uri.parse throws is turned into null, so callers only see null.
        return try { Uri.parse(raw) } catch (_: Exception) { null }
    }

    private fun hostOf(input: String?): String? =
        uriOf(input)?.host?.lowercase(Locale.ROOT)?.removePrefix("www.")

}
