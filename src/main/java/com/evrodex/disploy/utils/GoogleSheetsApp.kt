/*
 * Turns a published Google Sheet into a grid model that GoogleSheetsAppView can draw. load asks
 * the API for a preview-JSON address, reads the app's settings through configOf, rewrites the
 * embed code into a pubhtml request with sheetUrl, then fetches and parses the page on
 * Dispatchers.IO. refresh repeats only the fetch-and-parse step on one background thread and posts
 * the result to the main thread. Parsing works on raw strings rather than a DOM. It finds the
 * table whose opening tag mentions waffle, reads column widths from its header cells, and walks
 * each row's td tags, using a set of taken positions to honour spans; page class rules and inline
 * styles are cascaded into a Style per cell. Fixed caps on rows, cells and spans bound the work,
 * and a fetch or parse failure yields a null grid rather than an exception.
 */
package com.evrodex.disploy.utils

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evrodex.disploy.data.network.NetworkClient
import com.evrodex.disploy.utils.GoogleSheetsAppView.Style
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Fetches a published Google Sheet and parses its HTML into a grid for [GoogleSheetsAppView].
 */
object GoogleSheetsApp {

    private const val TAG = "GoogleSheetsApp"

    /** Heading used when the preview JSON carries no title. */
    const val DEFAULT_TITLE = "Google Sheet"

    /** User agent sent with the page request. */
    private const val DESKTOP_UA =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/120.0.0.0 Safari/537.36"

    /** Base font size in px, also the scale for `rem` lengths. */
    private const val BASE_FONT_PX = 13.333333f
    /**
     * Points to px at the CSS ratio of 96 px per 72 pt, so 10pt becomes 13.33 px, which is the
     * base font size above.
     */
    private const val PT_TO_PX = 1.3333334f

    /** Width given to columns the page does not size. */
    private const val DEFAULT_COLUMN_WIDTH = 100f

    /** Height given to rows the page does not size. */
    private const val DEFAULT_ROW_HEIGHT = 21f

    /** Icon box used when an `<svg>` has no usable viewBox. */
    private const val DEFAULT_ICON_BOX = 20f

    /** Hard guards: one pathological sheet must not be able to exhaust memory. */
    private const val MAX_ROWS = 400
    /**
     * Checked before each cell is added, so a grid holds at most this many cells.
     */
    private const val MAX_CELLS = 20_000
    /**
     * Upper bound for colspan and rowspan, which also bounds the occupancy loop in parse to 512 ×
     * 512 keys per cell.
     */
    private const val MAX_SPAN = 512

    /**
     * About 15% opaque black (38 of 255).
     */
    private val GRID_LINE = Color.argb(38, 0, 0, 0) // sheet grid hairline

    /**
     * Only right and bottom borders are set, so neighbouring cells draw one shared hairline
     * instead of two.
     */
    private val DEFAULT_STYLE = Style(
        background = Color.WHITE,
        ink = Color.BLACK,
        fontPx = BASE_FONT_PX,
        padLeft = 3f,
        padRight = 3f,
        padTop = 0f,
        padBottom = 0f,
        borderRight = 1f, borderRightColor = GRID_LINE,
        borderBottom = 1f, borderBottomColor = GRID_LINE,
    )

    /** Style for `freezebar-cell` cells. */
    private val FREEZE_STYLE = Style(
        background = Color.parseColor("#C0C0C0"),
        ink = Color.BLACK,
        fontPx = BASE_FONT_PX,
        padLeft = 0f,
        padRight = 0f,
        padTop = 0f,
        padBottom = 0f,
        borderRight = 0f,
        borderBottom = 0f,
    )

    /** Border-style keywords, skipped when reading a border shorthand. */
    private val BORDER_STYLES = setOf(
        "solid", "dashed", "dotted", "double", "groove", "ridge", "inset", "outset",
    )

