package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * HTML, CSS and JavaScript source of a playground app.
 */
data class PlayGroundSource(
    @SerializedName("playGroundAppDetailsID", alternate = ["PlayGroundAppDetailsID", "playGroundAppDetailsId"])
    val playGroundAppDetailsId: Int? = null,

    @SerializedName("playGroundAppID", alternate = ["PlayGroundAppID", "playGroundAppId"])
    val playGroundAppId: Int? = null,

    @SerializedName("hTML", alternate = ["HTML", "html", "Html"])
    val html: String? = null,

    @SerializedName("cSS", alternate = ["CSS", "css", "Css"])
    val css: String? = null,

    /** Accepts several spellings of the key. */
    @SerializedName("javascript", alternate = ["Javascript", "JavaScript", "javaScript", "JAVASCRIPT", "jS", "JS", "js"])
    val javascript: String? = null,
)
