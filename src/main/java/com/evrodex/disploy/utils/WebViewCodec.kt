package com.evrodex.disploy.utils

import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlin.math.max
import kotlin.math.min

/**
 * Document-start script overrides for the web player.
 *
 * [forceH264] hides AV1/VP9 from pages loaded in the WebView so they negotiate
 * H.264 instead, but only when H.264 is a sensible choice for this panel (see
 * [h264CoversThisPanel]). [forcePageVisible] makes the page always report itself
 * visible, and [forceViewport] pins the viewport meta width.
 *
 * The scripts are installed with [WebViewCompat.addDocumentStartJavaScript] so
 * they run before any page script or media element on subsequently loaded pages.
 */
object WebViewCodec {

    private const val TAG = "WebViewCodec"

    /**
     * Hide AV1/VP9 from the page. Each override answers "unsupported" for those
     * types and defers to the original API for any other type. Errors are
     * swallowed so the page is never broken by the override.
     */
    private val JS = """
        (function(){
          try{
            var BLOCK=/av01|av1|vp9|vp09/i;
            function blocked(t){ return typeof t==='string' && BLOCK.test(t); }
            if(window.MediaSource && MediaSource.isTypeSupported){
              var o=MediaSource.isTypeSupported.bind(MediaSource);
              MediaSource.isTypeSupported=function(t){ return blocked(t)?false:o(t); };
            }
            if(window.HTMLMediaElement && HTMLMediaElement.prototype.canPlayType){
              var c=HTMLMediaElement.prototype.canPlayType;
              HTMLMediaElement.prototype.canPlayType=function(t){ return blocked(t)?'':c.call(this,t); };
            }
            if(navigator.mediaCapabilities && navigator.mediaCapabilities.decodingInfo){
              var d=navigator.mediaCapabilities.decodingInfo.bind(navigator.mediaCapabilities);
              navigator.mediaCapabilities.decodingInfo=function(cfg){
                try{
                  var ct=cfg&&cfg.video&&cfg.video.contentType;
                  if(blocked(ct)) return Promise.resolve({supported:false,smooth:false,powerEfficient:false});
                }catch(e){}
                return d(cfg);
              };
            }
          }catch(e){}
        })();
    """.trimIndent()

    /**
     * Pin the page's *reported* visibility to "visible" and hasFocus to true, and
     * swallow visibilitychange events in the capture phase, so muted autoplay
     * video is not held back as hidden.
     */
    private val VISIBLE_JS = """
        (function(){
          try{
            var T=function(){return true;}, V=function(){return 'visible';};
            try{Object.defineProperty(document,'hidden',{configurable:true,get:function(){return false;}});}catch(e){}
            try{Object.defineProperty(document,'webkitHidden',{configurable:true,get:function(){return false;}});}catch(e){}
            try{Object.defineProperty(document,'visibilityState',{configurable:true,get:V});}catch(e){}
            try{Object.defineProperty(document,'webkitVisibilityState',{configurable:true,get:V});}catch(e){}
            try{document.hasFocus=T;}catch(e){}
            var s=function(e){ if(e&&e.stopImmediatePropagation) e.stopImmediatePropagation(); };
            window.addEventListener('visibilitychange', s, true);
            window.addEventListener('webkitvisibilitychange', s, true);
            document.addEventListener('visibilitychange', s, true);
            document.addEventListener('webkitvisibilitychange', s, true);
          }catch(e){}
        })();
    """.trimIndent()

