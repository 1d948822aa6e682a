package com.evrodex.disploy.utils

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evrodex.disploy.data.model.WorldClockPoint
import com.evrodex.disploy.data.model.WorldClockRequest
import com.evrodex.disploy.data.network.NetworkClient
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import retrofit2.HttpException

object WorldClockApp {

    private const val TAG = "WorldClockApp"

    // Route of the world-clock provider's time lookup.
    const val TIME_PATH = "Common/GetTimeByCoordinates"

    /** HTTP codes that mean the time route does not exist. */
    private const val HTTP_NOT_FOUND = 404
    private const val HTTP_METHOD_NOT_ALLOWED = 405

    /**
     * Whether the time route answered 404/405. Once set, every later lookup in this process skips the
     * network and reads the times from the preview JSON instead. Not persisted.
     */
    @Volatile
    private var routeMissing = false

    class Spot(
        val location: String,
        val latitude: String,
        val longitude: String,
        /** The wall-clock time from `timeFromCordinates` — the fallback when a live lookup cannot be
         * made or does not answer for this location. */
        val stamp: String
    )

    class Resolved(
        val style: WorldClockAppView.Style,
        val portrait: Boolean,
        val spots: List<Spot>,
        /** Offset in milliseconds from the device clock to each spot's wall clock, one entry per spot. */
        val offsets: List<Long>
    )

    /**
     * Read the preview JSON this content points at, pick the clock face, orientation and locations,
     * then work out each location's offset. Throws when no preview-JSON url or no app details come back.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): Resolved {
        val node = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        val json = node.data
        /**
         * A blank url is rejected here so the preview fetch is never called with an empty path.
         */
        if (json.isNullOrBlank()) {
            throw IllegalStateException("GetAllAppDetails returned no preview-JSON url")
        }
        AppLogger.i(TAG, "preview json → $json")

        val preview = NetworkClient.apiService.getWorldClockPreview(json)
        val fields = index(preview.apps ?: throw IllegalStateException("Preview JSON carried no app details"))

        val style = styleOf(text(fields, "clocktype", "clockstyle"))
        val portrait = isPortrait(text(fields, "screenorientation", "orientation"))
        val spots = spotsOf(fields)

