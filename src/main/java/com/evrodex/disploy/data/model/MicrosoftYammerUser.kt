/*
 * Holds a user record that Gson parses from JSON. Every property is nullable and defaults to null,
 * so any key missing from the JSON leaves its property null.
 */
package com.evrodex.disploy.data.model

import java.io.Serializable

import com.google.gson.annotations.SerializedName

/**
 * When reading, Gson accepts either the snake_case key or its camelCase alternate. When writing,
 * it uses only the snake_case name.
 */
data class MicrosoftYammerUser(
    @SerializedName("id")
    val id: Long? = null,

    @SerializedName(value = "full_name", alternate = ["fullName"])
    val fullName: String? = null,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName(value = "job_title", alternate = ["jobTitle"])
    val jobTitle: String? = null,

    @SerializedName(value = "mugshot_url", alternate = ["mugshotUrl"])
    val mugshotUrl: String? = null
) : Serializable
