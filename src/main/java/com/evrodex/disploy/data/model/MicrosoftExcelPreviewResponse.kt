package com.evrodex.disploy.data.model

import unnamed.SerializedField

/**
 * apps holds one details object, not a list, and stays null when absent.
 */
data class MicrosoftExcelPreviewResponse(
    @SerializedField("apps")
    val apps: MicrosoftExcelDetails? = null
)
