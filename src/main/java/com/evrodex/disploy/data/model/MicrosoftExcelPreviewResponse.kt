package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName as SerializedField

/**
 * apps holds one details object, not a list, and stays null when absent.
 */
data class MicrosoftExcelPreviewResponse(
    @SerializedField("apps")
    val apps: MicrosoftExcelDetails? = null
)
