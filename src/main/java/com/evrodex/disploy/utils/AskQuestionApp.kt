package com.evrodex.disploy.utils

import android.graphics.Color
import com.google.gson.JsonObject
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

/**
 * Fetches and resolves the "Ask your question" App's presented data.
 *
 * `GetAllAppDetails` returns the URL of a preview JSON in its `data` field; the question text,
 * QR and background colour are read from the `apps` block of that preview JSON.
 * Everything is read defensively (nested lookup, case/punctuation-insensitive keys) so a reshaped
 * CMS payload degrades gracefully instead of crashing.
 */
object AskQuestionApp {

    private const val TAG = "AskQuestionApp"

    /** Depth of nesting to search for a field name (covers `{root:{app:{…}}}` shapes). */
    private const val DEPTH = 3

    /**
     * Call `GetAllAppDetails` for the assigned Ask App, fetch its preview JSON, and return the
     * `apps` JsonObject carrying the presentation fields. Errors propagate to the caller.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): JsonObject {
        val api = NetworkClient.apiService
        val details = api.getAllAppDetails(mediaTypeId, mediaId, userId)
        // A blank url counts as missing and throws before the second request is made.
        val jsonUrl = details.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $jsonUrl")

        val preview = api.getAskQuestionPreview(jsonUrl)
        return preview.apps ?: error("Preview JSON carried no app details")
    }

    /**
     * Maps the raw payload into an [AskQuestionAppView.Config], pulling the question, QR URL and
     * background colour from the preview-JSON `apps` block. A missing or unparseable colour falls
     * back to [AskQuestionAppView.DEFAULT_BG]; a null payload yields the default (not present) config.
     */
    fun configOf(apps: JsonObject?): AskQuestionAppView.Config {
        if (apps == null) return AskQuestionAppView.Config()

        val fields = flatten(apps)
        val bgColorRaw = text(fields, "bGColor", "bgColor", "backgroundColor", "bgColour", "color")
        val bgColor = parseColor(bgColorRaw)
        if (bgColor == null) {
            AppLogger.w(TAG, "no usable background colour (raw='$bgColorRaw') — keys=${fields.keys}")
        }

        // A missing question or QR becomes an empty string rather than null.
        val question = text(fields, "question", "questionText", "title").orEmpty()
        val qrUrl = text(fields, "qRCode", "qrCode", "qrCodeUrl", "qrImage").orEmpty()

        val resolved = AskQuestionAppView.Config(
            true,
            question,
            qrUrl,
            bgColor ?: AskQuestionAppView.DEFAULT_BG,
        )
        AppLogger.i(
            TAG,
            "resolved → question='${resolved.question.take(60)}' qr=${resolved.qrUrl.isNotEmpty()} bg=$bgColorRaw",
        )
        return resolved
    }

    /** Parses the CMS colour string (`#rgb` or any form [Color.parseColor] accepts). Missing/unreadable → null. */
    private fun parseColor(raw: String?): Int? {
        val s = raw?.trim()?.removePrefix("#").orEmpty()
        if (s.isEmpty()) return null
        // Short form is expanded digit by digit, so "f0a" becomes "ff00aa" before parsing.
        val normalized = if (s.length == 3) s.map { "$it$it" }.joinToString("") else s
        return try { Color.parseColor("#$normalized") } catch (e: IllegalArgumentException) {
            AppLogger.w(TAG, "Unparseable colour '$raw'")
            null
        }
    }

    // ───────────────────── defensive field lookup ─────────────────────
    //
    // The CMS payload shape isn't guaranteed, so rather than committing to a fixed model we walk a
    // few levels deep and match field names that are case-/punctuation-insensitive.

    private fun flatten(obj: JsonObject, out: MutableMap<String, String> = HashMap(), depth: Int = DEPTH): Map<String, String> {
        for ((key, value) in obj.entrySet()) {
            when {
                value.isJsonPrimitive -> {
                    val k = normalize(key)
                    // The first spelling seen in entry order wins, so a later or deeper key with
                    // the same normalized name never overwrites it. JsonNull is not a primitive
                    // and is skipped.
                    if (k.isNotEmpty() && k !in out) out[k] = value.asString
                }
                // Nested objects merge into the same map and arrays are ignored. With DEPTH 3, the
                // root and three nested levels are read.
                value.isJsonObject && depth > 0 -> flatten(value.asJsonObject, out, depth - 1)
            }
        }
        return out
    }

    /** First non-blank match across candidate key spellings. */
    private fun text(fields: Map<String, String>, vararg keys: String): String? {
        // Candidate order is priority order, and a blank value falls through to the next spelling.
        for (key in keys) fields[normalize(key)]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return null
    }

    private fun normalize(key: String): String =
        key.lowercase(Locale.ENGLISH).filter { it.isLetterOrDigit() }
}
