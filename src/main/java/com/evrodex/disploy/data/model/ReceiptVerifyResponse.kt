/*
 * Holds the receipt check reply; each field stays null when the JSON leaves it out.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

data class ReceiptVerifyResponse(
    @SerializedName("status") val status:    Int?     = null,
    @SerializedName("message") val message:   String?  = null,
    @SerializedName("isValid") val isValid:   Boolean? = null,
    @SerializedName("expiresAt") val expiresAt: String?  = null
) {
    /**
     * A null isValid or any status other than 200 makes both checks false.
     */
    fun verified(): Boolean = status == 200 && isValid == true
    fun rejected(): Boolean = status == 200 && isValid == false
}
