/*
 * Gson wrapper whose apps key holds one MicrosoftExcelDetails, null if absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class MicrosoftExcelPreviewResponse(
    @SerializedName("apps")
    val apps: MicrosoftExcelDetails? = null
)