    fun forcePageVisible(webView: WebView) {
        // Without document-start injection these overrides could not run ahead of page scripts, so
        // nothing is installed and the page keeps its normal visibility behaviour.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            AppLogger.w(TAG, "DOCUMENT_START_SCRIPT unsupported — cannot pin page visibility, a 2nd muted video may not autoplay")
            return
        }
        try {
            // The "*" rule matches every origin, so the override reaches every frame. It only
            // affects documents loaded after this call, so install it before loading content.
            WebViewCompat.addDocumentStartJavaScript(webView, VISIBLE_JS, setOf("*"))
            AppLogger.i(TAG, "Installed document-start visibility override — page always reports visible")
        } catch (e: Exception) {
            AppLogger.w(TAG, "forcePageVisible failed: ${e.message}")
        }
    }

    fun forceH264(webView: WebView) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            AppLogger.w(TAG, "DOCUMENT_START_SCRIPT unsupported on this WebView — cannot block AV1/VP9, YouTube may still send AV1")
            return
        }
        // The decoder check runs after the feature check, so an unsupported WebView logs only the
        // feature warning.
        if (!h264CoversThisPanel(webView)) return
        try {
            WebViewCompat.addDocumentStartJavaScript(webView, JS, setOf("*"))
            AppLogger.i(TAG, "Installed document-start codec override — AV1/VP9 hidden, forcing H.264")
        } catch (e: Exception) {
            AppLogger.w(TAG, "addDocumentStartJavaScript failed: ${e.message}")
        }
    }

    /**
     * True when AV1/VP9 may be hidden: capability is unknown, the H.264 decoder
     * covers the panel, or no AV1/VP9 decoder covers it either. False when no
     * H.264 decoder is reported, or when an AV1/VP9 decoder covers a panel that
     * H.264 does not.
     */
    private fun h264CoversThisPanel(webView: WebView): Boolean {
        // Any failure while probing decoders, including Errors, is treated as unknown capability.
        // Unknown capability falls on the side of hiding AV1/VP9.
        val profile = try { DecoderCapability.profile() } catch (e: Throwable) { return true }
        if (profile.isEmpty()) return true

        // Only the first "video/avc" entry is used. Its width and height are taken as the largest
        // frame it decodes.
        val h264 = profile.firstOrNull { it.mime == "video/avc" }
        if (h264 == null) {
            AppLogger.w(TAG, "No H.264 decoder reported — leaving AV1/VP9 enabled")
            return false
        }
        val metrics = webView.resources.displayMetrics
        // Long and short sides are compared instead of width and height, so orientation is
        // ignored. For example, a 1080x1920 portrait panel needs long 1920 and short 1080, and a
        // decoder reported as 1920x1080 covers it.
        val needLong = max(metrics.widthPixels, metrics.heightPixels)
        val needShort = min(metrics.widthPixels, metrics.heightPixels)
        // Unknown panel size is treated like unknown capability, so AV1/VP9 are still hidden.
        if (needLong <= 0 || needShort <= 0) return true

        val h264Long = max(h264.width, h264.height)
        val h264Short = min(h264.width, h264.height)
        if (h264Long >= needLong && h264Short >= needShort) return true

        // Only AV1 and VP9 decoders count as alternatives. They are checked with the same
        // orientation-free comparison.
        val better = profile.firstOrNull {
            (it.mime == "video/av01" || it.mime == "video/x-vnd.on2.vp9") &&
                max(it.width, it.height) >= needLong && min(it.width, it.height) >= needShort
        }
        // If no decoder covers the panel, H.264 is no worse than the alternatives, so blocking
        // goes ahead.
        if (better == null) return true
        AppLogger.w(TAG, "H.264 tops out at ${h264.width}x${h264.height} on a " +
            "${metrics.widthPixels}x${metrics.heightPixels} panel but ${better.label} reaches " +
            "${better.width}x${better.height} — not blocking AV1/VP9 here")
        return false
    }

    /**
     * Pin the top-level page's viewport meta to `width=[cssWidthPx]`, adding the
     * tag if the page has none. It is re-applied at DOMContentLoaded and a few
     * times afterwards in case the page rewrites it. Skipped for non-positive widths.
     */
    fun forceViewport(webView: WebView, cssWidthPx: Int) {
        if (cssWidthPx <= 0) return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            AppLogger.w(TAG, "DOCUMENT_START_SCRIPT unsupported — cannot pin viewport to ${cssWidthPx}px")
            return
        }
        // cssWidthPx is an Int, so only digits and an optional minus sign are spliced into the
        // script. Negative and zero values were rejected above.
        val js = """
            (function(){
              if(window.top!==window.self) return;
              var WANT='width=$cssWidthPx';
              function apply(){
                try{
                  var list=document.querySelectorAll('meta[name=viewport]');
                  if(!list || list.length===0){
                    var m=document.createElement('meta');
                    m.setAttribute('name','viewport');
                    m.setAttribute('content',WANT);
                    (document.head||document.documentElement).appendChild(m);
                    return;
                  }
                  for(var i=0;i<list.length;i++){
                    if(list[i].getAttribute('content')!==WANT){ list[i].setAttribute('content',WANT); }
                  }
                }catch(e){}
              }
              apply();
              if(document.addEventListener){ document.addEventListener('DOMContentLoaded', apply); }
              var n=0, t=setInterval(function(){ apply(); if(++n>=8) clearInterval(t); }, 400);
            })();
        """.trimIndent()
        try {
            // This is installed for every frame, but the script returns at once inside iframes, so
            // only the top-level viewport is pinned.
            WebViewCompat.addDocumentStartJavaScript(webView, js, setOf("*"))
            AppLogger.i(TAG, "Pinned WebView viewport to ${cssWidthPx}px CSS width (browser parity)")
        } catch (e: Exception) {
            AppLogger.w(TAG, "forceViewport failed: ${e.message}")
        }
    }
}
