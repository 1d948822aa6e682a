/*
 * Describes an author as an optional display name plus an optional nested WebhooksImage read from
 * the profileImage key.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class WebhooksAuthor(
    @SerializedName("displayName", alternate = ["DisplayName"])
    val displayName: String? = null,

    @SerializedName("profileImage",alternate = ["ProfileImage"])
    val profileImage: WebhooksImage? = null
) : Serializable
