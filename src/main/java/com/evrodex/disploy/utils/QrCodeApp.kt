package com.evrodex.disploy.utils

import com.google.gson.JsonObject
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

/**
 * Resolves the "bottom-up" QR codes in two hops:
 *
 *   1. `getAllAppDetails` → a response whose `data` is a *url* to a preview JSON,
 *      not the data itself.
 *   2. `getQrCodePreview(<url>)` → the preview JSON, whose `apps` object carries
 *      the admin-defined app details.
 *
 * `apps` does not arrive in a fixed shape, so [configOf] lifts the fields it
 * understands out of whatever key vocabulary it uses.
 */
object QrCodeApp {

    private const val TAG = "QrCodeApp"

    /** How many levels of nested objects [flatten] walks into. */
    private const val DEPTH = 3

    /**
     * Run both hops and return the admin-defined `apps` payload.
     *
     * Throws when the first hop yields no preview url or the preview JSON
     * carries no `apps`.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): JsonObject {
        // This `data` is the address of the preview JSON, not the app details themselves.
        val dataUrl = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId).data
        if (dataUrl.isNullOrBlank()) {
            throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")
        }
        AppLogger.i(TAG, "preview json → $dataUrl")

        return NetworkClient.apiService.getQrCodePreview(dataUrl).apps
            ?: throw IllegalStateException("Preview JSON carried no app details")
    }

    /**
     * Pull a [QrCodeAppView.Config] out of the admin-defined `apps` payload.
     *
     * The title is the first of the title-shaped keys present and the url
     * likewise, looking into nested objects too. A payload missing a title or a
     * URL yields the default config.
     */
    fun configOf(apps: JsonObject?): QrCodeAppView.Config {
        if (apps == null) return QrCodeAppView.Config()

        val fields = flatten(apps)
        // The order of names sets priority. For example, if both `title` and `name` are present,
        // `title` wins.
        val title = fields.firstText("appTitle", "title", "name") ?: ""
        val url = fields.firstText("url", "link", "targetURL") ?: ""
        // A config needs both a title and a url, so either one missing gives the default config.
        if (title.isEmpty() || url.isEmpty()) {
            AppLogger.w(
                TAG,
                "no title/url in the preview JSON — title='$title' url='$url' keys=${fields.keys}"
            )
            return QrCodeAppView.Config()
        }

        // The schema text goes through a double, so "3.7" becomes 3, while "abc" or a missing
        // value becomes 0.
        val config = QrCodeAppView.Config(
            hasData = true,
            title = title,
            url = url,
            description = fields.firstText("description", "desc", "content") ?: "",
            schema = fields.firstText("colorSchema", "colorScheme", "colourSchema").schemaNumber(),
            logoUrl = fields.firstText("assetURL", "appAssetURL", "logoURL") ?: ""
        )
        AppLogger.i(
            TAG,
            "resolved → title='${config.title.take(60)}' url=${config.url} schema=${config.schema} " +
                "description=${config.description.length}ch logo=${config.logoUrl.isNotEmpty()}"
        )
        return config
    }

    /**
     * A schema number out of backend text. Anything non-numeric, or a missing
     * value, is schema 0.
     */
    private fun String?.schemaNumber(): Int = this?.trim()?.toDoubleOrNull()?.toInt() ?: 0

    /**
     * Every primitive value in the tree, keyed by its normalised key
     * (`appTitle`/`app_title`/`AppTitle` all meet at `apptitle`), walking nested
     * objects up to [DEPTH] levels deep. Where several keys normalise alike, the
     * first one met wins.
     */
    private fun flatten(apps: JsonObject): Map<String, String> {
        val out = HashMap<String, String>()
        fun walk(obj: JsonObject, depth: Int) {
            for ((rawKey, value) in obj.entrySet()) {
                when {
                    value.isJsonPrimitive -> {
                        val key = rawKey.normalizeKey()
                        // The first key met wins, and outer keys are met before deeper ones, so a
                        // top-level `title` beats a nested one. A key with no letters or digits,
                        // such as "__", normalises to empty and is skipped.
                        if (key.isNotEmpty() && key !in out) {
                            // Numbers and booleans are kept as their text, so `true` becomes
                            // "true".
                            out[key] = value.asString
                        }
                    }
                    // With DEPTH 3, `apps` and three nested levels below it are read. An object at
                    // a fourth nesting level is ignored.
                    value.isJsonObject && depth > 0 -> walk(value.asJsonObject, depth - 1)
                    // else: arrays, nulls, or objects past the depth limit
                }
            }
        }
        walk(apps, DEPTH)
        return out
    }

    /** The first of [names] present and trimmed-non-blank, else null. */
    private fun Map<String, String>.firstText(vararg names: String): String? =
        names.firstNotNullOfOrNull { name -> this[name.normalizeKey()]?.trim()?.takeIf { it.isNotEmpty() } }

    /** `App_Title`, `app-title` and `AppTitle` all become `apptitle`. */
    private fun String.normalizeKey(): String =
        lowercase(Locale.ENGLISH).filter { it.isLetterOrDigit() }
}
