package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName as rg2

/**
 * HTML, CSS and JavaScript source of a playground app.
 */
data class PlayGroundSource(
    @rg2("playGroundAppDetailsID", alternate = ["PlayGroundAppDetailsID", "playGroundAppDetailsId"])
    val playGroundAppDetailsId: Int? = null,

    @rg2("playGroundAppID", alternate = ["PlayGroundAppID", "playGroundAppId"])
    val playGroundAppId: Int? = null,

    @rg2("hTML", alternate = ["HTML", "html", "Html"])
    val html: String? = null,

    @rg2("cSS", alternate = ["CSS", "css", "Css"])
    val css: String? = null,

    /** Accepts several spellings of the key. */
    @rg2("javascript", alternate = ["Javascript", "JavaScript", "javaScript", "JAVASCRIPT", "jS", "JS", "js"])
    val javascript: String? = null,
)
