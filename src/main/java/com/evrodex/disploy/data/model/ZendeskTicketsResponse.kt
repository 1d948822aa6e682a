/*
 * Tickets reply: numeric status and a list of ZendeskTicket, both nullable.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class ZendeskTicketsResponse(
    @SerializedName("status") val status: Int? = null,
    @SerializedName("data")   val data: List<ZendeskTicket>? = null
)
