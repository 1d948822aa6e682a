/*
 * Holds a quick-post app's settings and its list of entries as Gson reads them from JSON.
 * Lowercase-first keys are primary, and most fields also accept a capitalised alternate key.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor. Absent keys therefore leave
 * nullable fields null and isChildTable false. The entry list binds from subtable,
 * QuickPostDetails or quickPostDetails.
 */
data class QuickPostDetails(
    @field:SerializedName("appName")
    val appName: String? = null,
    @field:SerializedName("instanceName")
    val instanceName: String? = null,
    @field:SerializedName("quickPostAppID", alternate = ["QuickPostAppID"])
    val quickPostAppId: Int? = null,
    @field:SerializedName("isPostVisibility", alternate = ["IsPostVisibility"])
    val isPostVisibility: Boolean? = null,
    @field:SerializedName("postVisibilityInDays", alternate = ["PostVisibilityInDays"])
    val postVisibilityInDays: Int? = null,
    @field:SerializedName("postDuration", alternate = ["PostDuration"])
    val postDuration: String? = null,
    @field:SerializedName("postDurationInSec", alternate = ["PostDurationInSec"])
    val postDurationInSec: Double? = null,
    @field:SerializedName("isResume", alternate = ["IsResume"])
    val isResume: Boolean? = null,
    @field:SerializedName("userID")
    val userId: Int? = null,
    @field:SerializedName("isChildTable")
    val isChildTable: Boolean = false,
    @field:SerializedName("subtable", alternate = ["QuickPostDetails", "quickPostDetails"])
    val subtable: List<QuickPostEntry>? = null
) : Serializable
