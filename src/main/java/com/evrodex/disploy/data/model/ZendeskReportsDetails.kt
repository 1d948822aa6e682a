/*
 * Describes one Zendesk reports app, read from the "apps" object of ZendeskReportsPreviewResponse,
 * with its ZendeskTicket rows in subtable.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Some property names differ from their JSON keys (zendeskReportsAppID becomes
 * zendeskReportsAppId), so the SerializedName strings must match the payload exactly.
 */
data class ZendeskReportsDetails(
    @SerializedName("appName")                val appName: String? = null,
    @SerializedName("zendeskReportsAppID")    val zendeskReportsAppId: Int? = null,
    @SerializedName("instanceName")           val instanceName: String? = null,
    @SerializedName("zendeskSubDomain")       val zendeskSubDomain: String? = null,
    @SerializedName("zendeskEmail")           val zendeskEmail: String? = null,
    @SerializedName("zendeskApiToken")        val zendeskApiToken: String? = null,
    @SerializedName("userID")                 val userId: Int? = null,
    @SerializedName("subtable")               val subtable: List<ZendeskTicket>? = null
)
