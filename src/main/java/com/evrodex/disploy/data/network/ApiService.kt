/*
 * Declares the app's HTTP calls as a Retrofit interface of suspend functions. Calls with a fixed
 * path resolve against the client's base URL and send JSON bodies or query parameters. Calls
 * taking @Url use the address the caller builds: an absolute URL replaces the base URL and a
 * relative one resolves against it. Each return type is the model the converter fills from the
 * reply body. Every call except getSocialWall turns a non-2xx reply into an exception instead of
 * returning a model.
 */
package com.evrodex.disploy.data.network

import com.evrodex.disploy.data.model.AppDetailsResponse
import com.evrodex.disploy.data.model.AppPreviewResponse
import com.evrodex.disploy.data.model.AqiPreviewResponse
import com.evrodex.disploy.data.model.AskQuestionPreviewResponse
import com.evrodex.disploy.data.model.BuildingDirectoryPreviewResponse
import com.evrodex.disploy.data.model.CanvaPreviewResponse
import com.evrodex.disploy.data.model.CaptureCurrentViewRequest
import com.evrodex.disploy.data.model.CaptureCurrentViewResponse
import com.evrodex.disploy.data.model.CurrenciesPreviewResponse
import com.evrodex.disploy.data.model.CurrencyPreviewResponse
import com.evrodex.disploy.data.model.DigitalMenuPreviewResponse
import com.evrodex.disploy.data.model.DigitalSignsPreviewResponse
import com.evrodex.disploy.data.model.EmbedPreviewResponse
import com.evrodex.disploy.data.model.FacebookPreviewResponse
import com.evrodex.disploy.data.model.FollowUsPreviewResponse
import com.evrodex.disploy.data.model.GeneratePreviewRequest
import com.evrodex.disploy.data.model.GeneratePreviewResponse
import com.evrodex.disploy.data.model.GoogleCalendarPreviewResponse
import com.evrodex.disploy.data.model.GoogleReviewsPreviewResponse
import com.evrodex.disploy.data.model.GoogleSheetsPreviewResponse
import com.evrodex.disploy.data.model.GoogleTrafficPreviewResponse
import com.evrodex.disploy.data.model.GoogleTrendsPreviewResponse
import com.evrodex.disploy.data.model.MeetTheTeamPreviewResponse
import com.evrodex.disploy.data.model.NewsFeed
import com.evrodex.disploy.data.model.NewsPreviewResponse
import com.evrodex.disploy.data.model.NoticeBoardPreviewResponse
import com.evrodex.disploy.data.model.PageScrollPreviewResponse
import com.evrodex.disploy.data.model.PosterMyWallPreviewResponse
import com.evrodex.disploy.data.model.PreviewHistoryRequest
import com.evrodex.disploy.data.model.PreviewHistoryResponse
import com.evrodex.disploy.data.model.QrCodePreviewResponse
import com.evrodex.disploy.data.model.ReceiptVerifyRequest
import com.evrodex.disploy.data.model.ReceiptVerifyResponse
import com.evrodex.disploy.data.model.ScreenRefreshRequest
import com.evrodex.disploy.data.model.StockExchangePreviewResponse
import com.evrodex.disploy.data.model.StocksPreviewResponse
import com.evrodex.disploy.data.model.TaggboxPreviewResponse
import com.evrodex.disploy.data.model.TaggboxWallResponse
import com.evrodex.disploy.data.model.TimerPreviewResponse
import com.evrodex.disploy.data.model.VimeoConfigResponse
import com.evrodex.disploy.data.model.WorldClockPreviewResponse
import com.evrodex.disploy.data.model.WorldClockRequest
import com.evrodex.disploy.data.model.WorldClockResponse

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit generates the implementation at runtime. Suspend calls are enqueued on OkHttp's own
 * threads, so any coroutine may call them.
 */
interface ApiService {

    /**
     * Shares its path with refreshScreen, and both replies are parsed as GeneratePreviewResponse;
     * only the body type differs.
     */
    @POST("NewScreen/GeneratePreview")
    suspend fun generatePreview(@Body request: GeneratePreviewRequest): GeneratePreviewResponse

    @POST("NewScreen/CaptureCurrentView")
    suspend fun captureCurrentView(@Body request: CaptureCurrentViewRequest): CaptureCurrentViewResponse

    /**
     * The only fixed path under the GeneratePreview prefix; the other fixed paths sit under
     * NewScreen.
     */
    @POST("GeneratePreview/AddorUpdatePreviewHistory")
    suspend fun addOrUpdatePreviewHistory(@Body request: PreviewHistoryRequest): PreviewHistoryResponse

    /**
     * Same path and reply model as generatePreview, but the JSON body comes from
     * ScreenRefreshRequest.
     */
    @POST("NewScreen/GeneratePreview")
    suspend fun refreshScreen(@Body request: ScreenRefreshRequest): GeneratePreviewResponse

    /**
     * A non-2xx reply throws an HttpException instead of returning a ReceiptVerifyResponse, so
     * callers must catch it to tell a rejected request from a network failure.
     */
    @POST("NewScreen/VerifyAmazonReceipt")
    suspend fun verifyAmazonReceipt(@Body request: ReceiptVerifyRequest): ReceiptVerifyResponse

