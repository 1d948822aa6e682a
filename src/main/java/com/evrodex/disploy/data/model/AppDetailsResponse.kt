/*
 * Wraps a Gson-parsed reply: a numeric status and a string payload, both nullable.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AppDetailsResponse(
    @SerializedName("status") val status: Int? = null,
    @SerializedName("data") val data: String? = null
) : Serializable
