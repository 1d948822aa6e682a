package com.evrodex.disploy.utils

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evrodex.disploy.data.network.NetworkClient
import java.util.Locale

/**
 * Resolves and parses the runtime configuration of the building directory app from the
 * backend.
 *
 * ## How the data is shaped
 * `GetAllAppDetails` replies with a small envelope whose `data` field points at one JSON
 * blob instead of carrying the floors inline. The blob is then fetched and its `apps`
 * object carries the directory name, logo, QR code and the floors with their rooms:
 *
 * ```
 * { "directoryname", "appassetpath", "qrtitle", "qrurl",
 *   "subtable": [ { "floorname": "…", "ishighlight": 0|1,
 *                   "rooms": [ { "roomname", "roomno", "roomasseturl" } ] } ] }
 * ```
 *
 * We normalise field names (lowercased, punctuation stripped) and accept either `subtable`
 * or `floors` for the floor array, so a minor shape change in the backend doesn't break us.
 *
 * [configOf] yields an empty [BuildingDirectoryAppView.Config] when there is nothing
 * usable rather than throwing.
 */
object BuildingDirectoryApp {
    private const val TAG = "BuildingDirectoryApp"

    /**
     * Fetches the wrapper from `GetAllAppDetails`, follows it to the preview-JSON blob, and
     * returns that blob's `apps` object. Throws on a transport error, on a missing blob
     * url, or on a blob without `apps`.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): JsonObject {
        val api = NetworkClient.apiService

        val wrapper = api.getAllAppDetails(
            mediaTypeId = mediaTypeId,
            mediaId = mediaId,
            userId = userId
        )
        // A blank url is treated the same as a missing one.
        val blobUrl = wrapper.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")

        AppLogger.i(TAG, "preview json → $blobUrl")
        val preview = api.getBuildingDirectoryPreview(blobUrl)
        return preview.apps ?: error("Preview JSON carried no app details")
    }

    /** Parses an `apps` object into the app's runtime [BuildingDirectoryAppView.Config]. */
    fun configOf(apps: JsonObject?): BuildingDirectoryAppView.Config {
        // A null object gives the same empty config as one with no usable content.
        if (apps == null) return BuildingDirectoryAppView.Config()

        // Keys that differ only by case or punctuation collapse to one entry, and the last one in
        // entry order wins.
        val root = index(apps)
        val directoryName = text(root, "directoryname", "buildingname", "name")
        val folderIcon = absoluteUrl(text(root, "appasseturl", "appassetpath", "logourl", "logo", "logoassetpath"))
        val qrUrl = text(root, "qrurl", "qrcodeurl")
        val qrTitle = text(root, "qrtitle", "qrcodetitle")

        val floors = floorNodes(root)
            .map { floor ->
                val f = index(floor)
                val rooms = roomNodes(f)
                    .map { room ->
                        val r = index(room)
                        BuildingDirectoryAppView.Room(
                            text(r, "roomname", "name", "officename"),
                            text(r, "roomno", "roomnumber", "direction"),
                            absoluteUrl(text(r, "roomasseturl", "roomlogourl", "logourl", "logo"))
                        )
                    }
                BuildingDirectoryAppView.Floor(
                    name = text(f, "floorname", "name"),
                    highlight = flag(f, "ishighlight", "highlight"),
                    rooms = rooms
                )
            }

        // Nothing usable at all → return an empty config rather than render an empty board.
        if (directoryName.isEmpty() && folderIcon.isEmpty() && qrUrl.isEmpty() && floors.isEmpty()) {
            // A QR title on its own does not count as usable content.
            AppLogger.w(TAG, "preview JSON carried no directory name, floors, logo or QR")
            return BuildingDirectoryAppView.Config()
        }

        val config = BuildingDirectoryAppView.Config(
            hasData = true,
            title = directoryName,
            logoUrl = folderIcon,
            qrTitle = qrTitle,
            qrUrl = qrUrl,
            floors = floors
        )
        AppLogger.i(
            TAG,
            "resolved → directory='$directoryName' floors=${floors.size} " +
            "rooms=${floors.sumOf { it.rooms.size }} logo=${folderIcon.isNotEmpty()} qr=${qrUrl.isNotEmpty()}"
        )
        return config
    }

