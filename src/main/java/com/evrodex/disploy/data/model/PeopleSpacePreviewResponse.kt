/*
 * Wraps a single people-space app under the JSON key apps, null when absent.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable

import com.google.gson.annotations.SerializedName

data class PeopleSpacePreviewResponse(
    @SerializedName("apps") val apps: PeopleSpaceDetails? = null
) : Serializable
