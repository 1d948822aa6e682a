package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName as rg2

/**
 * isChildTable is the only field that is never null, defaulting to false. Every other field may be
 * null, so callers must check before use. Entries in subtable must stay Serializable for this
 * whole object to serialize.
 */
data class QuickPostDetails(
    @field:rg2("appName")
    val appName: String? = null,
    @field:rg2("instanceName")
    val instanceName: String? = null,
    @field:rg2("quickPostAppID", alternate = ["QuickPostAppID"])
    val quickPostAppId: Int? = null,
    @field:rg2("isPostVisibility", alternate = ["IsPostVisibility"])
    val isPostVisibility: Boolean? = null,
    @field:rg2("postVisibilityInDays", alternate = ["PostVisibilityInDays"])
    val postVisibilityInDays: Int? = null,
    @field:rg2("postDuration", alternate = ["PostDuration"])
    val postDuration: String? = null,
    @field:rg2("postDurationInSec", alternate = ["PostDurationInSec"])
    val postDurationInSec: Double? = null,
    @field:rg2("isResume", alternate = ["IsResume"])
    val isResume: Boolean? = null,
    @field:rg2("userID")
    val userId: Int? = null,
    @field:rg2("isChildTable")
    val isChildTable: Boolean = false,
    @field:rg2("subtable", alternate = ["QuickPostDetails", "quickPostDetails"])
    val subtable: List<QuickPostEntry>? = null
) : Serializable
