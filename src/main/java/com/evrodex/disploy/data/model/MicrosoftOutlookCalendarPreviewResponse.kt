package com.evrodex.disploy.data.model

import unnamed.MicrosoftOutlookCalendarDetails
import unnamed.rg2

/**
 * Not Serializable, unlike the OneDrive response; apps defaults to null.
 */
data class MicrosoftOutlookCalendarPreviewResponse(
    @rg2("apps")
    val apps: MicrosoftOutlookCalendarDetails? = null
)
