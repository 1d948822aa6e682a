package com.evrodex.disploy

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import java.io.File
import java.security.Permission
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The start, not a test: run only by tools/start.sh (`-Dtest=Launcher`). It does the host's part as a device would:
 * the manifest's application, then MainActivity from the launcher intent; the main looper runs in step with the wall
 * clock; video decoders and a surface as a device has them (DeviceCodecs) and WebViews sized by their layout
 * ([SizedWebView]); each activity the app starts is started with the intent it gave, and one that comes back on top
 * when the one over it finishes is restarted and resumed; the app's log goes to stdout; PNG
 * screenshots of the current window go to target/shots every few seconds and at the end. An exit(0) of the app's code
 * (RestartActivity ending its `:restart` process) ends that activity's start, not the run; the MainActivity the app
 * handed over before it comes up next. It runs for -Dlaunch.seconds (0: until a `stop` line). Lines appended to
 * target/launcher.cmd while it runs:
 *   open <ActivityName>      starts that activity of the manifest (e.g. `open SubscriptionActivity`)
 *   broadcast                sends MY_PACKAGE_REPLACED
 *   key <NAME>               sends KEYCODE_<NAME> down and up to the top window, as the remote does (`key DPAD_UP`)
 *   tap <x> <y>              touches the top window at that point (the screenshot's pixels)
 *   shot                     takes a screenshot now
 *   stop                     ends the run
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [DeviceCodecs.SurfaceBackedSurfaceView::class, Launcher.SizedWebView::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class Launcher {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val live = mutableListOf<ActivityController<out Activity>>()
    private val stopped = mutableSetOf<ActivityController<out Activity>>()
    private val shots = File("target/shots").apply { mkdirs() }
    private var shotCount = 0

    @Test
    fun run() {
        // The device is a Fire TV (Amazon's Appstore billing), as it is before the application starts.
        ShadowBuild.setManufacturer("Amazon")
        ShadowLog.stream = System.out
        DeviceCodecs.install()
        ShadowChoreographer.setPaused(true)   // frames as the clock moves: an activity's start does not run its animations ahead
        val seconds = System.getProperty("launch.seconds", "0").toLong()
        val commands = File("target/launcher.cmd")
        var commandsRead = 0
        System.setSecurityManager(ProcessExit)
        start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        var nextShot = System.currentTimeMillis() + SHOT_EVERY_MS
        loop@ while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
            shadowOf(app).nextStartedActivity?.let { start(it) }
            live.filter { it.get().isFinishing }.forEach { live.remove(it); it.pause().stop().destroy() }
            live.lastOrNull()?.takeIf { stopped.remove(it) }?.restart()?.resume()   // back on top: restarted as the system does
            val lines = if (commands.exists()) commands.readLines().drop(commandsRead) else emptyList()
            commandsRead += lines.size
            for (line in lines.map { it.trim() }) when {
                line == "stop" -> break@loop
                line == "shot" -> shot()
                line == "broadcast" -> app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
                line.startsWith("open ") -> start(Intent().setClassName(app, "${app.packageName}.${line.removePrefix("open ").trim()}"))
                line.startsWith("key ") -> key(KeyEvent::class.java.getField("KEYCODE_" + line.removePrefix("key ").trim()).getInt(null))
                line.startsWith("tap ") -> line.split(Regex("\\s+")).let { tap(it[1].toFloat(), it[2].toFloat()) }
            }
            if (System.currentTimeMillis() >= nextShot) { shot(); nextShot += SHOT_EVERY_MS }
        }
        shot()
        System.setSecurityManager(null)
    }

    /** The activity on top: the last one started that is not finishing. */
    private fun top() = live.lastOrNull { !it.get().isFinishing }?.get()

    private fun key(code: Int) {
        val window = top()?.window?.decorView ?: return
        val at = SystemClock.uptimeMillis()
        window.dispatchKeyEvent(KeyEvent(at, at, KeyEvent.ACTION_DOWN, code, 0))
        window.dispatchKeyEvent(KeyEvent(at, at + 80, KeyEvent.ACTION_UP, code, 0))
    }

    private fun tap(x: Float, y: Float) {
        val window = top()?.window?.decorView ?: return
        val at = SystemClock.uptimeMillis()
        window.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0))
        window.dispatchTouchEvent(MotionEvent.obtain(at, at + 80, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Starts an activity as the system would: the one on top pauses, a task-clearing start finishes the others. */
    private fun start(intent: Intent) {
        println("[launcher] start $intent")
        val covered = live.lastOrNull()?.pause()
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) { live.forEach { it.stop().destroy() }; live.clear() }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        try {
            live += Robolectric.buildActivity(cls, intent).setup()
        } catch (e: RuntimeException) {
            if (generateSequence<Throwable>(e) { it.cause }.none { it is ProcessExit.Exited }) throw e
            println("[launcher] ${cls.simpleName} called exit(0): its process ends")
            return
        }
        if (covered != null && covered in live) stopped += covered.stop()
    }

    private fun shot() {
        val activity = top() ?: return
        val view = activity.window.decorView
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(shots, "shot-%03d-%s.png".format(++shotCount, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[launcher] screenshot $file")
    }

    /**
     * Turns the app's exit(0) on the main thread into [Exited], which [start] takes as the end of the app's process
     * (JDK 17 takes a SecurityManager at run time).
     */
    private object ProcessExit : SecurityManager() {
        class Exited : SecurityException()
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) { if (Looper.getMainLooper().isCurrentThread) throw Exited() }
    }

    /** A device's WebView takes the size its layout gives it (a page's DPAD scrolling needs one); Robolectric's has none. */
    @Implements(WebView::class)
    class SizedWebView : ShadowWebView() {
        @RealObject private lateinit var view: WebView

        @Implementation
        protected fun onMeasure(widthSpec: Int, heightSpec: Int) =
            reflector(Frame::class.java, view).setMeasuredDimension(View.getDefaultSize(0, widthSpec), View.getDefaultSize(0, heightSpec))

        @Implementation
        protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) = reflector(Frame::class.java, view).setFrame(left, top, right, bottom)

        @ForType(View::class)
        interface Frame {
            fun setMeasuredDimension(width: Int, height: Int)
            @Direct fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
        }
    }

    private companion object {
        const val STEP_MS = 10L
        const val SHOT_EVERY_MS = 5_000L
    }
}
