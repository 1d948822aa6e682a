/*
 * Maps one event customer from JSON: its ID, start and end dates kept as raw strings, and its
 * media assets.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class EventCustomer(
    @SerializedName("eventCustomerID")
    val eventCustomerId: Int? = null,
    @SerializedName("cStartDate")
    val startDate: String? = null,
    @SerializedName("cEndDate")
    val endDate: String? = null,
    @SerializedName("assets")
    val assets: List<MediaItem>? = null
) : Serializable
