/*
 * Wraps one list of MicrosoftOneDriveItem, which Gson fills from excelData or any of three
 * alternate keys.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class MicrosoftOneDriveGroup(
    @SerializedName("excelData", alternate = ["ExcelData", "oneDriveData", "galleryImages"]) val excelData: List<MicrosoftOneDriveItem>? = null
) : Serializable
