/*
 * Wraps a Gson-parsed preview payload whose "apps" key holds one BulletinboardDetails object.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable

import com.google.gson.annotations.SerializedName

data class BulletinboardPreviewResponse(
    @SerializedName("apps") val apps: BulletinboardDetails? = null
) : Serializable
