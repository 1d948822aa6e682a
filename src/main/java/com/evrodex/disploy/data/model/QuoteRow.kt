package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Represents a Quote row entry.
 */
data class QuoteRow(
    @SerializedName("rowValues")
    val rowValues: List<String>? = null
) : Serializable
