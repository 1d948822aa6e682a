package com.evrodex.disploy.data.model

import unnamed.MicrosoftOutlookCalendarDetails
import com.google.gson.annotations.SerializedName as rg2

/**
 * Not Serializable, unlike the OneDrive response; apps defaults to null.
 */
data class MicrosoftOutlookCalendarPreviewResponse(
    @rg2("apps")
    val apps: MicrosoftOutlookCalendarDetails? = null
)
