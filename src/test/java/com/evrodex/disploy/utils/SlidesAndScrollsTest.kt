package com.evrodex.disploy.utils

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/** The team card slides on from its last person to the first; a social wall that does not loop comes to rest at its end. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SlidesAndScrollsTest {
    private val RING = Color.parseColor("#0ea5e9")
    private val STAR = Color.parseColor("#ff8c00")

    @Test
    fun theTeamCardSlidesOnFromTheLastPersonToTheFirst() {
        // Only Ben has a photo, so only his slide draws the ring.
        val team = MeetTheTeamAppView(RuntimeEnvironment.getApplication()).apply {
            bind(MeetTheTeamAppView.Config(true, delayMs = 1_000, people = listOf(
                MeetTheTeamAppView.Person("Ana", "", "", ""),
                MeetTheTeamAppView.Person("Ben", "", "", "file:///absent/ben.png"),
                MeetTheTeamAppView.Person("Cy", "", "", ""),
            )))
        }
        advance(1_500)
        assertTrue("Ben shows his ring", RING in colours(drawn(team, 960, 540)))
        // Cy rests from 2.6 s; from 3.6 s the card slides on to Ana without passing Ben again.
        advance(2_100)
        repeat(10) {
            advance(30)
            assertFalse("Ben's slide during the wrap", RING in colours(drawn(team, 960, 540)))
        }
    }

    @Test
    fun aWallThatDoesNotLoopComesToRestWithItsLastCardsInView() {
        // Frames come as the clock moves, one each step below.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val wall = TaggboxAppView(activity)
        activity.setContentView(wall, FrameLayout.LayoutParams(320, 240))
        wall.bind(TaggboxAppView.Config(true, speed = 40f, loopScroll = false, posts = (1..12).map {
            // Only the last card carries stars.
            TaggboxAppView.Post(id = "$it", content = "Post $it", authorName = "Ana", rating = if (it == 12) 5 else 0)
        }))
        repeat(50) { advance(100) }
        assertTrue("the last card's stars", STAR in colours(drawn(wall, 320, 240)))
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun colours(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    private fun drawn(view: View, width: Int, height: Int): Bitmap {
        if (!view.isAttachedToWindow) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, width, height)
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}
