package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.MeetTheTeamDetails
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

/**
 * Meet the Team — builds the team card configuration from the app's preview
 * JSON. The sheet columns hold picture **URLs**, which are loaded directly.
 */
object MeetTheTeamApp {

    private const val TAG = "MeetTheTeamApp"

    /** Shortest time a card is held. */
    private const val MIN_DELAY_MS = 1_000L

    // Header cells of the sheet are matched in lower case.
    private const val KEY_FIRST_NAME = "first name"
    private const val KEY_LAST_NAME = "last name"
    private const val KEY_DISPLAY_NAME = "display name"
    private const val KEY_JOB_TITLE = "job title"
    private const val KEY_QUOTE = "quote"
    private const val KEY_PICTURE = "picture url"

    /**
     * GetAllAppDetails → preview-JSON url → preview JSON. Throws when either
     * step yields nothing.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): MeetTheTeamDetails {
        val meta = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        // A blank url is treated the same as a missing one.
        val previewJson = meta.data?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")

        AppLogger.i(TAG, "preview json → $previewJson")
        val preview = NetworkClient.apiService.getMeetTheTeamPreview(previewJson)
        return preview.apps
            ?: throw IllegalStateException("Preview JSON carried no app details")
    }

    /**
     * Map a resolved spec to the view's config.
     *
     * The first sheet row is the header; a table with only that row counts as
     * empty.
     *
     * @return an empty config when there are no details or the JSON carried
     *   no sheet rows.
     */
    fun configOf(details: MeetTheTeamDetails?): MeetTheTeamAppView.Config {
        if (details == null) return MeetTheTeamAppView.Config()

        val rows = details.subtable ?: emptyList()
        val headers = rows.firstOrNull()?.rowValues ?: emptyList()
        if (headers.isEmpty() || rows.size < 2) {
            AppLogger.w(TAG, "preview JSON carried no sheet rows (subtable=${rows.size})")
            return MeetTheTeamAppView.Config()
        }

        // Null headers become empty keys and their columns are skipped. When headers repeat, the
        // last such column wins in toMap.
        val keys = headers.map { it?.trim()?.lowercase(Locale.ENGLISH).orEmpty() }
        val people = rows.drop(1).map { row ->
            val values = keys.mapIndexed { i, k ->
                if (k.isEmpty()) return@mapIndexed null
                // A row shorter than the header row yields empty strings for the missing cells.
                k to (row.rowValues?.getOrNull(i)?.trim().orEmpty())
            }.filterNotNull().toMap()

            MeetTheTeamAppView.Person(
                nameOf(values),
                values[KEY_JOB_TITLE].orEmpty(),
                values[KEY_QUOTE].orEmpty(),
                values[KEY_PICTURE].orEmpty(),
            )
        }
        if (people.isEmpty()) {
            AppLogger.w(TAG, "preview JSON carried a header row and nothing else")
            return MeetTheTeamAppView.Config()
        }

        // The app asset is only used as the logo when a company logo is set.
        val logoUrl = if (details.companyLogo.isNullOrBlank()) {
            ""
        } else {
            // A non-blank company logo only turns the logo on. The url used is appAssetUrl, which
            // may still be empty.
            details.appAssetUrl?.trim().orEmpty()
        }

        return MeetTheTeamAppView.Config(
            true,
            details.greetingText?.trim().orEmpty(),
            logoUrl,
            delayOf(details.displayDuration),
            people,
        ).also {
            AppLogger.i(TAG, "resolved → greeting='${it.greeting}' people=${people.size} " +
                "withPhoto=${people.count { p -> p.photoUrl.isNotEmpty() }} " +
                "delay=${it.delayMs}ms logo=${logoUrl.isNotEmpty()}")
        }
    }

    private fun nameOf(v: Map<String, String>): String {
        v[KEY_DISPLAY_NAME].orEmpty().takeIf { it.isNotEmpty() }?.let { return it }
        val first = v[KEY_FIRST_NAME].orEmpty()
        val last = v[KEY_LAST_NAME].orEmpty()
        // A first name of "Ana" with no last name gives "Ana"; both empty gives an empty name.
        return if (first.isEmpty() && last.isEmpty()) "" else "$first $last".trim()
    }

    /**
     * Per-card delay from the display duration in seconds.
     *
     * A missing or unusable duration falls back to 5 s *per card*.
     */
    private fun delayOf(raw: String?): Long {
        // Non-numeric text reads as 0.0 and takes the fallback.
        val seconds = raw?.trim()?.toDoubleOrNull() ?: 0.0
        if (seconds <= 0) {
            AppLogger.w(TAG, "displayDuration '$raw' unusable — holding each card 5000ms")
            return MeetTheTeamAppView.DEFAULT_DELAY_MS
        }
        // "2.5" gives 2500 ms, and "0.4" gives 400 ms, which is raised to 1000. "NaN" passes the
        // check above, converts to 0 and also ends at 1000.
        return (seconds * 1000).toLong().coerceAtLeast(MIN_DELAY_MS)
    }
}
