package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import kotlin.jvm.Transient

/**
 * Holds app-specific configuration/preview properties sent by the server
 * for a content item.
 */
data class AppPreviewDetails(

    // ── Core ──────────────────────────────────────────────────────────────────
    @SerializedName("appName")         val appName:         String?  = null,
    @SerializedName("assetID")         val assetId:         Int?     = null,
    @SerializedName("instanceName")    val instanceName:    String?  = null,

    // ── News ──────────────────────────────────────────────────────────────────
    @SerializedName("newsSource")      val newsSource:      String?  = null,

    // ── Video / Media ─────────────────────────────────────────────────────────
    @SerializedName("isMute")          val isMute:          Boolean? = null,
    @SerializedName("isToggleSubtitles") val isToggleSubtitles: Boolean = false,
    @SerializedName("url")             val url:             String?  = null,
    @SerializedName("hlsUrl")          val hlsUrl:          String?  = null,
    @SerializedName(value = "vimeoURL", alternate = ["vimeoUrl", "VimeoURL"]) val vimeoUrl: String? = null,
    @SerializedName("isShuffle")       val isShuffle:       Boolean  = false,
    @SerializedName("isToggle")        val isToggle:        Boolean  = false,
    @SerializedName("startWeek")       val startWeek:       String?  = null,
    @SerializedName("isTodayDate")     val isTodayDate:     Boolean  = false,

    // ── Colors / Theme ────────────────────────────────────────────────────────
    @SerializedName("textColor")       val textColor:       String?  = null,
    @SerializedName("backgroundColor") val backgroundColor: String?  = null,

    // ── Weather ───────────────────────────────────────────────────────────────
    @SerializedName("name")            val name:            String?  = null,
    @SerializedName("location1")       val location1:       String?  = null,
    @SerializedName("location2")       val location2:       String?  = null,
    @SerializedName("location3")       val location3:       String?  = null,
    @SerializedName("temperatureUnit") val temperatureUnit: String?  = null,

    // ── Ticker ────────────────────────────────────────────────────────────────
    @SerializedName("tickerTapeView")  val tickerTapeView:  String?  = null,

    // ── Other ─────────────────────────────────────────────────────────────────
    @SerializedName("themeName")       val themeName:       String?  = null,
    @SerializedName("condition")       val condition:       String?  = null,
    @SerializedName(value = "assetURL", alternate = ["AppAssetURL", "appAssetURL"])       val assetUrl:        String?  = null,

    // ── Color palette ─────────────────────────────────────────────────────────
    @SerializedName("textPrimary")     val textPrimary:     String?  = null,
    @SerializedName("textSecondary")   val textSecondary:   String?  = null,
    @SerializedName("bgPrimary")       val bgPrimary:       String?  = null,
    @SerializedName("bgSecondary")     val bgSecondary:     String?  = null,
    @SerializedName("bgAccent")        val bgAccent:        String?  = null,

    // ── Weather subtable ──────────────────────────────────────────────────────
    @SerializedName("subtable")        val subtable:        List<WeatherLocationData>? = null,

    // ── Clock / DateTime ──────────────────────────────────────────────────────
    @SerializedName(value = "clockStyle", alternate = ["ClockStyle"]) val clockStyle: String? = null,

    @SerializedName(value = "iS12HourFormat", alternate = ["is12HourFormat", "IS12HourFormat", "Is12HourFormat"])
    val is12HourFormat: Boolean = false,

    @SerializedName(value = "isDisplayDate", alternate = ["IsDisplayDate"])
    val isDisplayDate: Boolean = false,

    @SerializedName(value = "isDisplaySecond", alternate = ["IsDisplaySecond"])
    val isDisplaySecond: Boolean = false,

    @SerializedName(value = "location", alternate = ["Location"])
    val location: String? = null,

    @SerializedName(value = "lattitude", alternate = ["latitude", "Lattitude", "Latitude"])
    val latitude: String? = null,

    @SerializedName(value = "longitude", alternate = ["Longitude"])
    val longitude: String? = null,

    @SerializedName(value = "bGColor", alternate = ["bgColor", "BGColor"])
    val bgColor: String? = null,

    // ── Screen rotation ───────────────────────────────────────────────────────
    @SerializedName(value = "screenOrientation", alternate = ["ScreenOrientation"])
    val screenOrientation: String? = null,

) : Serializable {

    /**
     * Clock offset in milliseconds resolved on the device; not serialized and
     * not part of equality.
     */
    @Transient
    var resolvedClockOffsetMs: Long? = null

}
