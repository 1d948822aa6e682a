/*
 * Describes one app entry parsed by Gson, with a url, an app name and media, media-type and user
 * ids. Its predicates classify the entry only by appName, each forwarding it to the same-named
 * MediaItem helper. Adding an app kind therefore means adding a MediaItem helper and a forwarder
 * here.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field defaults to null, so Gson leaves absent keys null and the predicates may pass a null
 * appName.
 */
data class AppItem(
    @SerializedName("url") val url: String? = null,
    @SerializedName("appName") val appName: String? = null,
    @SerializedName("mediaTypeID") val mediaTypeId: Int? = null,
    @SerializedName("mediaID") val mediaId: Int? = null,
    @SerializedName("userID") val userId: Int? = null
) : Serializable {
    /**
     * This is a pure forwarder: the result depends wholly on MediaItem's check of appName,
     * including how a null name is treated.
     */
    fun isDirectYouTubeApp(): Boolean = MediaItem.isDirectYouTubeAppName(appName)

    fun isDateApp(): Boolean = MediaItem.isDateAppName(appName)

    fun isWeatherApp(): Boolean = MediaItem.isWeatherAppName(appName)

    fun isVimeoApp(): Boolean = MediaItem.isVimeoAppName(appName)

    fun isDigitalMenuApp(): Boolean = MediaItem.isDigitalMenuAppName(appName)

    fun isDigitalSignsApp(): Boolean = MediaItem.isDigitalSignsAppName(appName)

    fun isInspirationalQuotesApp(): Boolean = MediaItem.isInspirationalQuotesAppName(appName)

    fun isNewsApp(): Boolean = MediaItem.isNewsAppName(appName)

    fun isClockApp(): Boolean = MediaItem.isClockAppName(appName)

    /**
     * Calls a different MediaItem helper than isClockApp, and whether both can match one name is
     * decided there.
     */
    fun isWorldClockApp(): Boolean = MediaItem.isWorldClockAppName(appName)

    fun isTimerApp(): Boolean = MediaItem.isTimerAppName(appName)

    fun isCountDownApp(): Boolean = MediaItem.isCountDownAppName(appName)

    fun isCurrenciesApp(): Boolean = MediaItem.isCurrenciesAppName(appName)

    /**
     * Distinct from isCurrenciesApp, because each calls its own MediaItem helper, so merging them
     * would change results.
     */
    fun isCurrencyApp(): Boolean = MediaItem.isCurrencyAppName(appName)

    fun isAskQuestionApp(): Boolean = MediaItem.isAskQuestionAppName(appName)

    fun isNoticeBoardApp(): Boolean = MediaItem.isNoticeBoardAppName(appName)

    fun isBuildingDirectoryApp(): Boolean = MediaItem.isBuildingDirectoryAppName(appName)

    fun isAqiApp(): Boolean = MediaItem.isAqiAppName(appName)

    fun isGoogleReviewsApp(): Boolean = MediaItem.isGoogleReviewsAppName(appName)

    fun isGoogleCalendarApp(): Boolean = MediaItem.isGoogleCalendarAppName(appName)

    fun isGoogleSheetsApp(): Boolean = MediaItem.isGoogleSheetsAppName(appName)

    fun isEmbedApp(): Boolean = MediaItem.isEmbedAppName(appName)

    fun isFacebookApp(): Boolean = MediaItem.isFacebookAppName(appName)

    fun isFollowUsApp(): Boolean = MediaItem.isFollowUsAppName(appName)

    fun isGoogleTrafficApp(): Boolean = MediaItem.isGoogleTrafficAppName(appName)

    fun isPageScrollApp(): Boolean = MediaItem.isPageScrollAppName(appName)

    fun isPosterMyWallApp(): Boolean = MediaItem.isPosterMyWallAppName(appName)

    fun isCanvaApp(): Boolean = MediaItem.isCanvaAppName(appName)

    fun isTaggboxApp(): Boolean = MediaItem.isTaggboxAppName(appName)

    fun isStockExchangeApp(): Boolean = MediaItem.isStockExchangeAppName(appName)

    /**
     * Calls a different helper than isStockExchangeApp, so the two stock checks stay independent.
     */
    fun isStocksApp(): Boolean = MediaItem.isStocksAppName(appName)

    fun isMeetTheTeamApp(): Boolean = MediaItem.isMeetTheTeamAppName(appName)

    fun isQrCodeApp(): Boolean = MediaItem.isQrCodeAppName(appName)

    fun isGoogleTrendsApp(): Boolean = MediaItem.isGoogleTrendsAppName(appName)
}
