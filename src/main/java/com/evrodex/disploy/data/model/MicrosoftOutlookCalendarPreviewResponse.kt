/*
 * Wraps Outlook calendar details read from "apps"; unlike the OneDrive wrapper, not Serializable.
 */
package com.evrodex.disploy.data.model

import unnamed.MicrosoftOutlookCalendarDetails
import com.google.gson.annotations.SerializedName

data class MicrosoftOutlookCalendarPreviewResponse(
    @SerializedName("apps")
    val apps: MicrosoftOutlookCalendarDetails? = null
)