        val resolved = Resolved(style, portrait, spots, offsetsFor(spots))
        AppLogger.i(
            TAG,
            "resolved → style=${resolved.style} portrait=${resolved.portrait} " +
                "locations=${spots.size} [${spots.joinToString { it.location }}]"
        )
        return resolved
    }

    /** Work out the offsets again for an already resolved clock. */
    suspend fun refreshOffsets(resolved: Resolved): List<Long> = offsetsFor(resolved.spots)

    fun configOf(resolved: Resolved?): WorldClockAppView.Config =
        if (resolved == null || resolved.spots.isEmpty()) WorldClockAppView.Config()
        else WorldClockAppView.Config(
            hasData = true,
            style = resolved.style,
            portrait = resolved.portrait,
            zones = resolved.spots.mapIndexed { index, spot ->
                WorldClockAppView.Zone(spot.location, resolved.offsets.getOrElse(index) { deviceOffset() })
            }
        )

    private fun styleOf(raw: String): WorldClockAppView.Style = when (normalize(raw.trim())) {
        "analog", "analogue", "analogclock" -> WorldClockAppView.Style.ANALOG
        "digital24", "digital24hour", "digital24hourclock" -> WorldClockAppView.Style.DIGITAL24
        "digital12", "digital12hour", "ampm", "digitalampm" -> WorldClockAppView.Style.DIGITAL12
        else -> {
            AppLogger.w(TAG, "unrecognised clockType '$raw' — drawing the am/pm digital clock")
            WorldClockAppView.Style.DIGITAL12
        }
    }

    /**
     * `screenOrientation` arrives as a number such as `"90.0"`; 90, 270, 2 and 4 are read as portrait.
     */
    private fun isPortrait(raw: String): Boolean {
        // Only digits and dots are kept, so "90.0" gives 90 and "-270" gives 270; text with no
        // number gives landscape.
        val degrees = raw.filter { it.isDigit() || it == '.' }.toDoubleOrNull()?.toInt() ?: return false
        return degrees == 90 || degrees == 270 || degrees == 2 || degrees == 4
    }

    private fun spotsOf(fields: Map<String, JsonElement>): List<Spot> =
        objects(array(fields, "subtable", "worldclockapplocations", "locations", "location")).mapNotNull { spot ->
            val node = index(spot)
            val stamp = obj(node, "timefromcordinates", "timefromcoordinates")
                ?.let { text(index(it), "date") }
                ?: ""
            Spot(
                location = text(node, "location", "formattedaddress", "name"),
                latitude = text(node, "lattitude", "latitude", "lat"),
                longitude = text(node, "longitude", "longtitude", "lng", "lon"),
                stamp = stamp
            )
        }.filter { it.stamp.isNotEmpty() || it.latitude.isNotEmpty() || it.longitude.isNotEmpty() }

    /**
     * Anchor on the device's own clock once, then take each location's wall-clock time (live, or from
     * the preview JSON) and keep the difference. A location with no usable time runs on the device's
     * own zone offset.
     */
    private suspend fun offsetsFor(spots: List<Spot>): List<Long> {
        if (spots.isEmpty()) return emptyList()
        // One anchor is shared by every spot, so all tiles are measured against the same instant.
        val now = System.currentTimeMillis()
        val live = liveStamps(spots)
        return spots.mapIndexed { index, spot ->
            val stamp = live.getOrNull(index)?.takeIf { it.isNotEmpty() } ?: spot.stamp
            val location = parseWallClock(stamp)
            if (location == null) {
                AppLogger.w(TAG, "no usable wall clock for '${spot.location}' ('$stamp') — that tile runs on this TV's own time")
                // The device zone offset at this instant, DST included, makes the tile show the
                // TV's own local time.
                deviceOffset()
            } else {
                location - now
            }
        }
    }

    private fun deviceOffset(): Long = TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong()

    /**
     * One POST, one list back, in the order sent. Returns an empty list (every offset then falls back
     * to the preview JSON) when the send fails, a location is missing coordinates, or the route has
     * already answered 404/405 in this process.
     */
    private suspend fun liveStamps(spots: List<Spot>): List<String> {
        val points = spots.map { WorldClockPoint(it.latitude, it.longitude) }
        // Readings come back by position, so one spot without coordinates would misalign the list;
        // live lookup is dropped for every spot instead.
        if (points.any { it.latitude.isEmpty() || it.longitude.isEmpty() }) {
            AppLogger.i(TAG, "a location is missing coordinates — reading every time out of the preview JSON instead")
            return emptyList()
        }
        // Checked after the coordinates so that a missing coordinate is still logged once the
        // route is known to be missing.
        if (routeMissing) return emptyList()
        return try {
            val response = NetworkClient.apiService.getTimeByCoordinates(TIME_PATH, WorldClockRequest(points))
            val times = response.times ?: emptyList()
            if (times.size < spots.size) {
                // The spots without a reading keep the time from the preview JSON.
                AppLogger.w(TAG, "world clock answered with ${times.size} readings for ${spots.size} locations — the short tail falls back to the preview JSON")
            }
            times.map { it.date?.trim().orEmpty() }
        } catch (error: HttpException) {
            // Only 404/405 latch for the process; other HTTP codes and exceptions fall back just
            // for this call and are retried on the next one.
            if (error.code() == HTTP_NOT_FOUND || error.code() == HTTP_METHOD_NOT_ALLOWED) {
                routeMissing = true
                AppLogger.e(
                    TAG,
                    "world clock route '$TIME_PATH' does not exist (HTTP ${error.code()}) — " +
                        "every world clock now reads the time baked into its preview JSON"
                )
            } else {
                AppLogger.w(TAG, "world clock lookup failed (HTTP ${error.code()}) — using the preview JSON's own times")
            }
            emptyList()
        } catch (error: Exception) {
            AppLogger.w(TAG, "world clock lookup failed (${error.message}) — using the preview JSON's own times")
            emptyList()
        }
    }

    /**
     * Reads a `yyyy-MM-dd'T'HH:mm:ss` wall-clock stamp as if it were UTC. Returns null for an empty or
     * unparseable stamp.
     */
    private fun parseWallClock(raw: String?): Long? {
        val stamp = raw?.trim().orEmpty()
        if (stamp.isEmpty()) return null
        // Drop fractional seconds and any 'Z' or '+' zone suffix.
        val stripped = stamp.substringBefore('.').substringBefore('Z').substringBefore('+')
        return try {
            WALL_CLOCK.parse(stripped)?.time
        } catch (error: ParseException) {
            AppLogger.w(TAG, "Unparseable world-clock timestamp '$raw'")
            null
        }
    }

    /**
     * Locale.ENGLISH keeps the digit parsing the same whatever the device locale is; the UTC zone
     * pairs with the subtraction in offsetsFor.
     */
    private val WALL_CLOCK = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private fun objects(node: JsonArray?): List<JsonObject> =
        node?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null } ?: emptyList()

    /** Keys compared ignoring case and separators. */
    private fun index(node: JsonObject): Map<String, JsonElement> =
        node.entrySet().associate { (key, value) -> normalize(key) to value }

    private fun array(fields: Map<String, JsonElement>, vararg names: String): JsonArray? =
        names.firstNotNullOfOrNull { name -> fields[normalize(name)]?.takeIf { it is JsonArray }?.asJsonArray }

    private fun obj(fields: Map<String, JsonElement>, vararg names: String): JsonObject? =
        names.firstNotNullOfOrNull { name -> fields[normalize(name)]?.takeIf { it is JsonObject }?.asJsonObject }

    private fun text(fields: Map<String, JsonElement>, vararg names: String): String =
        names.firstNotNullOfOrNull { name -> fields[normalize(name)]?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() } }
            ?: ""

    /**
     * For example, "Clock_Type" and "clock type" both become "clocktype".
     */
    private fun normalize(raw: String): String = raw.lowercase(Locale.ENGLISH).filter(Char::isLetterOrDigit)
}
