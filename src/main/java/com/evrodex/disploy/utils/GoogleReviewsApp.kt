/*
 * Turns a signage app's stored settings into a Google-reviews display. resolve makes two requests
 * in order: the first returns the URL of a preview JSON, and the second loads that JSON and
 * unwraps its app details. configOf then reads only the first place result in those details. It
 * keeps the reviews that pass the rating filter, collapses whitespace in the text fields and
 * builds the view Config. configOf accepts null, so a failed or skipped resolve still produces an
 * empty Config.
 */
package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.GoogleReview
import com.evrodex.disploy.data.model.GoogleReviewsDetails
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

object GoogleReviewsApp {

    private const val TAG = "GoogleReviewsApp"

    private val WHITESPACE = Regex("""\s+""")

    /**
     * Either missing link, a blank preview URL or absent app details, throws IllegalStateException
     * through error(), so callers must catch failures here.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): GoogleReviewsDetails {
        val response = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)

        val previewUrl = response.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $previewUrl")

        val preview = NetworkClient.apiService.getGoogleReviewsPreview(previewUrl)

        return preview.apps ?: error("Preview JSON carried no app details")
    }

    fun configOf(details: GoogleReviewsDetails?): GoogleReviewsAppView.Config {
        if (details == null) return GoogleReviewsAppView.Config()

        // Subtable entries without a result are skipped, and any entries after the first usable
        // one are ignored.
        val place = details.subtable?.firstOrNull { it.result != null }?.result
        if (place == null) {
            AppLogger.w(TAG, "preview JSON carried no place result")
            return GoogleReviewsAppView.Config()
        }

        val filter = details.ratingFilter
        val allReviews = place.reviews.orEmpty()
        // With filter "4+" and ratings 5.0, 3.0 and null, only the 5.0 review survives.
        val filtered = allReviews.filter { it.keeps(filter) }

        val reviews = filtered.map {
            GoogleReviewsAppView.Review(
                author = it.authorName.clean(),
                photoUrl = it.profilePhotoUrl.orEmpty().trim(),
                rating = it.rating ?: 0.0,
                text = it.text.clean()
            )
        }

        val displayName = place.name.clean()
        // A formatted address that is blank after cleaning falls back to the details' location,
        // cleaned the same way.
        val address = place.formattedAddress.clean().ifEmpty { details.location.clean() }
        val phone = place.formattedPhoneNumber.clean()
        val config = GoogleReviewsAppView.Config(
            hasData = true,
            placeName = displayName,
            address = address,
            phone = phone,
            placeRating = place.rating ?: 0.0,
            mapsUrl = place.url.orEmpty().trim(),
            reviews = reviews
        )

        // The "kept/total" counts show how many reviews the filter dropped.
        AppLogger.i(
            TAG,
            "resolved → place='${config.placeName}' rating=${config.placeRating} " +
                    "reviews=${reviews.size}/${allReviews.size} filter='$filter' " +
                    "phone='${config.phone}' qr=${config.mapsUrl.isNotEmpty()}"
        )
        return config
    }

    // Unrated reviews are always dropped; an unknown or missing filter keeps every rated review.
    private fun GoogleReview.keeps(filter: String?): Boolean {
        val stars = rating ?: return false
        // Trimming and lowercasing make " 4+ " match "4+"; the fixed English locale keeps case
        // mapping independent of the device language.
        return when (filter?.trim()?.lowercase(Locale.ENGLISH)) {
            "5" -> stars == 5.0
            "4+" -> stars >= 4.0
            "3+" -> stars >= 3.0
            "3 or less" -> stars <= 3.0
            else -> true
        }
    }

    /**
     * Runs of any whitespace, including newlines, become one space, so "Ann\n  Lee " becomes "Ann
     * Lee"; null becomes "".
     */
    private fun String?.clean(): String =
        this?.replace(WHITESPACE, " ")?.trim().orEmpty()
}
