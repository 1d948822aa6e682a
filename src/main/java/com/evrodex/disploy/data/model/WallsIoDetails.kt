package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName as JsonKey

/**
 * Each field also accepts the listed alternate key spellings, so payloads using different casing
 * or names still fill the same property. Absent keys leave null.
 */
data class WallsIoDetails(
    @JsonKey("appName") val appName: String? = null,
    @JsonKey("instanceName") val instanceName: String? = null,
    @JsonKey(
        "url",
        alternate = ["URL", "Url", "wallUrl", "WallUrl"],
    ) val url: String? = null,
    @JsonKey(
        "theme",
        alternate = ["Theme", "layout", "Layout"],
    ) val theme: String? = null,
    @JsonKey(
        "showHeader",
        alternate = ["ShowHeader", "showheader"],
    ) val showHeader: Boolean? = null,
    @JsonKey(
        "autoScroll",
        alternate = ["AutoScroll", "autoscroll"],
    ) val autoScroll: Boolean? = null,
    @JsonKey(
        "userID",
        alternate = ["UserID", "userId"],
    ) val userId: Int? = null,
)
