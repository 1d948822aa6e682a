/*
 * Holds the page title, display duration, social and contact links, and user ID that Gson reads
 * from a JSON object. Every property is nullable and defaults to null, so a key absent from the
 * JSON leaves that property null. Each URL property accepts several key spellings through
 * @SerializedName alternates, which lets differently cased payloads fill the same field. Durations
 * arrive as text, not numbers.
 */
package com.evrodex.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Because every constructor parameter has a default, Kotlin generates a no-argument constructor,
 * and Gson uses it, so omitted keys really stay null. On reading, Gson matches the primary name or
 * any alternate; if one object carries two spellings of the same field, the last one parsed wins.
 * On writing, Gson emits only the primary name, so vimeoURL is written as "vimoeURL" and
 * dribbbleURL as "dribbleURL".
 */
data class FollowUsDetails(
    @SerializedName("appName")
    val appName: String? = null,
    @SerializedName("instanceName")
    val instanceName: String? = null,
    @SerializedName(value = "title", alternate = ["Title", "pageTitle"])
    val title: String? = null,
    @SerializedName(value = "durationInSec", alternate = ["DurationInSec", "duration", "Duration", "durationInSecond"])
    val durationInSec: String? = null,

    // social / linked URLs, each accepting several key spellings
    @SerializedName(value = "facebookURL", alternate = ["FacebookURL", "facebookUrl"])
    val facebookURL: String? = null,
    @SerializedName(value = "twitterURL", alternate = ["TwitterURL", "twitterUrl"])
    val twitterURL: String? = null,
    @SerializedName(value = "youtubeURL", alternate = ["YoutubeURL", "youTubeURL", "youtubeUrl"])
    val youtubeURL: String? = null,
    @SerializedName(value = "vimoeURL", alternate = ["VimoeURL", "vimeoURL", "VimeoURL", "vimeoUrl"])
    val vimeoURL: String? = null,
    @SerializedName(value = "instagramURL", alternate = ["InstagramURL", "instagramUrl"])
    val instagramURL: String? = null,
    @SerializedName(value = "pinterestURL", alternate = ["PinterestURL", "pinterestUrl"])
    val pinterestURL: String? = null,
    @SerializedName(value = "flickrURL", alternate = ["FlickrURL", "flickrUrl"])
    val flickrURL: String? = null,
    @SerializedName(value = "skypeURL", alternate = ["SkypeURL", "skypeUrl"])
    val skypeURL: String? = null,
    @SerializedName(value = "snapChatURL", alternate = ["SnapChatURL", "snapchatURL", "SnapchatURL", "snapchatUrl"])
    val snapchatURL: String? = null,
    @SerializedName(value = "gitHubURL", alternate = ["GitHubURL", "githubURL", "GithubURL", "githubUrl"])
    val githubURL: String? = null,
    @SerializedName(value = "mediumURL", alternate = ["MediumURL", "mediumUrl"])
    val mediumURL: String? = null,
    @SerializedName(value = "dribbleURL", alternate = ["DribbleURL", "dribbbleURL", "DribbbleURL", "dribbbleUrl"])
    val dribbbleURL: String? = null,
    @SerializedName(value = "websiteURL", alternate = ["WebsiteURL", "websiteUrl", "website"])
    val websiteURL: String? = null,
    @SerializedName(value = "emailURL", alternate = ["EmailURL", "emailUrl", "email"])
    val emailURL: String? = null,
    @SerializedName(value = "telephone", alternate = ["Telephone", "telephoneURL", "TelephoneURL", "phone"])
    val telephone: String? = null,
    @SerializedName(value = "linkedinPersonalProfile", alternate = ["LinkedinPersonalProfile", "linkedInPersonalProfile", "LinkedInPersonalProfile"])
    val linkedinPersonalProfile: String? = null,
    @SerializedName(value = "linkedinCompanyProfile", alternate = ["LinkedinCompanyProfile", "linkedInCompanyProfile", "LinkedInCompanyProfile"])
    val linkedinCompanyProfile: String? = null,
    @SerializedName("userID")
    val userId: Int? = null
) : Serializable
