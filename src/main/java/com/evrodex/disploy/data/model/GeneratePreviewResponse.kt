/*
 * Holds a Gson-deserialized, Serializable preview response in which every field is nullable, so a
 * key missing from the JSON leaves its property null. Helper members read that state: the pairing
 * code comes from otp, paired status combines otp and status, the time zone is looked up across
 * three lists in a fixed order, and the ads-screen flag depends on either ads schedule list.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

// ─── Generate Preview Response ─────────────────────────────────────────────────

data class GeneratePreviewResponse(
    @SerializedName("status")                    val status: Int?                              = null,
    @SerializedName("otp")                       val otp: String?                              = null,
    @SerializedName("tempId")                    val tempId: Int?                              = null,
    @SerializedName("data")                      val data: List<MediaItem>?                    = null,
    @SerializedName("myComposition")             val myComposition: List<Composition>?         = null,
    @SerializedName("myScreenOperatingHours")    val myScreenOperatingHours: List<ScreenOperatingHours>?  = null,
    @SerializedName("adsScreenOperatingHours")   val adsScreenOperatingHours: List<ScreenOperatingHours>? = null,
    @SerializedName("adsScreenExtraWorkingHours") val adsScreenExtraWorkingHours: List<AdsExtraWorkingHours>? = null,
    @SerializedName("apps")                      val apps: List<AppItem>?                      = null,
    @SerializedName("eventCustomers")            val eventCustomers: List<EventCustomer>?      = null,
    @SerializedName("userID")                    val userId: Int?                              = null
) : Serializable {

    /**
     * A blank otp is treated as absent, so "" or "  " yields null just as a missing otp does.
     */
    fun extractPairingCode(): String? = otp?.takeIf { it.isNotBlank() }

    /**
     * True only when no non-blank otp is present and status is 200; status 200 with otp "123" is
     * unpaired, and so is a null status.
     */
    val isPaired: Boolean get() = otp.isNullOrBlank() && status == 200
    fun hasMedia(): Boolean = !data.isNullOrEmpty()

    /**
     * Returns the first non-blank time zone name, checking own-screen hours, then ad-screen hours,
     * then media items, or null if none has one.
     */
    fun screenTimeZoneName(): String? {
        return myScreenOperatingHours?.firstOrNull { !it.timeZoneName.isNullOrBlank() }?.timeZoneName
            ?: adsScreenOperatingHours?.firstOrNull { !it.timeZoneName.isNullOrBlank() }?.timeZoneName
            ?: data?.firstOrNull { !it.timeZoneName.isNullOrBlank() }?.timeZoneName
    }

    /**
     * A null list and an empty list both count as absent.
     */
    val isAdsScreen: Boolean
        get() = !adsScreenOperatingHours.isNullOrEmpty() ||
                !adsScreenExtraWorkingHours.isNullOrEmpty()
}
