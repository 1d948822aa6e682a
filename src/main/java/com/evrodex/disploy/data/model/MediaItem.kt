/*
 * Holds one playlist media entry as Gson maps it from JSON keys, and sorts its mediaType string
 * into app kinds. Each isXxxApp property reads mediaType and passes it to the companion predicate
 * with the same stem, so raw strings can be classified without an instance. The predicates
 * normalize in one of two ways. Some trim, lowercase with Locale.ROOT and compare exactly; the
 * others lowercase, drop every character that is not a letter or digit, and look the result up. A
 * null mediaType makes every predicate false. playlistSignature reduces the item to a pipe-joined
 * key of its identity and display fields.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every constructor field is nullable or has a default, so an instance can be built when any
 * subset of the JSON keys is present. The data class equals and hashCode compare all of these
 * fields, while playlistSignature reads only eight values.
 */
data class MediaItem(
    @SerializedName("fileType") val fileType: String? = null,
    @SerializedName("mediaType") val mediaType: String? = null,
    @SerializedName("mediaTypeID") val mediaTypeId: Int? = null,
    @SerializedName("isMute") val isMute: Boolean = false,
    @SerializedName("screenResolutionName") val resolutionName: String? = null,
    @SerializedName("screenOrientation") val orientation: String? = null,
    @SerializedName("isdefaultAsset") val isDefaultAsset: String? = null,
    @SerializedName("screenID") val screenId: Int? = null,
    @SerializedName("thumbImage") val thumbImage: String? = null,
    @SerializedName("cStartDate") val startDate: String? = null,
    @SerializedName("cEndDate") val endDate: String? = null,
    @SerializedName("timeZoneName") val timeZoneName: String? = null,
    @SerializedName("numberOfPages") val numberOfPages: Int? = null,
    @SerializedName("isScroll") val isScroll: Boolean = false,
    @SerializedName("scrollPerSec") val scrollPerSec: Int? = null,
    @SerializedName("mediaID") val mediaId: Int? = null,
    @SerializedName("mainID") val mainId: Int? = null,
    @SerializedName("sectionID") val sectionId: Int? = null,
    @SerializedName("left") val left: Int? = null,
    @SerializedName("top") val top: Int? = null,
    @SerializedName("durationInSecond") val durationInSecond: Double? = null,
    @SerializedName("assetID") val assetId: Int? = null,
    @SerializedName("apps") val apps: String? = null,
    @SerializedName("audioFilePath") val audioFilePath: String? = null,
    @SerializedName("direction") val direction: String? = null,
    @SerializedName("BGColor") val bgColor: String? = null
) : Serializable {

    // True only for "livenewsapp" or "livestreamingapp" after trimming and lowercasing. Inner
    // spaces and hyphens are not removed here, so "Live News App" does not match.
    val isDirectYouTubeApp: Boolean
        get() = isDirectYouTubeAppName(mediaType)

    // Exact match after trim and lowercase: " DateApp " matches, but "Date App" and "date-app" do
    // not.
    val isDateApp: Boolean
        get() = isDateAppName(mediaType)

    val isWeatherApp: Boolean
        get() = isWeatherAppName(mediaType)

    val isVimeoApp: Boolean
        get() = isVimeoAppName(mediaType)

    val isDigitalMenuApp: Boolean
        get() = isDigitalMenuAppName(mediaType)

    val isDigitalSignsApp: Boolean
        get() = isDigitalSignsAppName(mediaType)

    val isInspirationalQuotesApp: Boolean
        get() = isInspirationalQuotesAppName(mediaType)

    val isNewsApp: Boolean
        get() = isNewsAppName(mediaType)

    // Clock and world clock are separate checks. "World Clock" normalizes to "worldclock", which
    // is not equal to "clockapp", so a world clock item is false here and true for
    // isWorldClockApp.
    val isClockApp: Boolean
        get() = isClockAppName(mediaType)

    val isWorldClockApp: Boolean
        get() = isWorldClockAppName(mediaType)

    // True for count-up or count-down names. Count-up has no property of its own, so a count-down
    // item is true both here and for isCountDownApp.
    val isTimerApp: Boolean
        get() = isTimerAppName(mediaType)

    // Singular and plural kinds use disjoint sets. "Currencies" normalizes to "currencies" and
    // matches only here, while "Currency App" gives "currencyapp" and matches only isCurrencyApp.
    val isCurrenciesApp: Boolean
        get() = isCurrenciesAppName(mediaType)

    val isCurrencyApp: Boolean
        get() = isCurrencyAppName(mediaType)

    val isAskQuestionApp: Boolean
        get() = isAskQuestionAppName(mediaType)

    // Digits survive normalization, so "Notice Board App 2.0" becomes "noticeboardapp20" and
    // matches.
    val isNoticeBoardApp: Boolean
        get() = isNoticeBoardAppName(mediaType)

    val isBuildingDirectoryApp: Boolean
        get() = isBuildingDirectoryAppName(mediaType)

    val isAqiApp: Boolean
        get() = isAqiAppName(mediaType)

    val isGoogleReviewsApp: Boolean
        get() = isGoogleReviewsAppName(mediaType)

    val isGoogleCalendarApp: Boolean
        get() = isGoogleCalendarAppName(mediaType)

    val isGoogleSheetsApp: Boolean
        get() = isGoogleSheetsAppName(mediaType)

    val isEmbedApp: Boolean
        get() = isEmbedAppName(mediaType)

    val isFacebookApp: Boolean
        get() = isFacebookAppName(mediaType)

    val isFollowUsApp: Boolean
        get() = isFollowUsAppName(mediaType)

    val isGoogleTrafficApp: Boolean
        get() = isGoogleTrafficAppName(mediaType)

    val isPageScrollApp: Boolean
        get() = isPageScrollAppName(mediaType)

    val isPosterMyWallApp: Boolean
        get() = isPosterMyWallAppName(mediaType)

    val isCanvaApp: Boolean
        get() = isCanvaAppName(mediaType)

    val isTaggboxApp: Boolean
        get() = isTaggboxAppName(mediaType)

    val isStockExchangeApp: Boolean
        get() = isStockExchangeAppName(mediaType)

    // Lookups match the whole normalized string, so "Stock Exchange" gives "stockexchange" and is
    // false here even though it begins with "stock".
    val isStocksApp: Boolean
        get() = isStocksAppName(mediaType)

    val isMeetTheTeamApp: Boolean
        get() = isMeetTheTeamAppName(mediaType)

    val isQrCodeApp: Boolean
        get() = isQrCodeAppName(mediaType)

    val isGoogleTrendsApp: Boolean
        get() = isGoogleTrendsAppName(mediaType)

    // Uses the same set lookup as isTimerApp's count-down branch, so the two agree for every
    // count-down name.
    val isCountDownApp: Boolean
        get() = isCountDownAppName(mediaType)

    // Identity key: assetId, else mediaId, else -1, followed by the display-relevant fields.
    fun playlistSignature(): String {
        // assetId wins when present, and mediaId is used only when assetId is null. When both are
        // null the key falls back to -1, so all such items share that prefix. For example, assetId
        // null and mediaId 42 gives 42.
        val renderKey = assetId ?: mediaId ?: -1
        // Null fields print as the text "null" in the template. For example, assetId 7, fileType
        // "mp4", mediaType null, isMute false and the rest null gives
        // "7|mp4|null|false|null|null|null|null". Duration, dates, position, thumbnail and audio
        // path are left out, so items that differ only in those give equal signatures.
        return "$renderKey|$fileType|$mediaType|$isMute|$resolutionName|$orientation|$direction|$bgColor"
    }

    // The name tables and predicates sit in the companion so that callers can classify a raw type
    // string without building a MediaItem.
    companion object {
        /**
         * These names are compared with == after the input is trimmed and lowercased, so each
         * constant must be entirely lowercase to ever match.
         */
        private const val DATE_APP_NAME = "dateapp"
        private const val WEATHER_APP_NAME = "weatherapp"
        private const val VIMEO_APP_NAME = "vimeoapp"
        private const val DIGITAL_MENU_APP_NAME = "digitalmenuapp"
        /**
         * Unlike the other single names, this one is compared after the letter-or-digit filter
         * rather than trim, so "Clock-App" matches it.
         */
        private const val CLOCK_APP_NAME = "clockapp"

        /**
         * This set is checked after trim and lowercase only, so entries are matched whole and any
         * punctuation or inner space in the input stays and causes a miss.
         */
        private val DIRECT_YT_APP_NAMES = setOf("livenewsapp", "livestreamingapp")
        /**
         * Each set lists spelling variants of one kind. Lookups first reduce the input to
         * lowercase letters and digits, so an entry containing a space, hyphen or capital letter
         * could never be hit.
         */
        private val DIGITAL_SIGNS_APP_NAMES = setOf(
            "digitalsignsapp",
            "digitalsigns",
            "digitalsignapp",
            "digitalsign"
        )
        private val INSPIRATIONAL_QUOTES_APP_NAMES = setOf(
            "inspirationalquotesapp",
            "inspirationalquotes",
            "inspirationalquoteapp",
            "inspirationalquote",
            "inspirationalapp",
            "inspirational"
        )
        /**
         * Many outlets and feed types fall under one news kind, and matching is on the whole
         * string. "Google Alerts" gives "googlealerts", which is absent, while "Google Alerts App"
         * gives "googlealertsapp", which is present.
         */
        private val NEWS_APP_NAMES = setOf(
            "ndtvnewsapp",
            "foxnewsapp",
            "nytnewsapp",
            "toinewsapp",
            "espnnewsapp",
            "bbcnewsapp",
            "regionalnewsapp",
            "sportsnewsapp",
            "businessandfinancenewsapp",
            "entertainmentnewsapp",
            "headlinenewsapp",
            "naturalworldnewsapp",
            "technologynewsapp",
            "googlenewsapp",
            "rssfeedsapp",
            "rssfeedapp",
            "onthisdayapp",
            "wallstreetjournalapp",
            "wallstreetjournalnewsapp",
            "googlealertsapp",
            "googlealertapp"
        )
        private val CURRENCIES_APP_NAMES = setOf("currenciesapp", "currencies")
        private val CURRENCY_APP_NAMES = setOf("currencyapp", "currency")
        private val ASK_QUESTION_APP_NAMES = setOf(
            "askaquestionapp",
            "askaquestion",
            "askquestionapp",
            "askquestion"
        )
        /**
         * The "20" and "2" variants can match because the filter keeps digits and drops the dot in
         * input such as "2.0".
         */
        private val NOTICE_BOARD_APP_NAMES = setOf(
            "noticeboardapp",
            "noticeboard",
            "noticeboardapp20",
            "noticeboard20",
            "noticeboardapp2",
            "noticeboard2",
            "noticeboardsapp",
            "noticeboards"
        )
        private val BUILDING_DIRECTORY_APP_NAMES = setOf(
            "buildingdirectoryapp",
            "buildingdirectory",
            "builddirectoryapp",
            "builddirectory",
            "directoryapp"
        )
        private val AQI_APP_NAMES = setOf(
            "aqiapp",
            "aqi",
            "airqualityapp",
            "airquality",
            "airqualityindexapp",
            "airqualityindex"
        )
        private val GOOGLE_REVIEWS_APP_NAMES = setOf(
            "googlereviewsapp",
            "googlereviews",
            "googlereviewapp",
            "googlereview",
            "reviewsapp"
        )
        /**
         * Both the "calender" and "calendar" spellings are listed, each with and without "app" and
         * "forgoogle" ordering, giving eight entries.
         */
        private val GOOGLE_CALENDAR_APP_NAMES = setOf(
            "calenderforgoogleapp",
            "calenderforgoogle",
            "calendarforgoogleapp",
            "calendarforgoogle",
            "googlecalenderapp",
            "googlecalender",
            "googlecalendarapp",
            "googlecalendar"
        )
        private val GOOGLE_SHEETS_APP_NAMES = setOf(
            "googlesheetsapp",
            "googlesheets",
            "googlesheetapp",
            "googlesheet",
            "sheetsapp"
        )
        private val WORLD_CLOCK_APP_NAMES = setOf(
            "worldclockapp",
            "worldclock",
            "worldclocksapp",
            "worldclocks",
            "worldtimeapp",
            "worldtime"
        )
        private val EMBED_APP_NAMES = setOf(
            "embedapp",
            "embed",
            "embedcode",
            "embedcodeapp"
        )
        private val GOOGLE_TRAFFIC_APP_NAMES = setOf(
            "googletrafficapp",
            "googletraffic",
            "trafficapp"
        )
        private val PAGE_SCROLL_APP_NAMES = setOf(
            "pagescrollapp",
            "pagescroll",
            "scrollingwebapp",
            "scrollingweb",
            "webpagescrollapp",
            "webpagescroll"
        )
        private val TAGGBOX_APP_NAMES = setOf(
            "taggboxdisplayapp",
            "taggboxdisplay",
            "taggboxapp",
            "taggbox",
            "tagboxdisplayapp",
            "tagboxdisplay",
            "socialwallsapp",
            "socialwalls",
            "socialwallapp",
            "socialwall"
        )
        private val GOOGLE_TRENDS_APP_NAMES = setOf(
            "googletrendsapp",
            "googletrends",
            "trendsapp",
            "trends"
        )
        private val STOCK_EXCHANGE_APP_NAMES = setOf(
            "stockexchangeapp",
            "stockexchange",
            "stocksexchangeapp",
            "stocksexchange",
            "stocksexchangesapp",
            "stocksexchanges"
        )
        private val STOCKS_APP_NAMES = setOf(
            "stocksapp",
            "stocks",
            "stockapp",
            "stock"
        )
        /**
         * "qr" alone is a valid entry because membership is checked on the whole normalized
         * string. "QR" and "q-r" both reduce to "qr" and match.
         */
        private val QR_CODE_APP_NAMES = setOf(
            "qrcodeapp",
            "qrcode",
            "qrcodesapp",
            "qrcodes",
            "qrapp",
            "qr"
        )
        private val MEET_THE_TEAM_APP_NAMES = setOf(
            "meettheteamapp",
            "meettheteam",
            "meetteamapp",
            "meetteam",
            "teamapp"
        )
        private val CANVA_APP_NAMES = setOf(
            "canvaapp",
            "canva",
            "canvaapps",
            "canvadetails",
            "canvaembedapp",
            "canvaembed"
        )
        private val POSTER_MY_WALL_APP_NAMES = setOf(
            "postermywallapp",
            "postermywall",
            "postermywallapps",
            "posterwallapp",
            "posterwall"
        )
        /**
         * "Follow us on Facebook" normalizes to "followusonfacebook", which is here and not in
         * FOLLOW_US_APP_NAMES, because membership needs the whole string.
         */
        private val FACEBOOK_APP_NAMES = setOf(
            "followusonfacebook",
            "followusonfacebookapp",
            "followonfacebook",
            "followonfacebookapp",
            "facebookapp",
            "facebook"
        )
        private val FOLLOW_US_APP_NAMES = setOf(
            "followusapp",
            "followus",
            "followusapps",
            "followusdetails",
            "socialmediaapp"
        )
        /**
         * No instance property reads this set directly. It reaches items only through
         * isTimerAppName.
         */
        private val COUNT_UP_APP_NAMES = setOf(
            "countuptimerapp",
            "countuptimer",
            "countupapp",
            "countup"
        )
        private val COUNT_DOWN_APP_NAMES = setOf(
            "countdowntimerapp",
            "countdowntimer",
            "countdownapp",
            "countdown"
        )

        /**
         * Lowercasing with Locale.ROOT keeps the result independent of the device language. The
         * filter then keeps only characters for which isLetterOrDigit is true, which also removes
         * whitespace, so no trim is needed; for example "BBC News-App" gives "bbcnewsapp". A null
         * name stays null through the safe calls, and contains then returns false.
         */
        fun isNewsAppName(name: String?): Boolean {
            return NEWS_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        /**
         * Only trim is applied, so "Vimeo App" becomes "vimeo app" and fails the exact match.
         */
        fun isVimeoAppName(name: String?): Boolean {
            return name?.trim()?.lowercase(java.util.Locale.ROOT) == VIMEO_APP_NAME
        }

        fun isDigitalMenuAppName(name: String?): Boolean {
            return name?.trim()?.lowercase(java.util.Locale.ROOT) == DIGITAL_MENU_APP_NAME
        }

        fun isDigitalSignsAppName(name: String?): Boolean {
            // Same normalization as the news lookup. "Digital Signs" gives "digitalsigns", which
            // is one of the four listed variants.
            return DIGITAL_SIGNS_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isInspirationalQuotesAppName(name: String?): Boolean {
            return INSPIRATIONAL_QUOTES_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isDateAppName(name: String?): Boolean {
            return name?.trim()?.lowercase(java.util.Locale.ROOT) == DATE_APP_NAME
        }

        fun isClockAppName(name: String?): Boolean {
            // Uses the set-style normalization but compares with == against a single name. "clock"
            // without the "app" suffix is therefore false.
            return name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() } == CLOCK_APP_NAME
        }

        fun isWorldClockAppName(name: String?): Boolean {
            return WORLD_CLOCK_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isCountUpAppName(name: String?): Boolean {
            return COUNT_UP_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isCountDownAppName(name: String?): Boolean {
            return COUNT_DOWN_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        /**
         * Short-circuits: the count-down lookup runs only when the count-up lookup returns false.
         */
        fun isTimerAppName(name: String?): Boolean {
            return isCountUpAppName(name) || isCountDownAppName(name)
        }

        fun isCurrenciesAppName(name: String?): Boolean {
            return CURRENCIES_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isCurrencyAppName(name: String?): Boolean {
            return CURRENCY_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isAskQuestionAppName(name: String?): Boolean {
            return ASK_QUESTION_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isNoticeBoardAppName(name: String?): Boolean {
            return NOTICE_BOARD_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isBuildingDirectoryAppName(name: String?): Boolean {
            // The bare "directoryapp" entry also matches here, so any type normalizing to exactly
            // that string counts as a building directory.
            return BUILDING_DIRECTORY_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isAqiAppName(name: String?): Boolean {
            return AQI_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isGoogleReviewsAppName(name: String?): Boolean {
            return GOOGLE_REVIEWS_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isGoogleCalendarAppName(name: String?): Boolean {
            return GOOGLE_CALENDAR_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isGoogleSheetsAppName(name: String?): Boolean {
            return GOOGLE_SHEETS_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isEmbedAppName(name: String?): Boolean {
            return EMBED_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isFacebookAppName(name: String?): Boolean {
            return FACEBOOK_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isFollowUsAppName(name: String?): Boolean {
            return FOLLOW_US_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isGoogleTrafficAppName(name: String?): Boolean {
            return GOOGLE_TRAFFIC_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isPageScrollAppName(name: String?): Boolean {
            return PAGE_SCROLL_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isPosterMyWallAppName(name: String?): Boolean {
            // "Poster Wall" gives "posterwall" and matches, since shortened forms without "my" are
            // listed.
            return POSTER_MY_WALL_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isCanvaAppName(name: String?): Boolean {
            return CANVA_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isTaggboxAppName(name: String?): Boolean {
            return TAGGBOX_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isStockExchangeAppName(name: String?): Boolean {
            return STOCK_EXCHANGE_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isStocksAppName(name: String?): Boolean {
            return STOCKS_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isMeetTheTeamAppName(name: String?): Boolean {
            return MEET_THE_TEAM_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isQrCodeAppName(name: String?): Boolean {
            return QR_CODE_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isGoogleTrendsAppName(name: String?): Boolean {
            return GOOGLE_TRENDS_APP_NAMES.contains(name?.lowercase(java.util.Locale.ROOT)?.filter { it.isLetterOrDigit() })
        }

        fun isWeatherAppName(name: String?): Boolean {
            // Trim-and-exact like the date check: "Weather App" keeps its inner space and fails.
            return name?.trim()?.lowercase(java.util.Locale.ROOT) == WEATHER_APP_NAME
        }

        fun isDirectYouTubeAppName(name: String?): Boolean {
            // Lowercasing happens after trim, so " LiveStreamingApp " matches but
            // "live-streaming-app" does not.
            return DIRECT_YT_APP_NAMES.contains(name?.trim()?.lowercase(java.util.Locale.ROOT))
        }
    }
}
