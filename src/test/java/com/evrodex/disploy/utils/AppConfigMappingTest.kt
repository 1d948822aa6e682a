package com.evrodex.disploy.utils

import android.app.Application
import android.graphics.Color
import com.evrodex.disploy.data.model.FollowUsPreviewResponse
import com.evrodex.disploy.data.model.GoogleSheetsPreviewResponse
import com.evrodex.disploy.data.model.GoogleTrendsPreviewResponse
import com.evrodex.disploy.data.model.MeetTheTeamPreviewResponse
import com.evrodex.disploy.data.model.NewsAppDetails
import com.evrodex.disploy.data.model.NewsPreviewResponse
import com.evrodex.disploy.data.model.NoticeBoardPreviewResponse
import com.evrodex.disploy.data.model.QrCodePreviewResponse
import com.evrodex.disploy.data.model.StockExchangePreviewResponse
import com.evrodex.disploy.data.model.StocksPreviewResponse
import com.evrodex.disploy.data.model.TaggboxPreviewResponse
import com.evrodex.disploy.data.model.TaggboxWallResponse
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Preview JSON (as Retrofit's Gson reads it) → each app's view Config: the payload's data reaches the Config. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppConfigMappingTest {
    private val gson = Gson()
    private inline fun <reified T> read(json: String): T = gson.fromJson(json, T::class.java)

    @Test
    fun followUsAccountsBecomeCards() {
        val apps = read<FollowUsPreviewResponse>(
            """{"apps":{"title":" Follow us ","durationInSec":"2.5","facebookURL":"https://www.facebook.com/acme",
               "twitterURL":"@acme_tw","websiteURL":"acme.example","telephone":"555-1"}}""",
        ).apps
        val cfg = FollowUsApp.configOf(apps)
        assertTrue(cfg.hasData)
        assertEquals("Follow us", cfg.title)
        assertEquals("acme.example - 555-1", cfg.footer)
        assertEquals(2500L, cfg.holdMs)
        assertEquals(listOf("facebook", "twitter"), cfg.items.map { it.glyph })
        assertEquals("facebook.com/acme", cfg.items[0].handle)
        assertEquals("https://www.facebook.com/acme", cfg.items[0].url)
        assertEquals("@acme_tw", cfg.items[1].handle)
        assertEquals("https://twitter.com/acme_tw", cfg.items[1].url)
    }

    @Test
    fun socialWallRulesAndPostsReachTheConfig() {
        val details = read<TaggboxPreviewResponse>("""{"apps":{"url":"https://widget.example/123","themeId":"62"}}""").apps
        val wall = read<TaggboxWallResponse>(
            """{"status":"success","wall":{"Wall":{"id":123,"name":"Our wall"},
               "Background":{"transparent":0,"color":"#112233"},"Personalization":{"widgetTheme":62},
               "ThemeRule":{"fontColor":"#333333","borderRadius":8,"spacing":12,"textAlignment":"center"}},
               "postData":[{"id":1,"type":1,"content":"Hello wall","rating":4,
                 "author":{"name":"Ana","username":"ana_b","picture":"https://img.example/ana.png"},
                 "network":{"name":"Twitter","icon":"twitter","color":"#1da1f2"}}]}""",
        )
        val cfg = TaggboxApp.configOf(details, wall)
        assertTrue(cfg.hasData)
        assertEquals("Our wall", cfg.wallName)
        assertEquals(Color.parseColor("#112233"), cfg.background)
        assertEquals(Color.parseColor("#333333"), cfg.textColor)
        assertEquals(8f, cfg.cardRadius)
        assertEquals(12f, cfg.cardPadding)
        assertTrue(cfg.centerText)
        val post = cfg.posts.single()
        assertEquals("Hello wall", post.content)
        assertEquals("ana_b", post.authorHandle)
        assertEquals("https://img.example/ana.png", post.authorPhoto)
        assertEquals("twitter", post.networkIcon)
        assertEquals(Color.parseColor("#1da1f2"), post.iconColor)
        assertEquals(4, post.rating)
    }

    @Test
    fun sheetsEmbedCodeBecomesThePublishedPageUrl() {
        val apps = read<GoogleSheetsPreviewResponse>(
            """{"apps":{"Title":"Rota","isToggle":"true","zoomFactor":"5","cellRange":"A1:C5",
               "embedCode":"&lt;iframe src=&quot;https://docs.google.com/spreadsheets/d/e/2PACX-abc/pubhtml?widget=true&amp;amp;headers=false&quot;&gt;&lt;/iframe&gt;"}}""",
        ).apps
        val cfg = GoogleSheetsApp.configOf(apps)
        assertTrue(cfg.isToggle)
        assertEquals("Rota", cfg.title)
        assertEquals(1.5f, cfg.zoom)
        assertEquals(
            "https://docs.google.com/spreadsheets/d/e/2PACX-abc/pubhtml" +
                "?widget=false&headers=false&chrome=false&single=true&gid=0&range=A1:C5",
            cfg.url,
        )
    }

    @Test
    fun trendsEmbedCodeBecomesTheExploreQuery() {
        val embed = "<script>trends.embed.renderExploreWidget(\"TIMESERIES\", {\"comparisonItem\":" +
            "[{\"keyword\":\"coffee\",\"geo\":\"US\",\"time\":\"today 12-m\"}],\"category\":0,\"property\":\"\"}, {});</script>"
        val apps = read<GoogleTrendsPreviewResponse>("""{"apps":{"title":"Coffee","embedCode":${gson.toJson(embed)}}}""").apps
        val cfg = GoogleTrendsApp.configOf(apps)
        assertTrue(cfg.hasData)
        assertEquals("Coffee", cfg.title)
        assertEquals("TIMESERIES", cfg.query?.widgetType)
        assertEquals("US", cfg.query?.geo)
        assertEquals("today 12-m", cfg.query?.time)
    }

    @Test
    fun meetTheTeamSheetRowsBecomePeople() {
        val apps = read<MeetTheTeamPreviewResponse>(
            """{"apps":{"greetingText":"Meet us","displayDuration":"4","companyLogo":"yes","appAssetURL":"https://img.example/logo.png",
               "subtable":[{"rowValues":["First Name","Last Name","Job Title","Quote","Picture URL"]},
                           {"rowValues":["Ana","Lee","CEO","Hi all","https://img.example/ana.jpg"]}]}}""",
        ).apps
        val cfg = MeetTheTeamApp.configOf(apps)
        assertTrue(cfg.hasData)
        assertEquals("Meet us", cfg.greeting)
        assertEquals("https://img.example/logo.png", cfg.logoUrl)
        assertEquals(4000L, cfg.delayMs)
        assertEquals(listOf(MeetTheTeamAppView.Person("Ana Lee", "CEO", "Hi all", "https://img.example/ana.jpg")), cfg.people)
    }

    @Test
    fun newsFeedItemsBecomeStories() {
        val apps = read<NewsPreviewResponse>(
            """{"apps":{"appName":"rss","durationInSec":7,"isShowQRCode":true,"newsDataJson":{"items":[
               {"title":"Headline","content_text":"Body &amp; more","image":"https://img.example/a.jpg","url":"https://news.example/a"}]}}}""",
        ).apps
        val cfg = NewsApp.configOf(gson.fromJson(apps, NewsAppDetails::class.java))
        assertTrue(cfg.hasData)
        assertTrue(cfg.showQrCode)
        assertEquals(7000L, cfg.durationMs)
        assertEquals(listOf(NewsAppView.Item("Headline", "Body & more", "https://img.example/a.jpg", "https://news.example/a")), cfg.items)
    }

    @Test
    fun noticeBoardContentAndArtReachTheConfig() {
        val apps = read<NoticeBoardPreviewResponse>(
            """{"apps":{"content":"Line 1\r\nLine 2","alignment":"centre","isDark":true,"isWhiteText":true,
               "backGroundImage":"https://img.example/bg.jpg","noticeboardAppIcon":"https://img.example/icon.svg"}}""",
        ).apps
        val cfg = NoticeBoardApp.configOf(apps)
        assertTrue(cfg.hasData)
        assertEquals("Line 1\nLine 2", cfg.content)
        assertEquals(NoticeBoardAppView.Align.CENTER, cfg.align)
        assertEquals("https://img.example/bg.jpg", cfg.backgroundUrl)
        assertEquals("https://img.example/icon.svg", cfg.iconUrl)
        assertTrue(cfg.darkOverlay && cfg.whiteText)
    }

    @Test
    fun qrCodeFieldsReachTheConfig() {
        val apps = read<QrCodePreviewResponse>(
            """{"apps":{"appTitle":"Scan me","url":"https://example.org/menu","description":"Our menu","colorSchema":"2.0",
               "assetURL":"https://img.example/logo.png"}}""",
        ).apps
        assertEquals(
            QrCodeAppView.Config(true, "Scan me", "https://example.org/menu", "Our menu", 2, "https://img.example/logo.png"),
            QrCodeApp.configOf(apps),
        )
    }

    @Test
    fun stockExchangeQuotesBecomeRows() {
        val apps = read<StockExchangePreviewResponse>(
            """{"apps":{"title":"Markets","displayTitle":true,"subtable":[{"symbol":"AAPL","stockData":{"symbol":" aapl ",
               "name":"Apple","exchange":"NASDAQ","currency":"USD","datetime":"2024-01-02","close":"185.5","percent_change":"-1.234"}}]}}""",
        ).apps
        val cfg = StockExchangeApp.configOf(apps)
        assertTrue(cfg.hasData)
        assertEquals("Markets", cfg.title)
        assertEquals(listOf(StockExchangeAppView.Row("AAPL", "Apple", "185.50", "-1.23%", true)), cfg.rows)
    }

    @Test
    fun stocksQuotesBecomePages() {
        val apps = read<StocksPreviewResponse>(
            """{"apps":{"name":"Watchlist","isPriceChange":true,"isVolume":true,"isLow":true,"duration":8,
               "subtable":[{"symbol":"MSFT","stockData":{"symbol":"MSFT","name":"Microsoft","exchange":"NASDAQ","currency":"USD",
               "datetime":"2024-01-02","previous_close":"370.1","percent_change":"1.5","volume":"1000",
               "fifty_two_week":{"high":"400","low":"300"}}}]}}""",
        ).apps
        val cfg = StocksApp.configOf(apps)
        assertTrue(cfg.hasData)
        assertEquals("Watchlist", cfg.title)
        assertEquals(8000L, cfg.pageMs)
        assertEquals(listOf(true, true, false, true), listOf(cfg.showPrice, cfg.showVolume, cfg.showHigh, cfg.showLow))
        assertEquals(
            listOf(listOf(StocksAppView.Row("MSFT", "370.10 ▲", "1.50 %", true, "1000", "400.00", "300.00"))),
            cfg.pages,
        )
    }
}
