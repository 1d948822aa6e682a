package com.evrodex.disploy.utils

import com.evrodex.disploy.data.model.NoticeBoardDetails
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

/**
 * Notice Board preview resolution.
 *
 * A Notice Board's message is only reachable through a PREVIEW JSON. The player
 * makes one `GetAllAppDetails` call with the ids it already holds, reads `data`,
 * fetches the JSON it points at and hands `apps` to the renderer.
 */
internal object NoticeBoardApp {

    private const val TAG = "NoticeBoardApp"

    /**
     * One `GetAllAppDetails` call, then the preview JSON it points at. Throws when
     * either step yields nothing usable.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): NoticeBoardDetails {
        val response = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)

        // A null or blank `data` throws here, so the preview request is never made without a url.
        val previewUrl = response.data?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")

        AppLogger.i(TAG, "preview json → $previewUrl")

        // The preview url is passed on unchanged. An absent `apps` object throws instead of
        // yielding an empty board.
        return NetworkClient.apiService.getNoticeBoardPreview(previewUrl).apps
            ?: throw IllegalStateException("Preview JSON carried no app details")
    }

    /**
     * Pure mapping from the wire model to the view's [NoticeBoardAppView.Config]:
     * normalizes line breaks, resolves the background to an absolute url with the
     * `theme` fallback, flattens the alignment - and returns the default config
     * when nothing usable arrived.
     */
    fun configOf(details: NoticeBoardDetails?): NoticeBoardAppView.Config {
        if (details == null) {
            return NoticeBoardAppView.Config()
        }

        val html = normalize(details.content)
        // The theme is used only when the background image resolves to nothing. That includes the
        // "0" placeholder and relative paths.
        val background = absolute(details.backgroundImage).ifEmpty { absolute(details.theme) }
        val iconUrl = absolute(details.icon)

        // A board with nothing to draw is not reported as data.
        if (html.isBlank() && background.isEmpty() && iconUrl.isEmpty()) {
            AppLogger.w(TAG, "preview JSON carried no content, background or icon")
            return NoticeBoardAppView.Config()
        }

        // hasData is set only on this path. Both early returns give the default config.
        return NoticeBoardAppView.Config(
            hasData = true,
            content = html,
            align = alignOf(details.alignment),
            backgroundUrl = background,
            iconUrl = iconUrl,
            darkOverlay = details.isDark,
            whiteText = details.isWhiteText,
        ).also {
            AppLogger.i(
                TAG,
                "resolved → chars=${html.length} align=${it.align} dark=${it.darkOverlay} " +
                    "white=${it.whiteText} bg=${background.isNotEmpty()} icon=${iconUrl.isNotEmpty()}",
            )
        }
    }

    /** Empty, null and anything unrecognised align the text left. */
    private fun alignOf(raw: String?): NoticeBoardAppView.Align =
        when (raw?.trim()?.lowercase(Locale.ENGLISH)) {
            "end", "right" -> NoticeBoardAppView.Align.RIGHT
            "center", "centre", "middle" -> NoticeBoardAppView.Align.CENTER
            else -> NoticeBoardAppView.Align.LEFT
        }

    /**
     * "\r\n" must be replaced before the lone '\r'. In the other order "a\r\nb" would become
     * "a\n\nb" instead of "a\nb".
     */
    private fun normalize(raw: String?): String = (raw ?: "").replace("\r\n", "\n").replace('\r', '\n')

    private fun absolute(raw: String?): String {
        val value = raw?.trim().orEmpty()
        // "0" counts as no value, the same as empty or blank.
        if (value.isEmpty() || value == "0") return ""
        val lower = value.lowercase(Locale.ENGLISH)
        return when {
            lower.startsWith("http://") || lower.startsWith("https://") -> value
            value.startsWith("//") -> "https:$value"
            lower.startsWith("data:") -> value
            else -> ""
        }
    }
}
