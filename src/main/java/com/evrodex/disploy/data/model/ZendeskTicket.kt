/*
 * One ticket row, used both in ZendeskReportsDetails.subtable and ZendeskTicketsResponse.data,
 * with its user nested as ZendeskUser.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class ZendeskTicket(
    @SerializedName("channel")          val channel: String? = null,
    @SerializedName("status")           val status: String? = null,
    @SerializedName("updatedDate")      val updatedDate: String? = null,
    @SerializedName("zendeskUserData")  val zendeskUserData: ZendeskUser? = null
)
