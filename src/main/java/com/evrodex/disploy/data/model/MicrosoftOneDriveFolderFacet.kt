/*
 * Carries a folder's childCount from JSON; it is null when the key is absent, not zero.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class MicrosoftOneDriveFolderFacet(
    @SerializedName("childCount") val childCount: Int? = null
) : Serializable
