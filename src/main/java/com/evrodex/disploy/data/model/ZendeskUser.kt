/*
 * Nested Zendesk user on a ticket, carrying only a nullable name.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class ZendeskUser(
    @SerializedName("name") val name: String? = null
)
