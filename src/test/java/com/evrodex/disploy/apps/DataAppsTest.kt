package com.evrodex.disploy.apps

import com.evrodex.disploy.BackendStandIn
import com.evrodex.disploy.OutsideStandIn
import com.evrodex.disploy.R
import com.evrodex.disploy.apps.AppScreens.configs
import com.evrodex.disploy.utils.CurrenciesAppView
import com.evrodex.disploy.utils.CurrencyAppView
import com.evrodex.disploy.utils.DigitalMenuAppView
import com.evrodex.disploy.utils.GoogleCalendarAppView
import com.evrodex.disploy.utils.GoogleReviewsAppView
import com.evrodex.disploy.utils.GoogleSheetsAppView
import com.evrodex.disploy.utils.GoogleTrendsAppView
import com.evrodex.disploy.utils.StockExchangeAppView
import com.evrodex.disploy.utils.StocksAppView
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The data apps (composition apps-data), each from the backend stand-in's data to its view, on the player screen and
 * in a section: stocks, stock exchange, currencies, currency, Google Sheets (the published sheet from the outside
 * stand-in), Google Trends (explore and widget data from the outside stand-in), Google Calendar, Google Reviews,
 * digital menu.
 */
@RunWith(RobolectricTestRunner::class)
class DataAppsTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() { BackendStandIn.ensureRunning(); OutsideStandIn.ensureRunning() }
        @JvmStatic @AfterClass fun stopStandIns() { BackendStandIn.stop(); OutsideStandIn.stop() }
    }

    /**
     * Runs after every test, whether it passed or failed, so what one test opened through
     * AppScreens does not carry into the next.
     */
    @After fun close() = AppScreens.close()

    @Test
    fun stocks() = configs<StocksAppView.Config>("stocks", "apps-data", R.id.stocksBox) { it.stocksBox }.forEach {
        assertEquals("Our portfolio", it.title)
        // single() throws unless the config has exactly one page, so all six symbols must fit on
        // it, and map keeps their order.
        assertEquals(listOf("IBM", "ORCL", "INTC", "CSCO", "ADBE", "CRM"), it.pages.single().map { r -> r.symbol })
        // IBM falls on the day, so its price points down.
        assertEquals("234.56 ▼", it.pages.single().first().price)
    }

    @Test
    fun stockExchange() =
        configs<StockExchangeAppView.Config>("stock-exchange", "apps-data", R.id.stockExchangeBox) { it.stockExchangeBox }.forEach {
            assertEquals("NASDAQ today", it.title)
            // Only the first row's close is checked, and it is compared as formatted text rather
            // than as a number.
            assertEquals("248.13", it.rows.first().close)
        }

    @Test
    fun currencies() =
        configs<CurrenciesAppView.Config>("currencies", "apps-data", R.id.currenciesBox) { it.currenciesBox }.forEach {
            assertEquals("Exchange rates", it.title)
            assertEquals("USD", it.baseCode)
            // pages is a list of pages of rows, so first().first() is the first row of the first
            // page; its amount is compared as text.
            assertEquals("0.9512", it.pages.first().first().amount)
        }

    @Test
    fun currency() = configs<CurrencyAppView.Config>("currency", "apps-data", R.id.currencyBox) { it.currencyBox }.forEach {
        assertEquals("Buy / sell rates", it.title)
        // The whole Row is compared, in this order: currency code, flag image URL, buy rate and
        // sell rate. That is the order the mapping test fills them from currencyCode, flag,
        // byPrice and sellPrice.
        assertEquals(CurrencyAppView.Row("USD", "https://cdn.example/flags/us.png", "1.2412", "1.3104"), it.pages.first().first())
    }

    @Test
    fun googleSheetsFromThePublishedSheet() =
        configs<GoogleSheetsAppView.Config>("google-sheets", "apps-data", R.id.googleSheetsBox) { it.googleSheetsBox }.forEach {
            assertEquals("Meeting rooms this week", it.title)
            // grid is nullable, and !! fails the test if no grid was built from the published
            // sheet. The sheet's heading only has to appear in some cell, wherever it sits.
            assertTrue(it.grid!!.cells.any { c -> c.text == "Meeting rooms, week 51" })
        }

    @Test
    fun googleTrendsFromTheExploreData() =
        configs<GoogleTrendsAppView.Config>("google-trends", "apps-data", R.id.googleTrendsBox) { it.googleTrendsBox }.forEach {
            assertEquals("Heat pumps vs. gas boilers", it.title)
            // chart is nullable; the legend must list both search terms in order, and each term
            // gets its own series, hence a size of 2.
            assertEquals(listOf("heat pump", "gas boiler"), it.chart!!.legend)
            assertEquals(2, it.chart!!.series.size)
        }

    @Test
    fun googleCalendar() =
        configs<GoogleCalendarAppView.Config>("google-calendar", "apps-data", R.id.googleCalendarBox) { it.googleCalendarBox }.forEach {
            assertEquals("Carol singing in the atrium", it.events.first().title)
            // The number of months shown comes from the app's data, here two.
            assertEquals(2, it.monthCount)
        }

    @Test
    fun googleReviews() =
        configs<GoogleReviewsAppView.Config>("google-reviews", "apps-data", R.id.googleReviewsBox) { it.googleReviewsBox }.forEach {
            assertEquals("Harbourview Café", it.placeName)
            assertEquals("Grace Holloway", it.reviews.first().author)
        }

    @Test
    fun digitalMenu() =
        configs<DigitalMenuAppView.Config>("digital-menu", "apps-data", R.id.menuBox) { it.menuBox }.forEach {
            assertEquals("Harbourview Café", it.menuName)
            // Each page carries one category, so two categories give two pages, in this order.
            assertEquals(listOf("Breakfast", "Drinks"), it.pages.map { p -> p.category })
        }
}
