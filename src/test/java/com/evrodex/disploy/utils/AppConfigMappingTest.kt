/*
 * Decodes each app's preview JSON with Gson into its response class, passes the decoded apps
 * object to that app's configOf, and compares the result field by field. Each test pins mapping
 * rules such as colours from short or named forms, seconds into milliseconds, HTML entities
 * decoded, rows split into pages, and embed codes turned into URLs or queries. The clock and world
 * clock take offsets set in code, the news test decodes its apps value a second time, and the
 * social wall also takes a wall response.
 */
package com.evrodex.disploy.utils

import android.app.Application
import android.graphics.Color
import com.evrodex.disploy.data.model.AppPreviewResponse
import com.evrodex.disploy.data.model.BuildingDirectoryPreviewResponse
import com.evrodex.disploy.data.model.CurrenciesPreviewResponse
import com.evrodex.disploy.data.model.CurrencyPreviewResponse
import com.evrodex.disploy.data.model.DigitalMenuPreviewResponse
import com.evrodex.disploy.data.model.DigitalSignsPreviewResponse
import com.evrodex.disploy.data.model.FollowUsPreviewResponse
import com.evrodex.disploy.data.model.GoogleCalendarPreviewResponse
import com.evrodex.disploy.data.model.GoogleReviewsPreviewResponse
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The preview JSON of each app, decoded as the API client does, maps onto its view's Config. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppConfigMappingTest {
    private val gson = Gson()
    /**
     * The reified type parameter gives Gson the class to decode into, so each test names its
     * response type only once.
     */
    private inline fun <reified T> preview(json: String): T = gson.fromJson(json, T::class.java)

    @Test
    fun buildingDirectory() {
        val apps = preview<BuildingDirectoryPreviewResponse>(
            """{"apps":{"directoryName":"Tower A","appAssetURL":"https://cdn.example/logo.png","qrUrl":"https://x.example",
              "subtable":[{"floorName":"Lobby","isHighlight":1,"rooms":[{"roomName":"Reception","roomNo":101}]}]}}"""
        ).apps
        // isHighlight 1 becomes highlight true, and the numeric roomNo 101 becomes the text "101";
        // the Room's last field stays empty here.
        val c = BuildingDirectoryApp.configOf(apps)
        assertTrue(c.hasData)
        assertEquals("Tower A", c.title)
        assertEquals("https://cdn.example/logo.png", c.logoUrl)
        assertTrue(c.floors.single().highlight)
        assertEquals(BuildingDirectoryAppView.Room("Reception", "101", ""), c.floors.single().rooms.single())
    }

    @Test
    fun currency() {
        // Ten rows, C1 to C10, whose buy and sell prices are 1.n and 2.n.
        val rows = (1..10).joinToString(",") { """{"currencyCode":"C$it","flag":"f$it","byPrice":"1.$it","sellPrice":"2.$it"}""" }
        val details = preview<CurrencyPreviewResponse>(
            """{"apps":{"title":"Rates","currencyCode":"USD","theme":"Dark","textColor":"#fff","subtable":[$rows]}}"""
        ).apps
        val c = CurrencyApp.configOf(details)
        assertTrue(c.hasData)
        // theme "Dark" sets dark, and the three-digit "#fff" ends up as Color.WHITE.
        assertTrue(c.dark)
        assertEquals(Color.WHITE, c.textColor)
        assertEquals("USD", c.baseCode)
        // The ten rows are split nine and one, so a page holds nine rows and the tenth row starts
        // a second page.
        assertEquals(listOf(9, 1), c.pages.map { it.size })
        assertEquals(CurrencyAppView.Row("C1", "f1", "1.1", "2.1"), c.pages[0][0])
    }

    @Test
    fun date() {
        val details = preview<AppPreviewResponse>(
            """{"apps":{"startWeek":"Monday","isTodayDate":true,"backgroundColor":"#00f","textColor":"#000000"}}"""
        ).apps
        // backgroundColor becomes accent and textColor becomes onAccent; the short "#00f" gives
        // Color.BLUE. startWeek "Monday" and isTodayDate give mondayStart and todayOnly.
        assertEquals(DateAppView.Config(mondayStart = true, todayOnly = true, accent = Color.BLUE, onAccent = Color.BLACK),
            DateApp.configOf(details))
    }

    @Test
    fun digitalMenu() {
        val json = """{"apps":{"nameOfthisMenu":"Lunch","subtable":[{"customizeMaster":{"iSShowprices":true,"iSShowcurrencysign":true,
              "currencyName":"USD","timespent":"5"},"category":[{"categoryName":"Burgers","isShow":true,
              "items":[{"itemName":"Cheese","price":9,"calories":"500","isSoldout":true}]}]}]}}"""
        val details = preview<DigitalMenuPreviewResponse>(json).apps
        val c = DigitalMenuApp.configOf(details)
        assertTrue(c.isResolved)
        assertEquals("Lunch", c.menuName)
        // timespent "5" is in seconds and becomes 5,000 ms per page.
        assertEquals(5_000L, c.pageMs)
        val page = c.pages.single()
        assertEquals("Burgers", page.category)
        // price 9, with prices and the currency sign shown, becomes "$9.00" for USD, and calories
        // "500" becomes "500 cal".
        assertEquals(DigitalMenuAppView.Cell("Cheese", "", "$9.00", "500 cal", null, false, true), page.cells.single())
        // The same menu with price 9.5 still gets two decimals: "$9.50".
        val cents = preview<DigitalMenuPreviewResponse>(json.replace("\"price\":9,", "\"price\":9.5,")).apps
        assertEquals("$9.50", DigitalMenuApp.configOf(cents).pages.single().cells.single().price)
    }

    @Test
    fun currenciesFindTheirBaseInAnyCase() {
        val c = CurrenciesApp.configOf(
            preview<CurrenciesPreviewResponse>(
                """{"apps":{"baseCurrency":"usd","subtable":[{"currencyCode":"USD","currencyName":"US Dollar"},{"currencyCode":"EUR"}]}}"""
            ).apps
        )
        // baseCurrency "usd" matches the "USD" row regardless of case, which gives the base its
        // name. That row then leaves the pages, so only EUR is listed.
        assertEquals("US Dollar", c.baseName)
        assertEquals(listOf("EUR"), c.pages.flatten().map { it.code })
    }

    @Test
    fun digitalSignsAndQuotes() {
        val details = preview<DigitalSignsPreviewResponse>(
            """{"apps":{"durationInSec":8,"subtable":[{"quote":"Be kind","authorName":"Ann","category":"Life",
              "files":{"list":["//img.example/a.jpg"]}}]}}"""
        ).apps
        val c = DigitalSignsApp.configOf(details)
        assertTrue(c.hasData)
        assertEquals(8_000L, c.durationMs)
        // An image URL that starts with // gets https: put in front; durationInSec 8 became 8,000
        // ms above.
        assertEquals(DigitalSignsAppView.Slide("Be kind", "Ann", "https://img.example/a.jpg"), c.slides.single())
        // Quotes take their category from the first quote when the app has none.
        assertEquals("Life", InspirationalQuotesApp.configOf(details).category)
    }

    @Test
    fun googleCalendar() {
        val apps = preview<GoogleCalendarPreviewResponse>(
            """{"apps":{"view":"timeGridWeek","eventColor":"whitesmoke","numberOfMonth":3,
              "subtable":[{"title":"Standup","start":"2025-03-04 09:30:00","end":"2025-03-04 10:00:00"}]}}"""
        ).apps
        val c = GoogleCalendarApp.configOf(apps)
        assertTrue(c.hasData)
        // view "timeGridWeek" maps to WEEK, numberOfMonth passes through, and eventColor
        // "whitesmoke" gives black event ink.
        assertEquals(GoogleCalendarAppView.Mode.WEEK, c.mode)
        assertEquals(3, c.monthCount)
        assertEquals(Color.BLACK, c.eventInk)
        val event = c.events.single()
        assertEquals("Standup", event.title)
        // The start and end strings are parsed to milliseconds: 09:30 to 10:00 is 1,800,000 ms,
        // and an event with clock times is not all-day.
        assertEquals(30 * 60_000L, event.end - event.start)
        assertFalse(event.allDay)
    }

    @Test
    fun googleReviews() {
        val details = preview<GoogleReviewsPreviewResponse>(
            """{"apps":{"ratingFilter":"4+","subtable":[{"result":{"name":"Cafe","formatted_address":"1 Main St","rating":4.5,
              "url":"https://maps.example/cafe","reviews":[{"author_name":"Ann  Lee","profile_photo_url":"https://p.example/a.png",
              "rating":5,"text":"Great"},{"author_name":"Bob","rating":2,"text":"Meh"}]}}]}}"""
        ).apps
        val c = GoogleReviewsApp.configOf(details)
        assertTrue(c.hasData)
        assertEquals("Cafe", c.placeName)
        assertEquals("https://maps.example/cafe", c.mapsUrl)
        // ratingFilter "4+" keeps the 5-star review and drops the 2-star one. The double space in
        // the author's name collapses to one, and rating 5 becomes 5.0.
        assertEquals(listOf(GoogleReviewsAppView.Review("Ann Lee", "https://p.example/a.png", 5.0, "Great")), c.reviews)
    }

    @Test
    fun clock() {
        val details = preview<AppPreviewResponse>(
            """{"apps":{"clockStyle":"Flip","iS12HourFormat":true,"isDisplayDate":true,"location":"Tokyo","bGColor":"#102A43",
              "screenOrientation":"90"}}"""
        ).apps!!.apply { resolvedClockOffsetMs = 32_400_000L }
        // Style "Flip" maps to FLIP and screenOrientation "90" maps to portrait. The offset is not
        // in the JSON; it is set on the decoded details afterwards, 32,400,000 ms or nine hours,
        // and configOf passes it through.
        assertEquals(
            ClockAppView.Config(hasData = true, style = ClockAppView.Style.FLIP, is12Hour = true, showDate = true, portrait = true,
                background = Color.parseColor("#102A43"), location = "Tokyo", offsetMs = 32_400_000L),
            ClockApp.configOf(details)
        )
    }

    @Test
    fun worldClock() {
        val spots = listOf("London", "Mumbai").map { WorldClockApp.Spot(it, "1", "2", "") }
        // Resolved already holds one offset per spot in the same order, so London gets 0 and
        // Mumbai gets 19,800,000 ms, five and a half hours.
        val c = WorldClockApp.configOf(WorldClockApp.Resolved(WorldClockAppView.Style.DIGITAL24, false, spots, listOf(0L, 19_800_000L)))
        assertTrue(c.hasData)
        assertEquals(listOf(WorldClockAppView.Zone("London", 0L), WorldClockAppView.Zone("Mumbai", 19_800_000L)), c.zones)
    }

    @Test
    fun weather() {
        val details = preview<AppPreviewResponse>(
            """{"apps":{"themeName":"Sky","temperatureUnit":"Fahrenheit","location1":"Austin","condition":"Rain",
              "subtable":[{"time":[{"date":"2025-03-04T12:00:00.123Z"}],"list":[
                {"dt":1741089600,"main":{"temp":20,"feels_like":25,"humidity":65},"weather":[{"main":"light rain","icon":"10d"}],"wind":{"speed":3.6}},
                {"dt":1741176000,"main":{"temp":10},"weather":[{"icon":"01n"}]}]}]}}"""
        ).apps
        val c = WeatherApp.configOf(details)
        assertTrue(c.hasData)
        assertTrue(c.sky)
        assertEquals("°F", c.unit)
        assertEquals("Austin", c.location)
        // Fahrenheit converts the reading: 20 × 9 / 5 + 32 = 68, written with two decimals.
        assertEquals("68.00", c.temp)
        // The weather's main text "light rain" is title-cased word by word.
        assertEquals("Light Rain", c.description)
        assertEquals("65", c.humidity)
        assertEquals("3.6", c.wind)
        // The icon code "10d" is built into the OpenWeatherMap icon URL at @2x size.
        assertEquals("https://openweathermap.org/img/wn/10d@2x.png", c.icon.url)
        // clockBaseMs is the first entry's dt in seconds, times 1,000.
        assertEquals(1741089600_000L, c.clockBaseMs)
        // The second entry is 86,400 s after the first, so it falls on the next day and is
        // labelled with its weekday and day of month instead of "Today".
        assertEquals(listOf("Today", "Wed 05"), c.days.map { it.shortLabel })
        assertEquals("68.00", c.days[0].high)
        // With one reading on the first day, its high and low are the same 68.00.
        assertEquals("68.00", c.days[0].low)
        // Icon code "01n" gives the moon drawable as the day's fallback icon.
        assertEquals(com.evrodex.disploy.R.drawable.ic_weather_moon, c.days[1].icon.fallback)
        // condition "Rain" picks the rain background image.
        assertEquals("https://cdn.example/assets/weather-bg/rain-bg.jpg", c.backgroundUrl)
    }

    @Test
    fun followUsAccountsBecomeCards() {
        val apps = preview<FollowUsPreviewResponse>(
            """{"apps":{"title":" Follow us ","durationInSec":"2.5","facebookURL":"https://www.facebook.com/acme",
               "twitterURL":"@acme_tw","websiteURL":"acme.example","telephone":"555-1"}}""",
        ).apps
        val cfg = FollowUsApp.configOf(apps)
        assertTrue(cfg.hasData)
        // The title is trimmed. The website and telephone form the footer, joined by " - ",
        // instead of becoming items.
        assertEquals("Follow us", cfg.title)
        assertEquals("acme.example - 555-1", cfg.footer)
        // durationInSec arrives as the decimal string "2.5" and becomes 2,500 ms.
        assertEquals(2500L, cfg.holdMs)
        assertEquals(listOf("facebook", "twitter"), cfg.items.map { it.glyph })
        // The Facebook handle drops the scheme and www, while its URL stays as given.
        assertEquals("facebook.com/acme", cfg.items[0].handle)
        assertEquals("https://www.facebook.com/acme", cfg.items[0].url)
        assertEquals("@acme_tw", cfg.items[1].handle)
        // A Twitter account given as @name keeps that as its handle and gets a URL built from the
        // name without the @.
        assertEquals("https://twitter.com/acme_tw", cfg.items[1].url)
    }

    @Test
    fun socialWallRulesAndPostsReachTheConfig() {
        val details = preview<TaggboxPreviewResponse>("""{"apps":{"url":"https://widget.example/123","themeId":"62"}}""").apps
        val wall = preview<TaggboxWallResponse>(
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
        // The background colour and the ThemeRule font colour are parsed from hex into colour
        // ints.
        assertEquals(Color.parseColor("#112233"), cfg.background)
        assertEquals(Color.parseColor("#333333"), cfg.textColor)
        // borderRadius 8 and spacing 12 become the float card radius and padding, and
        // textAlignment "center" sets centerText.
        assertEquals(8f, cfg.cardRadius)
        assertEquals(12f, cfg.cardPadding)
        assertTrue(cfg.centerText)
        val post = cfg.posts.single()
        assertEquals("Hello wall", post.content)
        // authorHandle comes from the author's username, not from the display name.
        assertEquals("ana_b", post.authorHandle)
        assertEquals("https://img.example/ana.png", post.authorPhoto)
        assertEquals("twitter", post.networkIcon)
        // iconColor is the network's colour, and rating passes through as 4.
        assertEquals(Color.parseColor("#1da1f2"), post.iconColor)
        assertEquals(4, post.rating)
    }

    @Test
    fun sheetsEmbedCodeBecomesThePublishedPageUrl() {
        val apps = preview<GoogleSheetsPreviewResponse>(
            """{"apps":{"Title":"Rota","isToggle":"true","zoomFactor":"5","cellRange":"A1:C5",
               "embedCode":"&lt;iframe src=&quot;https://docs.google.com/spreadsheets/d/e/2PACX-abc/pubhtml?widget=true&amp;amp;headers=false&quot;&gt;&lt;/iframe&gt;"}}""",
        ).apps
        val cfg = GoogleSheetsApp.configOf(apps)
        assertTrue(cfg.isToggle)
        assertEquals("Rota", cfg.title)
        // zoomFactor "5" becomes a zoom of 1.5f.
        assertEquals(1.5f, cfg.zoom)
        // The iframe src is pulled out of the HTML-escaped embed code, with &quot; and &amp;amp;
        // decoded. widget=true becomes widget=false and headers=false stays; chrome, single and
        // gid are appended, along with cellRange as range.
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
        // gson.toJson quotes and escapes the script, so it can sit inside the JSON as a string
        // value.
        val apps = preview<GoogleTrendsPreviewResponse>("""{"apps":{"title":"Coffee","embedCode":${gson.toJson(embed)}}}""").apps
        val cfg = GoogleTrendsApp.configOf(apps)
        assertTrue(cfg.hasData)
        assertEquals("Coffee", cfg.title)
        // The widget type is the first argument of renderExploreWidget, and geo and time come from
        // the first comparisonItem.
        assertEquals("TIMESERIES", cfg.query?.widgetType)
        assertEquals("US", cfg.query?.geo)
        assertEquals("today 12-m", cfg.query?.time)
    }

    @Test
    fun meetTheTeamSheetRowsBecomePeople() {
        val apps = preview<MeetTheTeamPreviewResponse>(
            """{"apps":{"greetingText":"Meet us","displayDuration":"4","companyLogo":"yes","appAssetURL":"https://img.example/logo.png",
               "subtable":[{"rowValues":["First Name","Last Name","Job Title","Quote","Picture URL"]},
                           {"rowValues":["Ana","Lee","CEO","Hi all","https://img.example/ana.jpg"]}]}}""",
        ).apps
        val cfg = MeetTheTeamApp.configOf(apps)
        // The first subtable row is the header and yields no person.
        assertTrue(cfg.hasData)
        assertEquals("Meet us", cfg.greeting)
        // companyLogo "yes" makes the logo URL come from appAssetURL.
        assertEquals("https://img.example/logo.png", cfg.logoUrl)
        assertEquals(4000L, cfg.delayMs)
        // displayDuration "4" is in seconds and becomes 4,000 ms; first and last name are joined
        // with a space.
        assertEquals(listOf(MeetTheTeamAppView.Person("Ana Lee", "CEO", "Hi all", "https://img.example/ana.jpg")), cfg.people)
    }

    @Test
    fun newsFeedItemsBecomeStories() {
        val apps = preview<NewsPreviewResponse>(
            """{"apps":{"appName":"rss","durationInSec":7,"isShowQRCode":true,"newsDataJson":{"items":[
               {"title":"Headline","content_text":"Body &amp; more","image":"https://img.example/a.jpg","url":"https://news.example/a"}]}}}""",
        ).apps
        // apps is decoded a second time, into NewsAppDetails, before configOf gets it.
        val cfg = NewsApp.configOf(gson.fromJson(apps, NewsAppDetails::class.java))
        assertTrue(cfg.hasData)
        assertTrue(cfg.showQrCode)
        assertEquals(7000L, cfg.durationMs)
        // content_text becomes the body with &amp; decoded to &, and durationInSec 7 became 7,000
        // ms.
        assertEquals(listOf(NewsAppView.Item("Headline", "Body & more", "https://img.example/a.jpg", "https://news.example/a")), cfg.items)
    }

    @Test
    fun noticeBoardContentAndArtReachTheConfig() {
        val apps = preview<NoticeBoardPreviewResponse>(
            """{"apps":{"content":"Line 1\r\nLine 2","alignment":"centre","isDark":true,"isWhiteText":true,
               "backGroundImage":"https://img.example/bg.jpg","noticeboardAppIcon":"https://img.example/icon.svg"}}""",
        ).apps
        val cfg = NoticeBoardApp.configOf(apps)
        assertTrue(cfg.hasData)
        // \r\n line endings become \n.
        assertEquals("Line 1\nLine 2", cfg.content)
        // The spelling "centre" maps to CENTER, and isDark and isWhiteText set darkOverlay and
        // whiteText.
        assertEquals(NoticeBoardAppView.Align.CENTER, cfg.align)
        assertEquals("https://img.example/bg.jpg", cfg.backgroundUrl)
        assertEquals("https://img.example/icon.svg", cfg.iconUrl)
        assertTrue(cfg.darkOverlay && cfg.whiteText)
    }

    @Test
    fun qrCodeFieldsReachTheConfig() {
        val apps = preview<QrCodePreviewResponse>(
            """{"apps":{"appTitle":"Scan me","url":"https://example.org/menu","description":"Our menu","colorSchema":"2.0",
               "assetURL":"https://img.example/logo.png"}}""",
        ).apps
        // colorSchema "2.0" becomes the int 2, and the other fields pass through in order.
        assertEquals(
            QrCodeAppView.Config(true, "Scan me", "https://example.org/menu", "Our menu", 2, "https://img.example/logo.png"),
            QrCodeApp.configOf(apps),
        )
    }

    @Test
    fun stockExchangeQuotesBecomeRows() {
        val apps = preview<StockExchangePreviewResponse>(
            """{"apps":{"title":"Markets","displayTitle":true,"subtable":[{"symbol":"AAPL","stockData":{"symbol":" aapl ",
               "name":"Apple","exchange":"NASDAQ","currency":"USD","datetime":"2024-01-02","close":"185.5","percent_change":"-1.234"}}]}}""",
        ).apps
        val cfg = StockExchangeApp.configOf(apps)
        assertTrue(cfg.hasData)
        assertEquals("Markets", cfg.title)
        // The symbol " aapl " is trimmed and upper-cased. The close 185.5 gets two decimals, and
        // percent_change -1.234 is rounded to two decimals with % attached directly.
        assertEquals(listOf(StockExchangeAppView.Row("AAPL", "Apple", "185.50", "-1.23%", true)), cfg.rows)
    }

    @Test
    fun stocksQuotesBecomePages() {
        val apps = preview<StocksPreviewResponse>(
            """{"apps":{"name":"Watchlist","isPriceChange":true,"isVolume":true,"isLow":true,"duration":8,
               "subtable":[{"symbol":"MSFT","stockData":{"symbol":"MSFT","name":"Microsoft","exchange":"NASDAQ","currency":"USD",
               "datetime":"2024-01-02","previous_close":"370.1","percent_change":"1.5","volume":"1000",
               "fifty_two_week":{"high":"400","low":"300"}}}]}}""",
        ).apps
        val cfg = StocksApp.configOf(apps)
        assertTrue(cfg.hasData)
        assertEquals("Watchlist", cfg.title)
        assertEquals(8000L, cfg.pageMs)
        // showHigh is false because the JSON has no isHigh; duration 8 became 8,000 ms per page.
        assertEquals(listOf(true, true, false, true), listOf(cfg.showPrice, cfg.showVolume, cfg.showHigh, cfg.showLow))
        // previous_close 370.1 shows as "370.10 ▲" for the rising change, and 1.5 shows as "1.50
        // %" with a space. The 52-week high and low get two decimals, and one quote makes one
        // page.
        assertEquals(
            listOf(listOf(StocksAppView.Row("MSFT", "370.10 ▲", "1.50 %", true, "1000", "400.00", "300.00"))),
            cfg.pages,
        )
    }
}
