/*
 * Wraps a Gson-parsed preview payload whose "apps" key holds one nullable BonuslyApps value.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable

import unnamed.BonuslyApps
import com.google.gson.annotations.SerializedName

data class BonuslyPreviewResponse(
    @SerializedName("apps") val apps: BonuslyApps? = null
) : Serializable
