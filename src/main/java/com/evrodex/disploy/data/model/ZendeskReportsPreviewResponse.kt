/*
 * Preview payload; its "apps" key holds one ZendeskReportsDetails, not a list.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class ZendeskReportsPreviewResponse(
    @SerializedName("apps") val apps: ZendeskReportsDetails? = null
)
