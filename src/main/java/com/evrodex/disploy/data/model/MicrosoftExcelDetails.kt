/*
 * Gson reads a JSON object describing one Excel-backed app instance into this immutable data
 * class, accepting several key spellings per field through alternate names. Since every parameter
 * has a default, Kotlin provides a no-argument constructor, so keys missing from the JSON leave
 * null, or false for isChildTable. The subtable field nests MicrosoftExcelRange blocks.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both ID fields microsoftExcelAppId and userId are Int, while excelId is a String. The subtable
 * list can arrive under four key names, two of which are this class's own name.
 */
data class MicrosoftExcelDetails(
    @SerializedName("appName")
    val appName: String? = null,
    @SerializedName("instanceName")
    val instanceName: String? = null,
    @SerializedName("microsoftExcelAppID", alternate = ["MicrosoftExcelAppID", "microsoftExcelAppId", "MicrosoftExcelAppId"])
    val microsoftExcelAppId: Int? = null,
    @SerializedName("cellRange", alternate = ["CellRange"])
    val cellRange: String? = null,
    @SerializedName("userID", alternate = ["UserID", "userId"])
    val userId: Int? = null,
    @SerializedName("isToggle", alternate = ["IsToggle"])
    val isToggle: Boolean? = null,
    @SerializedName("isPinned", alternate = ["IsPinned"])
    val isPinned: Boolean? = null,
    @SerializedName("title", alternate = ["Title"])
    val title: String? = null,
    @SerializedName("sheetName", alternate = ["SheetName"])
    val sheetName: String? = null,
    @SerializedName("tabName", alternate = ["TabName"])
    val tabName: String? = null,
    @SerializedName("excelID", alternate = ["ExcelID", "excelId"])
    val excelId: String? = null,
    @SerializedName("isChildTable")
    val isChildTable: Boolean = false,
    @SerializedName("subtable", alternate = ["MicrosoftExcelDetails", "microsoftExcelDetails", "Subtable"])
    val subtable: List<MicrosoftExcelRange>? = null
)
