/*
 * Robolectric tests, run with native graphics, check two things. First, that GoogleSheetsApp
 * rebuilds a published sheet's link and parses its HTML page into sized, styled cells. Second,
 * that two views paint known colours. The Sheets tests call GoogleSheetsApp directly; the palette
 * test binds each view, draws it through drawn at 960 by 540, and reads pixels from the bitmap.
 */
package com.evrodex.disploy.utils

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The published sheet's link and page as the Sheets app reads them, and the views' palettes as drawn. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SheetsAndPalettesTest {

    @Test
    fun publishedSheetLinkIsRebuiltAsTheBarePubhtmlPage() {
        // The gid 12 from the query is carried into the pubhtml link, and the display flags are
        // appended after it.
        assertEquals(
            "https://docs.google.com/spreadsheets/d/e/X/pubhtml?gid=12&widget=false&headers=false&chrome=false&single=true",
            GoogleSheetsApp.sheetUrl("https://docs.google.com/spreadsheets/d/e/X/pub/?output=csv&gid=12", ""),
        )
    }

    @Test
    fun publishedSheetPageParsesIntoSizedStyledDecodedCells() {
        val html = """<style>.ritz .waffle .s0{background-color:#ffff00;font-size:12pt;border-bottom:2px SOLID #000000;white-space:normal;}</style>
            <table class="waffle"><thead><tr><th class="row-header freezebar-origin-ltr"></th>
            <th id="0C0" style="width:120px;" class="column-headers-background">A</th><th id="0C1" style="width:80px;">B</th></tr></thead>
            <tbody><tr style="height: 30px"><th id="0R0" style="height: 30px;" class="row-headers-background">1</th>
            <td class="s0" colspan="2">Fish &amp; Chips<br>&lt;today&gt; &#163;5</td></tr>
            <tr><th style="height:24px;" class="row-headers-background">2</th>
            <td><svg viewBox="0 0 24 24"><path d="M0 0h24v24H0z" fill="#ff0000"/></svg>Done</td><td>x</td></tr></tbody></table>"""
        // If parse returns null, the !! fails the test here.
        val grid = GoogleSheetsApp.parse(html)!!
        // Column widths come from the header cells' inline widths; the row-header corner cell adds
        // no column.
        assertEquals(listOf(120f, 80f), grid.columnWidths)
        // The second row has no height on its tr, so its 24 comes from the row header's style.
        assertEquals(listOf(30f, 24f), grid.rowHeights)
        val (title, icon, plain) = grid.cells
        assertEquals("Fish & Chips\n<today> £5", title.text)
        // colspan 2 gives colSpan 2, and rowSpan stays 1 when no rowspan is written.
        assertEquals(listOf(0, 0, 2, 1), listOf(title.row, title.column, title.colSpan, title.rowSpan))
        assertEquals(Color.YELLOW, title.style.background)
        // 12pt is 16px at 4/3 px per pt.
        assertEquals(16f, title.style.fontPx, 0.01f)
        assertEquals(2f, title.style.borderBottom)
        assertTrue(title.style.wrap)
        assertEquals("Done", icon.text)
        // The svg's 24-unit viewBox becomes iconBox, and the path's fill #ff0000 becomes
        // iconColor.
        assertEquals(Triple("M0 0h24v24H0z", 24f, Color.RED), Triple(icon.iconPath, icon.iconBox, icon.iconColor))
        // The plain cell lands in column 1 because the icon cell fills column 0.
        assertEquals(listOf(1, 1), listOf(plain.row, plain.column))
    }

    @Test
    fun viewsDrawTheirPalettes() {
        val context = RuntimeEnvironment.getApplication()
        // With no people yet, only the sky field is drawn.
        assertEquals(Color.parseColor("#e0f2fe"), drawn(MeetTheTeamAppView(context)).getPixel(1, 1))
        val wall = TaggboxAppView(context).apply {
            bind(TaggboxAppView.Config(true, posts = listOf(TaggboxAppView.Post(id = "1", content = "Five stars here", authorName = "Ana", rating = 5))))
        }
        val pixels = drawn(wall).let { b -> IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) } }
        assertTrue("stars in the star colour", pixels.any { it == Color.parseColor("#ff8c00") })
    }

    private fun drawn(view: View): Bitmap {
        // Without an exact measure and layout the view keeps zero size and draws nothing into the
        // bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 960, 540)
        return Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}
