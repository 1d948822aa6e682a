package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName as SerializedField

/**
 * Every field is nullable with a null default except isChildTable, which defaults to false, so a
 * missing flag reads as false. Each alternate lists other key spellings for the same field.
 * subtable can also be read from a key named after this class.
 */
data class MicrosoftExcelDetails(
    @SerializedField("appName")
    val appName: String? = null,
    @SerializedField("instanceName")
    val instanceName: String? = null,
    @SerializedField("microsoftExcelAppID", alternate = ["MicrosoftExcelAppID", "microsoftExcelAppId", "MicrosoftExcelAppId"])
    val microsoftExcelAppId: Int? = null,
    @SerializedField("cellRange", alternate = ["CellRange"])
    val cellRange: String? = null,
    @SerializedField("userID", alternate = ["UserID", "userId"])
    val userId: Int? = null,
    @SerializedField("isToggle", alternate = ["IsToggle"])
    val isToggle: Boolean? = null,
    @SerializedField("isPinned", alternate = ["IsPinned"])
    val isPinned: Boolean? = null,
    @SerializedField("title", alternate = ["Title"])
    val title: String? = null,
    @SerializedField("sheetName", alternate = ["SheetName"])
    val sheetName: String? = null,
    @SerializedField("tabName", alternate = ["TabName"])
    val tabName: String? = null,
    @SerializedField("excelID", alternate = ["ExcelID", "excelId"])
    val excelId: String? = null,
    @SerializedField("isChildTable")
    val isChildTable: Boolean = false,
    @SerializedField("subtable", alternate = ["MicrosoftExcelDetails", "microsoftExcelDetails", "Subtable"])
    val subtable: List<MicrosoftExcelRange>? = null
)
