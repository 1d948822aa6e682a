/*
 * Holds an image width and height from JSON; each stays null when its key is missing.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class MicrosoftOneDriveImageFacet(
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null
) : Serializable
