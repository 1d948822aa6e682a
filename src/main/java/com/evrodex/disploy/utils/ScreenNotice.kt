package com.evrodex.disploy.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

/**
 * A keyed, informative on-screen banner.
 *
 *   - **Logged.** Shown and cleared notices are written to `AppLogger`.
 *
 *   - **Persistent.** It lives in the content view hierarchy until cleared.
 *
 *   - **Coexisting.** Entries are keyed; up to [MAX_MESSAGES] show at once, the
 *     oldest being dropped first.
 *
 * The OS toast is used only as a fallback when no Activity can be found for the
 * given context.
 *
 * ## Keys
 * One key ⇒ one on-screen slot; showing again under the same key replaces it.
 */
object ScreenNotice {

    private const val TAG = "ScreenNotice"
    private const val BANNER_TAG = "disploy_notice_banner"
    private const val MAX_MESSAGES = 3

    /**
     * Keys in insertion order, each mapped to its owner and text.
     * Accessed only under this object's lock.
     */
    private val messages = LinkedHashMap<String, Notice>()

    private class Notice(val owner: String, val text: String)

    /**
     * Show [message] under [key]. [owner] identifies who put the notice up.
     * Showing identical content again only re-renders it.
     */
    @Synchronized
    fun show(context: Context, key: String, owner: String, message: String) {
        // Failures are swallowed; a notice never breaks its caller.
        runCatching {
            val existing = messages[key]
            // The same owner and text skips eviction and logging. It only repaints, for example
            // onto a recreated Activity.
            if (existing != null && existing.owner == owner && existing.text == message) {
                render(context)
                return@runCatching
            }
            messages[key] = Notice(owner, message)
            while (messages.size > MAX_MESSAGES) {
                // Evicts by insertion order. Replacing an existing key keeps its original position
                // in the map, so a refreshed notice can still be the first one dropped.
                messages.remove(messages.keys.first())
            }
            AppLogger.w(TAG, "On-screen notice [$key]: $message")
            render(context)
        }
    }

    /** Remove [key]'s entry, if present. No-op when nothing is shown. */
    @Synchronized
    fun clear(context: Context, key: String) {
        runCatching {
            if (messages.remove(key) == null) return@runCatching
            AppLogger.i(TAG, "On-screen notice cleared [$key]")
            render(context)
        }
    }

    /**
     * Clear [key] unless its current content was put up by [owner].
     */
    @Synchronized
    fun clearUnless(context: Context, key: String, owner: String) {
        runCatching {
            val existing = messages[key] ?: return@runCatching
            // A notice from the same owner stays.
            if (existing.owner == owner) return@runCatching
            messages.remove(key)
            AppLogger.i(
                TAG,
                "On-screen notice cleared [$key] — now showing different content",
            )
            render(context)
        }
    }

    /** Remove every entry and the banner. */
    @Synchronized
    fun clearAll(context: Context) {
        runCatching {
            if (messages.isEmpty()) return@runCatching
            messages.clear()
            render(context)
        }
    }

    /**
     * Re-render the currently-held messages for the given context.
     * No-op when nothing is held.
     */
    @Synchronized
    fun restore(context: Context) {
        if (messages.isEmpty()) return
        render(context)
    }

    // ── Rendering ── runs on the content root, re-attaching if it was detached ──

    private fun render(context: Context) {
        val activity = activityOf(context)
        if (activity == null) {
            // No window to draw on; fall back to an OS toast.
            toastFallback(context)
            return
        }
        // The text is joined on the calling thread while the lock is held, so the posted render
        // works from a snapshot and never reads the map on main.
        val text = messages.values.joinToString("\n") { it.text }
        // Callers may be on any thread. Touch the view tree from main only.
        Handler(Looper.getMainLooper()).post { renderOn(activity, text) }
    }

    private fun renderOn(activity: Activity, text: String) {
        runCatching {
            val root = activity.findViewById<ViewGroup>(android.R.id.content)
                ?: return@runCatching
            // The banner is found by tag, so repeated renders reuse one view per content root
            // rather than stacking new ones.
            var banner = root.findViewWithTag<TextView>(BANNER_TAG)
            // Empty text, for example after the last entry is cleared, removes the banner instead
            // of leaving an empty strip.
            if (text.isEmpty()) {
                if (banner != null) root.removeView(banner)
                return@runCatching
            }
            if (banner == null) {
                banner = create(activity)
                root.addView(banner, params(activity))
            }
            banner.text = text
            // Keeps the banner above views added to the root after it.
            banner.bringToFront()
        }.onFailure {
            // Failing to paint the banner is only logged.
            AppLogger.w(TAG, "Could not paint notice: ${it.message}")
        }
    }

    private fun create(activity: Activity): TextView {
        val pad = dp(activity, 12)
        return TextView(activity).apply {
            tag = BANNER_TAG
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(210, 0, 0, 0))
            textSize = 15f
            setPadding(pad, pad / 2, pad, pad / 2)
            // Three notices fit only while each is one line. Longer text is cut off.
            maxLines = MAX_MESSAGES
            gravity = Gravity.CENTER
            // Informative, never interactive — a notice must not steal input or focus.
            isFocusable = false
            isFocusableInTouchMode = false
            isClickable = false
            elevation = 1000f
        }
    }

    private fun params(activity: Activity): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(activity, 36)
            leftMargin = dp(activity, 24)
            rightMargin = dp(activity, 24)
        }

    /**
     * Truncates. For example, 12 dp at density 2.75 is 33 px.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    /** Walk the ContextWrapper chain to the owning Activity, if there is one. */
    private fun activityOf(context: Context): Activity? {
        var c: Context? = context
        // Bounded at ten steps so a deep or cyclic wrapper chain cannot loop forever. Such a chain
        // yields null and falls back to the toast.
        repeat(10) {
            when (val current = c) {
                null -> return null
                is Activity -> return current
                else -> c = (current as? ContextWrapper)?.baseContext
            }
        }
        return null
    }

    private fun toastFallback(context: Context) {
        // Only the newest notice is toasted. With nothing held, nothing is shown, and an earlier
        // toast is not cancelled.
        val text = messages.values.lastOrNull()?.text ?: return
        // The posted runnable captures only the application context, not the caller's context.
        val appContext = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            runCatching { Toast.makeText(appContext, text, Toast.LENGTH_LONG).show() }
        }
    }
}
