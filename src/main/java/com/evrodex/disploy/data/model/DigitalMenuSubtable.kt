/*
 * Groups a menu's category list with its single customizeMaster object; either stays null when its
 * key is absent.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DigitalMenuSubtable(
    @SerializedName("category") val category: List<DigitalMenuCategory>? = null,
    @SerializedName("customizeMaster") val customizeMaster: DigitalMenuCustomize? = null
) : Serializable