    /**
     * A POST with no body; the IDs travel in the query string, for example
     * ?MediaTypeID=3&MediaID=42&UserID=7.
     */
    @POST("NewScreen/GetAllAppDetails")
    suspend fun getAllAppDetails(
        @Query("MediaTypeID") mediaTypeId: Int,
        @Query("MediaID") mediaId: Int,
        @Query("UserID") userId: Int
    ): AppDetailsResponse

    @retrofit2.http.GET
    suspend fun getTaggboxPreview(@Url fullUrl: String): TaggboxPreviewResponse

    @retrofit2.http.GET
    suspend fun getDigitalMenuPreview(@Url fullUrl: String): DigitalMenuPreviewResponse

    @retrofit2.http.GET
    suspend fun getDigitalSignsPreview(@Url fullUrl: String): DigitalSignsPreviewResponse

    @retrofit2.http.GET
    suspend fun getAqiPreview(@Url fullUrl: String): AqiPreviewResponse

    @retrofit2.http.GET
    suspend fun getAppPreview(@Url fullUrl: String): AppPreviewResponse

    @retrofit2.http.GET
    suspend fun getCanvaPreview(@Url fullUrl: String): CanvaPreviewResponse

    @retrofit2.http.GET
    suspend fun getCurrenciesPreview(@Url fullUrl: String): CurrenciesPreviewResponse

    @retrofit2.http.GET
    suspend fun getCurrencyPreview(@Url fullUrl: String): CurrencyPreviewResponse

    @retrofit2.http.GET
    suspend fun getGoogleCalendarPreview(@Url fullUrl: String): GoogleCalendarPreviewResponse

    @retrofit2.http.GET
    suspend fun getGoogleReviewsPreview(@Url fullUrl: String): GoogleReviewsPreviewResponse

    @retrofit2.http.GET
    suspend fun getGoogleSheetsPreview(@Url fullUrl: String): GoogleSheetsPreviewResponse

    @retrofit2.http.GET
    suspend fun getGoogleTrafficPreview(@Url fullUrl: String): GoogleTrafficPreviewResponse

    @retrofit2.http.GET
    suspend fun getGoogleTrendsPreview(@Url fullUrl: String): GoogleTrendsPreviewResponse

    @retrofit2.http.GET
    suspend fun getWorldClockPreview(@Url fullUrl: String): WorldClockPreviewResponse

    @retrofit2.http.GET
    suspend fun getMeetTheTeamPreview(@Url fullUrl: String): MeetTheTeamPreviewResponse

    @retrofit2.http.GET
    suspend fun getPageScrollPreview(@Url fullUrl: String): PageScrollPreviewResponse

    @retrofit2.http.GET
    suspend fun getPosterMyWallPreview(@Url fullUrl: String): PosterMyWallPreviewResponse

    @retrofit2.http.GET
    suspend fun getQrCodePreview(@Url fullUrl: String): QrCodePreviewResponse

    @retrofit2.http.GET
    suspend fun getStockExchangePreview(@Url fullUrl: String): StockExchangePreviewResponse

    @retrofit2.http.GET
    suspend fun getStocksPreview(@Url fullUrl: String): StocksPreviewResponse

    @retrofit2.http.GET
    suspend fun getTimerPreview(@Url fullUrl: String): TimerPreviewResponse

    @retrofit2.http.GET
    suspend fun getAskQuestionPreview(@Url fullUrl: String): AskQuestionPreviewResponse

    @retrofit2.http.GET
    suspend fun getBuildingDirectoryPreview(@Url fullUrl: String): BuildingDirectoryPreviewResponse

    @retrofit2.http.GET
    suspend fun getEmbedPreview(@Url fullUrl: String): EmbedPreviewResponse

    @retrofit2.http.GET
    suspend fun getFacebookPreview(@Url fullUrl: String): FacebookPreviewResponse

    @retrofit2.http.GET
    suspend fun getFollowUsPreview(@Url fullUrl: String): FollowUsPreviewResponse

    @retrofit2.http.GET
    suspend fun getNewsPreview(@Url fullUrl: String): NewsPreviewResponse

    @retrofit2.http.GET
    suspend fun getNoticeBoardPreview(@Url fullUrl: String): NoticeBoardPreviewResponse

    /**
     * A POST to a caller-built URL with a JSON body. The reply's times list may come under several
     * key names, or be null when none matches.
     */
    @POST
    suspend fun getTimeByCoordinates(@Url fullUrl: String, @Body body: WorldClockRequest): WorldClockResponse

    /**
     * Takes a full URL like the preview getters. A non-2xx reply throws instead of yielding a
     * NewsFeed.
     */
    @retrofit2.http.GET
    suspend fun getNewsFeed(@Url fullUrl: String): NewsFeed

    /**
     * Returning Response keeps non-2xx replies from throwing. Callers check the status code, and
     * body() is null on errors. The Referer header carries whatever value the caller passes.
     */
    @retrofit2.http.GET
    suspend fun getSocialWall(@Url fullUrl: String, @Header("Referer") referer: String): Response<TaggboxWallResponse>

    /**
     * Unlike getSocialWall, this returns the bare model, so an HTTP error throws. The Referer
     * value is supplied on each call.
     */
    @retrofit2.http.GET
    suspend fun getVimeoConfig(@Url fullUrl: String, @Header("Referer") referer: String): VimeoConfigResponse
}
