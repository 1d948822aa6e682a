/*
 * Carries one receipt check request; Gson writes each field under its annotated JSON key, so the
 * Kotlin name macId is sent as "macid".
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class ReceiptVerifyRequest(
    @SerializedName("macid") val macId          : String,
    @SerializedName("amazonUserId") val amazonUserId  : String,
    @SerializedName("receiptId") val receiptId      : String,
    @SerializedName("sku") val sku            : String,
    @SerializedName("isSandbox") val isSandbox     : Boolean,
    @SerializedName("appVersion") val appVersion    : String
)
