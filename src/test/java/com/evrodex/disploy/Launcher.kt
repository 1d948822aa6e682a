package com.evrodex.disploy

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

/**
 * The start, not a test: run only by tools/start.sh (`-Dtest=Launcher`). It does the host's part as a device would:
 * the manifest's application, then MainActivity from the launcher intent; the main looper runs in step with the wall
 * clock; each activity the app starts is started with the intent it gave; the app's log goes to stdout; PNG screenshots
 * of the current window go to target/shots every few seconds and at the end. It runs for -Dlaunch.seconds (0: until a
 * `stop` line). Lines appended to target/launcher.cmd while it runs:
 *   open <ActivityName>      starts that activity of the manifest (e.g. `open SubscriptionActivity`)
 *   broadcast                sends MY_PACKAGE_REPLACED
 *   shot                     takes a screenshot now
 *   stop                     ends the run
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class Launcher {
    private val app = RuntimeEnvironment.getApplication()
    private val live = mutableListOf<ActivityController<out Activity>>()
    private val shots = File("target/shots").apply { mkdirs() }
    private var shotCount = 0

    @Test
    fun run() {
        ShadowLog.stream = System.out
        ShadowChoreographer.setPaused(true)   // frames wait for the wall clock: a view drawing every frame would run it on by days
        val seconds = System.getProperty("launch.seconds", "0").toLong()
        val commands = File("target/launcher.cmd")
        var commandsRead = 0
        start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        var nextShot = System.currentTimeMillis() + SHOT_EVERY_MS
        loop@ while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
            shadowOf(app).nextStartedActivity?.let { start(it) }
            live.filter { it.get().isFinishing }.forEach { live.remove(it); it.pause().stop().destroy() }
            val lines = if (commands.exists()) commands.readLines().drop(commandsRead) else emptyList()
            commandsRead += lines.size
            for (line in lines.map { it.trim() }) when {
                line == "stop" -> break@loop
                line == "shot" -> shot()
                line == "broadcast" -> app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
                line.startsWith("open ") -> start(Intent().setClassName(app, "${app.packageName}.${line.removePrefix("open ").trim()}"))
            }
            if (System.currentTimeMillis() >= nextShot) { shot(); nextShot += SHOT_EVERY_MS }
        }
        shot()
    }

    /** Starts an activity as the system would: the one on top pauses, a task-clearing start finishes the others. */
    private fun start(intent: Intent) {
        println("[launcher] start $intent")
        val covered = live.lastOrNull()?.pause()
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) { live.forEach { it.stop().destroy() }; live.clear() }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        live += Robolectric.buildActivity(cls, intent).setup()
        if (covered != null && covered in live) covered.stop()
    }

    private fun shot() {
        val activity = live.lastOrNull { !it.get().isFinishing }?.get() ?: return
        val view = activity.window.decorView
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(shots, "shot-%03d-%s.png".format(++shotCount, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[launcher] screenshot $file")
    }

    private companion object {
        const val STEP_MS = 10L
        const val SHOT_EVERY_MS = 5_000L
    }
}
