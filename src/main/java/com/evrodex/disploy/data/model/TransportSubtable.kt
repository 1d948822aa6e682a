/*
 * Holds the TransitRoute list under "routes" for each entry of a TransportDetails subtable.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class TransportSubtable(
    @SerializedName("routes") val routes: List<TransitRoute>? = null
) : Serializable
