package com.evrodex.disploy.data.model

import unnamed.CellValue
import com.google.gson.annotations.SerializedName as SerializedField

/**
 * The counts are stored as received and never checked against the size of values. Any field may be
 * null when its key is absent.
 */
data class MicrosoftExcelRange(
    @SerializedField("address", alternate = ["Address"])
    val address: String? = null,

    @SerializedField("addressLocal", alternate = ["AddressLocal"])
    val addressLocal: String? = null,

    @SerializedField("columnCount", alternate = ["ColumnCount"])
    val columnCount: Int? = null,

    @SerializedField("cellCount", alternate = ["CellCount"])
    val cellCount: Int? = null,

    @SerializedField("rowCount", alternate = ["RowCount"])
    val rowCount: Int? = null,

    @SerializedField("values", alternate = ["Values"])
    val values: List<List<CellValue>>? = null
)