    /** Single background worker for [refresh]. */
    private val pool: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "sheet-loader").apply {
            // A daemon thread never keeps the process alive just because a sheet load is pending.
            isDaemon = true
            // Loading is background work and must not compete with the UI thread for CPU.
            priority = Thread.MIN_PRIORITY
        }
    }
    /**
     * Bound to the main looper, so callbacks posted here run on the UI thread whatever thread
     * refresh was called from.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Resolves the app's settings and, when they name a published sheet, fetches and
     * parses its grid.
     */
    suspend fun load(mediaTypeId: Int, mediaId: Int, userId: Int): GoogleSheetsAppView.Config {
        // resolve throws an IllegalStateException when either network step returns no data; load
        // does not catch it, so the caller sees the failure.
        val apps = resolve(mediaTypeId, mediaId, userId)
        val base = configOf(apps)
        // sheetUrl returns an empty string for anything that is not a docs.google.com link, so
        // this branch also covers rejected embed codes.
        if (base.url.isEmpty()) {
            AppLogger.w(TAG, "preview JSON carried no publish URL")
            return base
        }
        // fetchGrid makes a blocking OkHttp call, so it is moved onto the IO dispatcher instead of
        // running on the caller's context.
        val grid = withContext(Dispatchers.IO) { fetchGrid(base.url) }
        // A failed fetch or parse still returns the settings, so the view can show the title
        // without a grid.
        if (grid == null) {
            AppLogger.w(TAG, "published sheet could not be read → ${base.url}")
            return base
        }
        AppLogger.i(
            TAG,
            "resolved → toggle=${base.isToggle} title='${base.title}' zoom=${base.zoom} " +
                "grid=${grid.columnWidths.size}${grid.rowHeights.size} cells=${grid.cells.size} " +
                "natural=${grid.width.toInt()}${grid.height.toInt()}",
        )
        return base.copy(true, grid = grid)
    }

    /**
     * GetAllAppDetails → preview JSON → [JsonObject] of the app's settings.
     */
    suspend fun resolve(mediaTypeId: Int, mediaId: Int, userId: Int): JsonObject {
        // Two round trips: this call yields the preview-JSON address in details.data, and the
        // second call fetches the JSON that holds the app fields.
        val details = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        val jsonUrl = details.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")
        AppLogger.i(TAG, "preview json → $jsonUrl")
        val preview = NetworkClient.apiService.getGoogleSheetsPreview(jsonUrl)
        return preview.apps ?: error("Preview JSON carried no app details")
    }

    /** Maps the preview JSON's fields, matched by their lowercase letters and digits only. */
    fun configOf(apps: JsonObject?): GoogleSheetsAppView.Config {
        // A null object gives the Config defaults rather than an error.
        if (apps == null) return GoogleSheetsAppView.Config()
        // Keys are normalised once, so "Zoom Factor", "zoom_factor" and "zoomFactor" all land on
        // "zoomfactor". When two keys normalise alike, the later entry wins.
        val f = apps.entrySet().associate { key(it.key) to it.value }
        return GoogleSheetsAppView.Config(
            isToggle = f["istoggle"].truthy(),
            title = f.text("title").ifEmpty { DEFAULT_TITLE },
            zoom = zoomOf(f["zoomfactor"]),
            url = sheetUrl(f.text("embedcode", "embedurl"), f.text("cellrange")),
        )
    }

    /**
     * `embedcode` may be entity-escaped. A full `<iframe>` is accepted — its `src` is
     * extracted rather than the whole string being pasted into a URL. Only docs.google.com
     * links are accepted; `range` confines the fetch to the authored area.
     */
    fun sheetUrl(rawEmbed: String, cellRange: String): String {
        // Decoding first turns an entity-escaped iframe such as &lt;iframe src=...&gt; into real
        // markup before the iframe test.
        val decoded = decode(rawEmbed).trim()
        val cleaned = if (decoded.contains("<iframe", ignoreCase = true)) {
            // Only the first quoted src value is taken, and it is decoded again because attribute
            // values commonly carry &amp; between query parameters.
            SRC_ATTR.find(decoded)?.groupValues?.getOrNull(1)?.let(::decode)?.trim().orEmpty()
        } else {
            decoded
        }
        // An empty return is how callers learn that no usable sheet link exists; load then skips
        // the fetch.
        if (cleaned.isEmpty() || !cleaned.contains("docs.google.com", ignoreCase = true)) return ""

        val q = cleaned.indexOf('?')
        // The path and the query are handled separately, so parameters can be rewritten without
        // touching the path.
        var path = if (q < 0) cleaned else cleaned.substring(0, q)
        path = path.trimEnd('/')
        // Any fragment is dropped; only the query part is kept.
        val existing = if (q < 0) "" else cleaned.substring(q + 1).substringBefore('#')
        val params = LinkedHashMap<String, String>()
        existing.split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val eq = pair.indexOf('=')
            // Keys are lowercased but values are kept as written, and a repeated key keeps its
            // last value. A bare flag such as "single" is stored with an empty value.
            val key = (if (eq < 0) pair else pair.substring(0, eq)).lowercase(Locale.ENGLISH)
            if (key.isEmpty()) return@forEach
            params[key] = if (eq < 0) "" else pair.substring(eq + 1)
        }
        // A path ending in /pub becomes /pubhtml, and a path with neither gets /pubhtml appended.
        // For example, ".../pub?gid=5&output=csv" becomes
        // ".../pubhtml?gid=5&widget=false&headers=false&chrome=false&single=true".
        if (path.endsWith("/pub", true)) path = path.dropLast(4) + "/pubhtml"
        if (!path.contains("/pubhtml", true)) path += "/pubhtml"
        // output is removed because the pubhtml path already chooses the format.
        params.remove("output"); params.remove("")
        // These four flags are forced on every request, overriding whatever the embed code
        // carried. Since the map keeps insertion order, keys that already existed keep their place
        // and new ones are appended.
        params["widget"] = "false"
        params["headers"] = "false"
        params["chrome"] = "false"
        params["single"] = "true"
        // A missing or empty gid is set to "0".
        if (params["gid"].isNullOrEmpty()) params["gid"] = "0"

        // Stripping & and # and whitespace keeps the range a single parameter value. For example,
        // " A1:C10 " becomes range=A1:C10, and an empty range removes any range from the embed
        // code.
        val range = cellRange.trim().filterNot { it == '&' || it == '#' || it.isWhitespace() }
        if (range.isEmpty()) params.remove("range") else params["range"] = range

        // Values are joined back exactly as read and are not re-encoded.
        return path + "?" + params.entries.joinToString("&") { "${it.key}=${it.value}" }
    }

    /**
     * Download + parse the published sheet. Null on any network failure or on a page we
     * cannot reconstruct.
     */
    fun fetchGrid(url: String): GoogleSheetsAppView.Grid? {
        // An empty URL means no sheet, so no request is made.
        if (url.isEmpty()) return null
        return try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", DESKTOP_UA)
                .header("Accept", "text/html,application/xhtml+xml")
                .get()
                .build()
            // execute() blocks, so callers must be off the main thread. use closes the response on
            // every path, and the return null inside the inline block returns from fetchGrid
            // itself.
            NetworkClient.mediaOkHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    AppLogger.w(TAG, "HTTP ${response.code}$url")
                    return null
                }
                // An empty or missing body is treated like a failure, not as an empty sheet.
                val html = response.body?.string().orEmpty()
                if (html.isEmpty()) null else parse(html)
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "sheet fetch failed → ${e.message}")
            // Every Exception, including a parse exception, is logged and turned into null, so
            // fetchGrid never throws an Exception.
            null
        } catch (e: OutOfMemoryError) {
            // A page large enough to exhaust memory during download or parsing is reported as
            // unreadable instead of crashing the loader thread.
            AppLogger.w(TAG, "sheet too large to parse → $url")
            null
        }
    }

    /**
     * Fetch the page on a background thread and hand the parsed grid to [onGrid] on the
     * **main thread**. [onGrid] receives `null` when the fetch or parse failed.
     */
    fun refresh(url: String, onGrid: (GoogleSheetsAppView.Grid?) -> Unit) {
        // With an empty URL, the callback runs synchronously on the calling thread rather than
        // being posted.
        if (url.isEmpty()) {
            onGrid(null)
            return
        }
        // The pool has one thread, so overlapping refreshes run one after another and their
        // callbacks arrive in call order.
        pool.execute {
            val grid = fetchGrid(url)
            main.post { onGrid(grid) }
        }
    }

    // region parse

    /**
     * Reconstruct the sheet from the published page. Cells are placed by `(row, col)` so
     * row and column spans are honoured.
     */
    fun parse(html: String): GoogleSheetsAppView.Grid? {
        // Without the waffle table there is nothing to rebuild, so parse returns null.
        val table = tableBody(html) ?: return null
        val classRules = classRules(html)
        // Per-parse cache of computed styles, so cells that share classes and inline style reuse
        // one Style object.
        val memo = HashMap<String, Style>()

        // Everything before </thead is the header area whose th widths size the columns. If there
        // is no thead, no widths are read and every column gets the default width.
        val gridStart = table.indexOf("</thead", ignoreCase = true)
        val preamble = if (gridStart > 0) table.substring(0, gridStart) else ""
        val widths = ArrayList<Float>()
        forEachTag(preamble, "th") { tag, _ ->
            lengthIn(attribute(tag, "style"), "width")?.let { if (it > 0f) widths.add(it) }
        }

        // Row scanning starts at </thead, so header rows are not counted as sheet rows.
        val grid = if (gridStart > 0) table.substring(gridStart) else table
        val rows = ArrayList<Float>()
        val cells = ArrayList<GoogleSheetsAppView.Cell>()
        // Keys of grid positions already covered by a placed cell, including those covered by
        // spans that reach down from earlier rows.
        val taken = HashSet<Long>()
        // Starts at the header count, so a sheet with fewer body cells than header widths keeps
        // every header column.
        var columnCount = widths.size

        for (row in rowSlices(grid)) {
            // Checked once per row, so the last row processed may stop adding cells partway once
            // MAX_CELLS is reached.
            if (rows.size >= MAX_ROWS || cells.size >= MAX_CELLS) break
            val r = rows.size
            // The row's opening tag, used only for its own style. coerceAtLeast(1) keeps the slice
            // non-empty when no '>' exists, since indexOf then gives -1 and the end would be 0.
            val rowOpen = row.substring(0, (row.indexOf('>') + 1).coerceAtLeast(1))
            // Row height comes from the tr style first, then from the first td that declares one,
            // then from a th in the row, and finally DEFAULT_ROW_HEIGHT.
            var height = lengthIn(attribute(rowOpen, "style"), "height")
            var col = 0
            forEachTag(row, "td") { tag, inner ->
                if (cells.size >= MAX_CELLS) return@forEachTag
                // Skips positions claimed by earlier spans. For example, a td with rowspan=2 at
                // (0,0) claims (1,0), so the first td of row 1 is placed at column 1.
                while (taken.contains(cellKey(r, col))) col++
                val cssClass = attribute(tag, "class").orEmpty()
                val cssStyle = attribute(tag, "style").orEmpty()
                if (height == null) height = lengthIn(cssStyle, "height")
                // A missing, non-numeric, zero or negative span becomes 1, and anything above
                // MAX_SPAN is clamped to 512.
                val colspan = (attribute(tag, "colspan")?.trim()?.toIntOrNull() ?: 1).coerceIn(1, MAX_SPAN)
                val rowspan = (attribute(tag, "rowspan")?.trim()?.toIntOrNull() ?: 1).coerceIn(1, MAX_SPAN)

                val style = styleFor(cssClass, cssStyle, classRules, memo)
                // A cell without an icon gets an empty path, a zero box and the cell's text
                // colour, so the view can test the path alone.
                val icon = iconOf(inner)
                cells.add(
                    GoogleSheetsAppView.Cell(
                        row = r,
                        column = col,
                        colSpan = colspan,
                        rowSpan = rowspan,
                        text = textOf(inner),
                        style = style,
                        iconPath = icon?.path.orEmpty(),
                        iconBox = icon?.box ?: 0f,
                        iconColor = icon?.color ?: style.ink,
                    )
                )
                // Marks every position the cell covers, so later cells in this row and in
                // following rows step around it.
                for (dr in 0 until rowspan) for (dc in 0 until colspan) {
                    taken.add(cellKey(r + dr, col + dc))
                }
                col += colspan
                // Tracks the widest row, including span reach, so widths can be padded to cover
                // every column.
                if (col > columnCount) columnCount = col
            }
            if (height == null) {
                forEachTag(row, "th") { tag, _ ->
                    if (height == null) height = lengthIn(attribute(tag, "style"), "height")
                }
            }
            rows.add(height ?: DEFAULT_ROW_HEIGHT)
        }
        // A page with the table but no td cells yields null, the same result as a missing table.
        if (cells.isEmpty() || columnCount == 0) return null
        // Columns without a width of their own get the default one.
        while (widths.size < columnCount) widths.add(DEFAULT_COLUMN_WIDTH)
        // Extra header widths beyond the columns actually used are dropped from the end.
        return GoogleSheetsAppView.Grid(widths.take(columnCount), rows, cells)
    }

    /** Inner HTML of the first `<table>` whose opening tag mentions `waffle`. */
    private fun tableBody(html: String): String? {
        // indexOfTag skips longer names such as <tablefoo, so only real table tags are inspected.
        var start = indexOfTag(html, "table", 0)
        while (start >= 0) {
            val close = html.indexOf('>', start)
            if (close < 0) return null
            // The opening tag without its '>', checked for the waffle marker in any attribute.
            val open = html.substring(start, close)
            if (open.contains("waffle", ignoreCase = true)) {
                val end = html.indexOf("</table", close, ignoreCase = true)
                // An unclosed table runs to the end of the document.
                return html.substring(close + 1, if (end < 0) html.length else end)
            }
            start = indexOfTag(html, "table", close)
        }
        return null
    }

    /** Whole-document rule table: `.ritz .waffle .name { declarations }`, by class name. */
    private fun classRules(html: String): Map<String, String> {
        val rules = HashMap<String, String>()
        // Scans the whole page, not just style blocks. When a class has several matching rules,
        // the last one read replaces the earlier ones rather than merging with them.
        for (m in CLASS_RULE.findAll(html)) {
            rules[m.groupValues[1]] = m.groupValues[2]
        }
        return rules
    }

    /**
     * Cascade a cell's classes then its own `style`, then memoise on the combination.
     */
    private fun styleFor(
        classes: String,
        inline: String,
        rules: Map<String, String>,
        memo: HashMap<String, Style>,
    ): Style {
        // Class names keep the order of the class attribute, and rules are applied in that order,
        // so a later class overrides an earlier one. Inline style is applied last.
        val names = classes.trim().split(WHITESPACE).filter { it.isNotEmpty() }
        // freezebar-cell overrides every other class and any inline style.
        if (names.any { it.equals("freezebar-cell", ignoreCase = true) }) return FREEZE_STYLE
        val declarations = names.mapNotNull { rules[it] }
        // Cells with no known class and no inline style share the same DEFAULT_STYLE object, which
        // skips the memo.
        if (declarations.isEmpty() && inline.isBlank()) return DEFAULT_STYLE

        // The memo key is the class list plus the exact inline text, so the same classes with
        // different inline styles are cached separately.
        val key = names.joinToString(".") + "|" + inline
        memo[key]?.let { return it }
        var style = DEFAULT_STYLE
        for (d in declarations) style = applyDeclarations(style, d)
        if (inline.isNotBlank()) style = applyDeclarations(style, inline)
        memo[key] = style
        return style
    }

    /**
     * Applies one declaration block in source order onto base, so a later declaration of the same
     * property wins. Entries without a property name or value are skipped.
     */
    private fun applyDeclarations(base: Style, css: String): Style {
        var s = base
        for (decl in css.split(';')) {
            val colon = decl.indexOf(':')
            if (colon <= 0) continue
            val prop = decl.substring(0, colon).trim().lowercase(Locale.ENGLISH)
            val value = decl.substring(colon + 1).trim()
            if (value.isEmpty()) continue
            s = apply(s, prop, value)
        }
        return s
    }

    /** Every declaration this parser does not act on is ignored. */
    private fun apply(s: Style, prop: String, value: String): Style {
        // Keyword tests use the lowercased value, but colours and lengths get the raw value, and
        // those parsers lowercase it themselves.
        val v = value.lowercase(Locale.ENGLISH)
        // Each branch replaces only its own fields. If a value cannot be parsed, the style passes
        // through unchanged. Alignments are coded 0 left, 1 center and 2 right; vertical
        // alignments are 0 top, 1 middle and 2 for anything else, including bottom.
        return when (prop) {
            "background", "background-color" -> parseColor(value)?.let { s.copy(background = it) } ?: s
            "color" -> parseColor(value)?.let { s.copy(ink = it) } ?: s
            "text-align" -> s.copy(align = when (v) {
                "center" -> 1
                "right", "end" -> 2
                else -> 0
            })
            "vertical-align" -> s.copy(valign = when (v) {
                "top" -> 0
                "middle" -> 1
                else -> 2
            })
            "font-size" -> length(value)?.let { s.copy(fontPx = it) } ?: s
            "font-weight" -> s.copy(bold = v == "bold" || v == "bolder" ||
                (v.toIntOrNull() ?: 400) >= 600)
            "font-style" -> s.copy(italic = v == "italic" || v == "oblique")
            "font-family" -> s.copy(
                mono = v.contains("mono") || v.contains("courier") || v.contains("consol"),
                serif = (v.contains("serif") && !v.contains("sans-serif")) ||
                    v.contains("times") || v.contains("georgia"),
            )
            "white-space" -> s.copy(wrap = !v.contains("nowrap") && !v.contains("pre"))
            "padding-left" -> length(value)?.let { s.copy(padLeft = it) } ?: s
            "padding-right" -> length(value)?.let { s.copy(padRight = it) } ?: s
            "padding-top" -> length(value)?.let { s.copy(padTop = it) } ?: s
            "padding-bottom" -> length(value)?.let { s.copy(padBottom = it) } ?: s
            "padding" -> {
                // Parts that are not lengths are dropped before counting, so "2px auto" gives one
                // part and sets all four sides to 2px. The cases follow the CSS top, right,
                // bottom, left order.
                val parts = value.split(WHITESPACE).mapNotNull(::length)
                when (parts.size) {
                    1 -> s.copy(padTop = parts[0], padRight = parts[0], padBottom = parts[0], padLeft = parts[0])
                    2 -> s.copy(padTop = parts[0], padBottom = parts[0], padRight = parts[1], padLeft = parts[1])
                    3 -> s.copy(padTop = parts[0], padRight = parts[1], padLeft = parts[1], padBottom = parts[2])
                    4 -> s.copy(padTop = parts[0], padRight = parts[1], padBottom = parts[2], padLeft = parts[3])
                    else -> s
                }
            }
            "border" -> parseBorder(value)?.let {
                // The border shorthand sets all four sides to the same width and colour.
                s.copy(borderLeft = it.first, borderLeftColor = it.second, borderRight = it.first, borderRightColor = it.second,
                    borderTop = it.first, borderTopColor = it.second, borderBottom = it.first, borderBottomColor = it.second)
            } ?: s
            "border-left" -> parseBorder(value)?.let { s.copy(borderLeft = it.first, borderLeftColor = it.second) } ?: s
            "border-right" -> parseBorder(value)?.let { s.copy(borderRight = it.first, borderRightColor = it.second) } ?: s
            "border-top" -> parseBorder(value)?.let { s.copy(borderTop = it.first, borderTopColor = it.second) } ?: s
            "border-bottom" -> parseBorder(value)?.let { s.copy(borderBottom = it.first, borderBottomColor = it.second) } ?: s
            "text-decoration", "text-decoration-line" ->
                s.copy(underline = v.contains("underline"), strike = v.contains("line-through"))
            else -> s
        }
    }

    /** `1pt solid #3c4257` — order and multiplicity do not matter, only the parts. */
    private fun parseBorder(raw: String): Pair<Float, Int>? {
        // Removes spaces inside rgb()/rgba() so a colour such as rgb(0, 0, 0) stays one token when
        // the value is split on whitespace.
        val value = raw.replace(RGB_FUNC) { it.value.filterNot(Char::isWhitespace) }
        var width: Float? = null
        var color: Int? = null
        var none = false
        for (part in value.split(WHITESPACE)) {
            if (part.isEmpty()) continue
            val p = part.lowercase(Locale.ENGLISH)
            when {
                p == "none" || p == "hidden" -> none = true
                // Style keywords are accepted but play no part in the result.
                p in BORDER_STYLES -> Unit
                p == "medium" -> width = 3f
                p == "thin" -> width = 1f
                p == "thick" -> width = 5f
                // Only px and pt tokens count as widths; a unitless number falls through to the
                // colour test and is then ignored.
                length(part) != null && (p.endsWith("px") || p.endsWith("pt")) ->
                    width = length(part)
                else -> parseColor(part)?.let { color = it }
            }
        }
        // The function always returns a pair. "none" or "hidden" gives width 0; with no recognised
        // width it gives 1px; with no recognised colour it gives GRID_LINE. For example, "1pt
        // solid #3c4257" gives 1.33 px in that colour.
        if (none) return 0f to (color ?: GRID_LINE)
        return (width ?: 1f) to (color ?: GRID_LINE)
    }

    private fun parseColor(raw: String): Int? {
        val v = raw.trim()
        if (v.isEmpty()) return null
        val lower = v.lowercase(Locale.ENGLISH)
        // Both keywords map to a fully transparent colour rather than null, so they do clear a
        // background.
        if (lower == "transparent" || lower == "none") return Color.TRANSPARENT
        if (v.startsWith("#")) {
            val hex = v.drop(1)
            return when (hex.length) {
                // Three-digit shorthand doubles each digit, so #abc becomes aabbcc with full
                // alpha. Eight digits read the last pair as alpha, as in #RRGGBBAA.
                3 -> parseHex("${hex[0]}${hex[0]}${hex[1]}${hex[1]}${hex[2]}${hex[2]}", 255)
                6 -> parseHex(hex, 255)
                8 -> parseHex(hex.substring(0, 6), hex.substring(6, 8).toIntOrNull(16) ?: 255)
                else -> null
            }
        }
        if (lower.startsWith("rgb")) {
            // Components are read as floats and truncated. Percentages fail toFloatOrNull and
            // return null, and alpha is scaled from 0..1, so 0.5 becomes 127.
            val nums = v.substringAfter('(').substringBefore(')').split(',')
            if (nums.size < 3) return null
            val r = nums[0].trim().toFloatOrNull()?.toInt() ?: return null
            val g = nums[1].trim().toFloatOrNull()?.toInt() ?: return null
            val b = nums[2].trim().toFloatOrNull()?.toInt() ?: return null
            val a = if (nums.size > 3) ((nums[3].trim().toFloatOrNull() ?: 1f) * 255).toInt() else 255
            return Color.argb(a.coerceIn(0, 255), r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255))
        }
        return try {
            // Named colours go through the platform parser, which throws on unknown names; that
            // error becomes null here.
            Color.parseColor(lower)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun parseHex(hex: String, alpha: Int): Int? {
        // Six hex digits always fit in an Int, so the shifts extract red, green and blue bytes.
        val rgb = hex.toIntOrNull(16) ?: return null
        return Color.argb(alpha.coerceIn(0, 255), (rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF)
    }

    /**
     * CSS length → px, scaled by its unit suffix; null for percentages or when no number
     * leads the value.
     */
    private fun length(raw: String): Float? {
        val value = raw.trim()
        val v = value.lowercase(Locale.ENGLISH)
        if (v.isEmpty()) return null
        // The number is the leading run of digits, signs and dots. "12px" gives 12, "10pt" gives
        // 13.33, "1.5em" gives 20, and "auto" has no number, so it gives null.
        val numberEnd = v.indexOfFirst { !(it.isDigit() || it == '.' || it == '-' || it == '+') }
            .let { if (it < 0) v.length else it }
        val number = v.substring(0, numberEnd).toFloatOrNull() ?: return null
        return when {
            v.endsWith("pt") -> number * PT_TO_PX
            // endsWith("em") also matches "rem", so both scale by the base font size. A bare
            // number is taken as px.
            v.endsWith("em") || v.endsWith("rem") -> number * BASE_FONT_PX
            v.endsWith("%") -> null
            else -> number
        }
    }

    /** Length of [property] inside an inline `style` value, if it is declared there. */
    private fun lengthIn(css: String?, property: String): Float? {
        if (css == null) return null
        var at = css.indexOf(property, ignoreCase = true)
        while (at >= 0) {
            val before = if (at == 0) ';' else css[at - 1]
            val after = css.getOrNull(at + property.length)
            // The property must start the string or follow ';' or whitespace, and be followed by
            // ':' or a space. So in "line-height:20px;height:30px", the first hit is rejected
            // because of the '-' before it, and 30 is returned.
            if ((before == ';' || before.isWhitespace() || at == 0) && (after == ':' || after == ' ')) {
                val colon = css.indexOf(':', at)
                if (colon > 0) {
                    val semi = css.indexOf(';', colon)
                    return length(css.substring(colon + 1, if (semi < 0) css.length else semi))
                }
            }
            at = css.indexOf(property, at + 1, ignoreCase = true)
        }
        return null
    }

    /**
     * An icon's path data, the width of its viewBox, and its fill colour.
     */
    private class Icon(val path: String, val box: Float, val color: Int)

    /**
     * The first `<path>` of the first `<svg>` in a cell, with its fill and the viewBox width.
     */
    private fun iconOf(html: String): Icon? {
        val svgStart = html.indexOf("<svg", ignoreCase = true)
        if (svgStart < 0) return null
        val svgEnd = html.indexOf('>', svgStart)
        if (svgEnd < 0) return null
        val svgTag = html.substring(svgStart, svgEnd + 1)
        val viewBox = attribute(svgTag, "viewBox")
        var box = DEFAULT_ICON_BOX
        /**
         * The third viewBox number is the width, so "0 0 24 24" gives 24. A missing or unreadable
         * width keeps DEFAULT_ICON_BOX.
         */
        if (viewBox != null) box = viewBox.trim().split(WHITESPACE).getOrNull(2)?.toFloatOrNull() ?: box
        val svgClose = html.indexOf("</svg", svgEnd, ignoreCase = true)
        val body = html.substring(svgEnd + 1, if (svgClose < 0) html.length else svgClose)
        val pathStart = body.indexOf("<path", ignoreCase = true)
        if (pathStart < 0) return null
        val pathEnd = body.indexOf('>', pathStart)
        if (pathEnd < 0) return null
        val pathTag = body.substring(pathStart, pathEnd + 1)
        val data = attribute(pathTag, "d")?.trim().orEmpty()
        if (data.isEmpty()) return null
        /**
         * A path without a readable fill is drawn black, not in the cell's text colour.
         */
        val fill = parseColor(attribute(pathTag, "fill").orEmpty()) ?: Color.BLACK
        return Icon(data, box, fill)
    }

    /** Slices of [body], each from one matching tag up to the next. */
    private fun rowSlices(body: String): List<String> {
        val starts = ArrayList<Int>()
        var i = indexOfTag(body, "tr", 0)
        while (i >= 0) {
            starts.add(i)
            // Searching from three characters past the match steps beyond the current "<tr".
            i = indexOfTag(body, "tr", i + 3)
        }
        return starts.mapIndexed { idx, start ->
            val end = if (idx + 1 < starts.size) starts[idx + 1] else body.length
            body.substring(start, end)
        }
    }

    /** Each `<tag …> … </tag>` or self-closed `<tag …/>` as `(openTag, innerHtml)`. */
    private inline fun forEachTag(html: String, name: String, action: (tag: String, inner: String) -> Unit) {
        var i = indexOfTag(html, name, 0)
        while (i >= 0) {
            val tagClose = html.indexOf('>', i)
            if (tagClose < 0) return
            val tag = html.substring(i, tagClose + 1)
            // The inner HTML ends at the first closer of this name, so a nested tag of the same
            // name cuts it short. When there is no closer, the inner HTML is empty.
            val closer = html.indexOf("</$name", tagClose, ignoreCase = true)
            val inner = if (closer < 0) "" else html.substring(tagClose + 1, closer)
            action(tag, inner)
            // Searching resumes just after the opening tag, not after the closer, so same-name
            // tags nested inside are visited too.
            i = indexOfTag(html, name, tagClose)
        }
    }

    /** `indexOf` for a tag that does not also match a longer tag name sharing the prefix. */
    private fun indexOfTag(html: String, name: String, from: Int): Int {
        var i = html.indexOf("<$name", from, ignoreCase = true)
        while (i >= 0) {
            val next = html.getOrNull(i + 1 + name.length)
            // The character after the name must end the tag name; this is what stops "th" from
            // matching <thead.
            if (next == null || next == '>' || next == '/' || next.isWhitespace()) return i
            i = html.indexOf("<$name", i + 1, ignoreCase = true)
        }
        return -1
    }

    /** Value of attribute [name] in an opening tag, quoted or unquoted; null if absent. */
    private fun attribute(tag: String, name: String): String? {
        var i = tag.indexOf(name, ignoreCase = true)
        while (i >= 0) {
            val before = tag.getOrNull(i - 1)
            // The name must follow whitespace or start the string, so "style" inside "data-style"
            // is skipped.
            if (before != null && !before.isWhitespace()) {
                i = tag.indexOf(name, i + 1, ignoreCase = true)
                continue
            }
            var j = i + name.length
            while (j < tag.length && tag[j].isWhitespace()) j++
            if (tag.getOrNull(j) != '=') {
                i = tag.indexOf(name, i + 1, ignoreCase = true)
                continue
            }
            j++
            while (j < tag.length && tag[j].isWhitespace()) j++
            val quote = tag.getOrNull(j) ?: return null
            if (quote == '"' || quote == '\'') {
                val end = tag.indexOf(quote, j + 1)
                // A quote with no closing partner gives null rather than a partial value.
                return if (end < 0) null else tag.substring(j + 1, end)
            }
            var end = j
            while (end < tag.length && !tag[end].isWhitespace() && tag[end] != '>') end++
            return tag.substring(j, end)
        }
        return null
    }

    /** Cell text: svg blocks and tags stripped, entities decoded. */
    private fun textOf(html: String): String {
        // The order matters: svg blocks go first so path markup never becomes text, <br> becomes a
        // newline before all tags are removed, and decoding runs last so a decoded "&lt;" is not
        // stripped as a tag.
        var s = SVG_BLOCK.replace(html, "")
        s = BR_TAG.replace(s, "\n")
        s = ANY_TAG.replace(s, "")
        return decode(s)
    }

    /**
     * &amp; comes last, so "&amp;lt;" decodes to the literal text "&lt;" and not to "<".
     */
    private val ENTITIES = listOf(
        "&nbsp;" to " ", "&quot;" to "\"", "&apos;" to "'",
        "&lt;" to "<", "&gt;" to ">", "&amp;" to "&",
    )

    private fun decode(raw: String): String {
        if (!raw.contains('&')) return raw
        var s = raw
        for ((entity, ch) in ENTITIES) s = s.replace(entity, ch)
        return NUMERIC_ENTITY.replace(s) { m ->
            val body = m.groupValues[1]
            val code = if (body.startsWith("x", ignoreCase = true)) body.drop(1).toIntOrNull(16)
            else body.toIntOrNull()
            // Decimal and x-prefixed hex forms are supported, so &#65; and &#x41; both give "A".
            // Codes outside 1..0x10FFFF, or those that fail to parse, are left as written.
            if (code == null || code <= 0 || code > 0x10FFFF) m.value else String(Character.toChars(code))
        }
    }

    // endregion

    // region wire

    /**
     * Zoom factor from the `zoomfactor` field: booleans pick 1.2 or 1, numbers and
     * numeric text go through [ladder], other text gives 3.
     */
    private fun zoomOf(value: JsonElement?): Float {
        // Missing, null, object or array values give 1.
        if (value == null || value.isJsonNull || !value.isJsonPrimitive) return 1f
        val primitive = value.asJsonPrimitive
        if (primitive.isBoolean) return if (primitive.asBoolean) 1.2f else 1f
        if (primitive.isNumber) {
            val raw = primitive.asDouble
            // A numeric 0 gives 1, while any other number goes through the ladder, so 5 gives 1.5
            // and 12 gives 3.
            return if (raw == 0.0) 1f else ladder(raw)
        }
        val body = primitive.asString
        if (body.isEmpty()) return 1f
        val text = body.trim()
        // Whitespace-only text reaches ladder(0.0) and gives 1.2, unlike a numeric 0, which gives
        // 1. Empty text gives 1.
        if (text.isEmpty()) return ladder(0.0)
        return text.toDoubleOrNull()?.let { ladder(it) } ?: 3f
    }

    /**
     * Steps raw settings into four zoom levels. Any value of 3 or less, including negatives, gives
     * 1.2.
     */
    private fun ladder(value: Double): Float = when {
        value <= 3.0 -> 1.2f
        value <= 8.0 -> 1.5f
        value <= 10.0 -> 2.0f
        else -> 3.0f
    }

    private fun JsonElement?.truthy(): Boolean {
        if (this == null || isJsonNull || !isJsonPrimitive) return false
        val p = asJsonPrimitive
        if (p.isBoolean) return p.asBoolean
        if (p.isNumber) return p.asDouble != 0.0
        val s = p.asString.trim().lowercase(Locale.ENGLISH)
        // Only empty text, "false" and "0" count as false, so text such as "no" or "off" is true.
        return s.isNotEmpty() && s != "false" && s != "0"
    }

    /**
     * Returns the first listed key whose value is non-blank primitive text, trimmed. Numbers come
     * back as their text, and objects or arrays are skipped.
     */
    private fun Map<String, JsonElement>.text(vararg keys: String): String {
        for (k in keys) {
            val e = this[key(k)] ?: continue
            if (!e.isJsonNull && e.isJsonPrimitive) {
                val s = e.asString.trim()
                if (s.isNotEmpty()) return s
            }
        }
        return ""
    }

    /** Field name reduced to its lowercase letters and digits. */
    private fun key(raw: String): String =
        raw.lowercase(Locale.ENGLISH).filter { Character.isLetterOrDigit(it) }

    // endregion

    private val CLASS_RULE = Regex("""\.ritz\s+\.waffle\s+\.([A-Za-z0-9_-]+)\s*\{([^}]*)\}""")
    /**
     * Case-insensitive, and captures the first quoted src value.
     */
    private val SRC_ATTR = Regex("""(?i)src\s*=\s*["']([^"']+)["']""")
    /**
     * Dot-all and lazy, so each svg block is removed separately, even across line breaks.
     */
    private val SVG_BLOCK = Regex("""(?is)<svg\b.*?</svg>""")
    private val BR_TAG = Regex("""(?i)<br\s*/?>""")
    private val ANY_TAG = Regex("""<[^>]*>""")
    private val WHITESPACE = Regex("""\s+""")
    private val RGB_FUNC = Regex("""(?i)rgba?\([^)]*\)""")
    /**
     * Captures a decimal or x-prefixed hex body. Hex letters without the x fail toIntOrNull in
     * decode and stay literal.
     */
    private val NUMERIC_ENTITY = Regex("&#(x?[0-9A-Fa-f]+);")
    /**
     * Packs a grid position into one Long as row × 8192 + col, so row 2, column 5 gives 16389.
     */
    private fun cellKey(row: Int, col: Int): Long = row * 8192L + col

}
