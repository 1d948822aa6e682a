/*
 * Request body carrying Zendesk credentials; no field has a default, so each must be passed
 * explicitly, possibly as null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class ZendeskTicketsRequest(
    @SerializedName("zendeskSubdomain") val zendeskSubdomain: String?,
    @SerializedName("zendeskEmail")     val zendeskEmail: String?,
    @SerializedName("zendeskApiKey")    val zendeskApiKey: String?,
    @SerializedName("zendeskApiToken")  val zendeskApiToken: String?
)