    // ── structure helpers ───────────────────────────────────────────────────────────────

    /** The floor array — `subtable`, `floors` or `floor`, descending one level when its entries hold their own floor array. */
    private fun floorNodes(root: Map<String, JsonElement>): List<JsonObject> {
        val atTop = objects(array(root, "subtable", "floors", "floor"))
        if (atTop.isEmpty()) return emptyList()

        // If an entry is itself a wrapper holding the real floor array, descend into it.
        val nested = atTop.flatMap { objects(array(index(it), "floors", "floor")) }
        // If any entry holds its own floor array, only those nested floors are kept. Top-level
        // entries without one are dropped rather than mixed in.
        return nested.ifEmpty { atTop }
    }

    private fun roomNodes(floor: Map<String, JsonElement>): List<JsonObject> =
        objects(array(floor, "rooms", "room", "allitem", "items"))

    /** All the [JsonObject]s in [e], or an empty list when [e] is null. */
    private fun objects(e: JsonArray?): List<JsonObject> {
        if (e == null) return emptyList()
        // Entries that are not objects, such as strings or nulls inside the array, are silently
        // dropped.
        return e.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
    }

    /** Builds a case/punctuation-insensitive index of an object's top-level fields. */
    private fun index(o: JsonObject): Map<String, JsonElement> =
        o.entrySet().associate { (k, v) -> normalize(k) to v }

    /**
     * A key whose value is present but not an array is skipped in favour of the next alias.
     */
    private fun array(map: Map<String, JsonElement>, vararg keys: String): JsonArray? =
        keys.firstNotNullOfOrNull { map[normalize(it)]?.takeIf { e -> e.isJsonArray }?.asJsonArray }

    // ── scalar helpers ──────────────────────────────────────────────────────────────────

    /** The first non-blank primitive text among [keys] in [map], else "". */
    private fun text(map: Map<String, JsonElement>, vararg keys: String): String {
        for (k in keys) {
            val e = map[normalize(k)] ?: continue
            // Numbers and booleans also pass here, and asString turns them into text, so a roomno
            // of 12 reads as "12".
            if (!e.isJsonNull && e.isJsonPrimitive) {
                val s = e.asString.trim()
                // A blank value does not stop the search, so a later alias can still supply the
                // text.
                if (s.isNotEmpty()) return s
            }
        }
        return ""
    }

    /**
     * Reads a 0/1 (numeric, string, or boolean) flag. An absent field is `false`.
     */
    private fun flag(map: Map<String, JsonElement>, vararg keys: String): Boolean {
        for (k in keys) {
            val e = map[normalize(k)] ?: continue
            if (e.isJsonNull || !e.isJsonPrimitive) continue
            val prim = e.asJsonPrimitive
            if (prim.isBoolean) return prim.asBoolean
            val raw = prim.asString.trim().lowercase(Locale.ENGLISH)
            // An empty string falls through to the next key. Any other value, such as "2" or "no",
            // stops the search and gives false.
            if (raw.isNotEmpty()) return raw == "true" || raw == "1" || raw == "yes"
        }
        return false
    }

    /** Return [raw] when it is a usable URL/data-URI, else "". */
    private fun absoluteUrl(raw: String): String {
        val s = raw.trim()
        // A bare "0" counts as no asset, the same as an empty value.
        if (s.isEmpty() || s == "0") return ""
        return when {
            // The scheme is matched case-insensitively, but the string is returned with its case
            // unchanged.
            s.lowercase(Locale.ENGLISH).startsWith("http://") ||
            s.lowercase(Locale.ENGLISH).startsWith("https://") -> s
            s.startsWith("//") -> "https:$s"
            s.lowercase(Locale.ENGLISH).startsWith("data:") -> s
            else -> ""
        }
    }

    /**
     * "Floor_Name" and "floor-name" both become "floorname". Unicode letters and digits are kept.
     */
    private fun normalize(key: String): String =
        key.lowercase(Locale.ENGLISH).filter { it.isLetterOrDigit() }
}
