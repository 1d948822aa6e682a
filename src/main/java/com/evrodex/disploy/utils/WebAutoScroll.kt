package com.evrodex.disploy.utils

import android.view.View
import android.webkit.WebView
import com.evrodex.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Slow animated auto-scroll for scroll-mode web content.
 * Finds the largest scrollable element (viewport, inner element or same-origin iframe)
 * and eases it down by one viewport each interval; once the bottom is reached, the next
 * tick jumps back to the top. YouTube is excluded.
 */
class WebAutoScroll(private val scope: CoroutineScope) {

    private var job: Job? = null

    /** Start when [item] is a web page in scroll mode (not native YouTube), else stop. */
    fun applyFor(item: MediaItem, wv: WebView, kind: SectionController.MediaKind) {
        // The per-item value is seconds between page-downs, not a speed; a null value falls back
        // to 5 seconds.
        if (item.isScroll && kind != SectionController.MediaKind.YOUTUBE) start(wv, item.scrollPerSec ?: DEFAULT_SEC)
        else stop()
    }

    fun start(wv: WebView, perSec: Int) {
        // Cancel any earlier loop first, so at most one loop per instance injects scroll steps.
        stop()
        // Zero or negative falls back to DEFAULT_SEC. For example, perSec 8 gives an 8000 ms gap.
        // The Long literal keeps large values from overflowing Int.
        val intervalMs = (if (perSec > 0) perSec else DEFAULT_SEC) * 1000L
        job = scope.launch {
            // Drop the cached scroll target so the first tick resolves it afresh.
            wv.evaluateJavascript("window.__dsEl=null;", null)
            while (isActive) {
                // The delay comes before each tick, so a new page gets one full interval before
                // its first scroll.
                delay(intervalMs)
                if (!isActive) break
                // Hidden or unmeasured views are skipped without ending the loop, so scrolling
                // resumes once the view is shown and laid out again.
                if (wv.visibility == View.VISIBLE && wv.width > 0 && wv.height > 0) {
                    wv.evaluateJavascript(JS, null)
                }
            }
        }
    }

    /**
     * This does nothing when no job is running, so it can be called repeatedly.
     */
    fun stop() { job?.cancel(); job = null }

    companion object {
        private const val DEFAULT_SEC = 5

        /** Chooses the element with the most scrollable overflow — the main viewport or any
         *  inner element taller than 40px, including inside same-origin iframes. */
        private val JS = """
            (function(){
              function find(){
                var el=null, delta=-1;
                var docs=[document];
                var f=document.getElementsByTagName('iframe');
                for(var i=0;i<f.length;i++){
                  try{ if(f[i].contentDocument) docs.push(f[i].contentDocument); }catch(e){}
                }
                for(var d=0;d<docs.length;d++){
                  var doc=docs[d];
                  var se=doc.scrollingElement||doc.documentElement;
                  if(se){ var sd=se.scrollHeight-se.clientHeight; if(sd>delta){delta=sd; el=se;} }
                  var all=doc.getElementsByTagName('*');
                  for(var i=0;i<all.length;i++){
                    var e=all[i];
                    var ed=e.scrollHeight-e.clientHeight;
                    if(ed>delta && e.clientHeight>40){ delta=ed; el=e; }
                  }
                }
                return el;
              }
              var el=window.__dsEl;
              if(!el || !el.isConnected || (el.scrollHeight-el.clientHeight)<=2){
                el=find();
                window.__dsEl=el;
              }
              if(!el) return;
              var maxScroll=el.scrollHeight-el.clientHeight;
              if(maxScroll<=2) return;
              var start=el.scrollTop;
              if(start>=maxScroll-2){ el.scrollTop=0; return; }
              var target=Math.min(start+el.clientHeight, maxScroll);
              if(target<=start){ return; }
              var dist=target-start, steps=10, i=0;
              function go(){
                i++;
                var p=i/steps;
                var e=0.5-0.5*Math.cos(Math.PI*p);
                el.scrollTop=start+dist*e;
                if(i<steps) setTimeout(go, 70);
              }
              setTimeout(go, 0);
            })();
        """.trimIndent()
    }
}
