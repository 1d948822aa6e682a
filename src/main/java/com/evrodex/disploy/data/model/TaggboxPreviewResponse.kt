/*
 * Wraps the preview payload; its "apps" object parses into TaggboxDetails, or stays null.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class TaggboxPreviewResponse(
    @SerializedName("apps")
    val apps: TaggboxDetails? = null,
)
