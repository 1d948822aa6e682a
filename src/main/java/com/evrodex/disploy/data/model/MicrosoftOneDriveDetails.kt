/*
 * Gson model for a configuration record: app and instance names, an ID, folder and connection
 * details, post visibility and duration settings, a user ID, and a subtable of
 * MicrosoftOneDriveGroup lists. Every parameter has a default, so Kotlin generates a no-argument
 * constructor and keys missing from the JSON leave null, or false for isChildTable.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class MicrosoftOneDriveDetails(
    @field:SerializedName("appName") val appName: String? = null,
    @field:SerializedName("instanceName", alternate = ["InstanceName"]) val instanceName: String? = null,
    @field:SerializedName("microsoftOneDriveAppID", alternate = ["MicrosoftOneDriveAppID", "microsoftOneDriveAppId", "MicrosoftOneDriveAppId"]) val microsoftOneDriveAppId: Int? = null,
    @field:SerializedName("folderID", alternate = ["FolderID", "folderId"]) val folderId: String? = null,
    @field:SerializedName("folderName", alternate = ["FolderName"]) val folderName: String? = null,
    @field:SerializedName("connectionName", alternate = ["ConnectionName"]) val connectionName: String? = null,
    @field:SerializedName("isPostVisibility", alternate = ["IsPostVisibility"]) val isPostVisibility: Boolean? = null,
    @field:SerializedName("postVisibilityInDays", alternate = ["PostVisibilityInDays"]) val postVisibilityInDays: Int? = null,
    @field:SerializedName("isResume", alternate = ["IsResume"]) val isResume: Boolean? = null,
    @field:SerializedName("postDurationType", alternate = ["PostDurationType"]) val postDurationType: String? = null,
    @field:SerializedName("postDurationTypeInSec", alternate = ["PostDurationTypeInSec"]) val postDurationTypeInSec: String? = null,
    @field:SerializedName("userID") val userId: Int? = null,
    @field:SerializedName("isChildTable") val isChildTable: Boolean = false,
    @field:SerializedName("subtable") val subtable: List<MicrosoftOneDriveGroup>? = null
) : Serializable
