/*
 * Describes one block of spreadsheet cells as Gson reads it, accepting each key in lower or
 * capitalised camel case.
 */
package com.evrodex.disploy.data.model

import unnamed.CellValue
import com.google.gson.annotations.SerializedName

/**
 * values is a list of rows, each a list of CellValue. The counts are stored as sent, not derived
 * from values.
 */
data class MicrosoftExcelRange(
    @SerializedName("address", alternate = ["Address"])
    val address: String? = null,

    @SerializedName("addressLocal", alternate = ["AddressLocal"])
    val addressLocal: String? = null,

    @SerializedName("columnCount", alternate = ["ColumnCount"])
    val columnCount: Int? = null,

    @SerializedName("cellCount", alternate = ["CellCount"])
    val cellCount: Int? = null,

    @SerializedName("rowCount", alternate = ["RowCount"])
    val rowCount: Int? = null,

    @SerializedName("values", alternate = ["Values"])
    val values: List<List<CellValue>>? = null
)
