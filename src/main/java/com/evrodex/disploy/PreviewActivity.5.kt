package com.evrodex.disploy

import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.evrodex.disploy.data.model.Composition
import com.evrodex.disploy.data.model.CompositionPosition
import com.evrodex.disploy.data.model.MediaItem
import com.evrodex.disploy.data.network.PreviewHistory
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.utils.AppLogger
import com.evrodex.disploy.utils.CompositionAudio
import com.evrodex.disploy.utils.OrientationFitEngine
import com.evrodex.disploy.utils.SectionController
import com.evrodex.disploy.utils.YouTubeEmbed
import com.evrodex.disploy.utils.YouTubeLayer
import kotlin.math.roundToInt
import kotlinx.coroutines.Job

class PreviewActivity : FragmentActivity() {

    // Set when the next composition render must restart its audio track
    private var audioRestartRequested = false
    internal lateinit var binding: ActivityPreviewBinding
    private var compositionHasWebContent = false
    private var macId = ""
    private var currentUserId: Int = 0

    private var pendingSyncGroupId: Int? = null
    private var pendingSyncItem: MediaItem? = null
    private var syncTimeoutJob: Job? = null
    // Signature of the group item that last drove playback. Signature = groupId|fileType|isMute.
    private var syncedGroupSignature: String? = null
    private var currentGroupId: Int = 0
    private var currentGroupItem: MediaItem? = null
    private var currentGroupPreviewType = "Screen Group"
    // Shared WebView that plays the single-YouTube sections of a composition
    // when there are two or more of them.
    private var youTubeLayer: YouTubeLayer? = null

    private var lastCompositionSignature: String? = null
    internal var lastRenderedSignature: String? = null
    private val sectionControllers = mutableListOf<SectionController>()

    private fun beginSyncedPlayback(groupId: Int, item: MediaItem) {
        // The pending-sync timeout is cancelled so it cannot fire after playback has begun.
        syncTimeoutJob?.cancel()
        syncTimeoutJob = null
        syncedGroupSignature = "$groupId|${item.fileType}|${item.isMute}"
        currentGroupId = groupId
        currentGroupItem = item
        pendingSyncGroupId = null
        pendingSyncItem = null

        // The item is recorded before dispatch; a null sectionId is stored as 0.
        PreviewHistory.recordItem(macId, item, currentGroupPreviewType, sectionId = item.sectionId ?: 0)
        when (SectionController.detectKind(item)) {
            SectionController.MediaKind.VIDEO -> playVideo(item, restart = true)
            SectionController.MediaKind.IMAGE -> showImage(item)
            SectionController.MediaKind.DOCUMENT -> showDocument(item)
            SectionController.MediaKind.YOUTUBE -> showYouTube(item)
            SectionController.MediaKind.EMBED -> showEmbed(item)
            SectionController.MediaKind.TEXT -> showText(item)
        }
    }

    /**
     * This resets to the no-group state, with group id 0 and nothing pending or synced.
     */
    private fun clearSyncState() {
        syncTimeoutJob?.cancel()
        syncTimeoutJob = null
        pendingSyncGroupId = null
        pendingSyncItem = null
        syncedGroupSignature = null
        currentGroupId = 0
        currentGroupItem = null
    }

    // ==================== PER-SCREEN COMPOSITIONS ====================

    /**
     * Renders a multi-section composition. Every section with content gets its own
     * [SectionController] inside an absolutely positioned FrameLayout; when two or
     * more sections hold a single YouTube video, those share one [YouTubeLayer].
     * An unchanged composition keeps its running sections and only resumes them.
     */
    private fun renderComposition(comp: Composition) {
        // Null positions render as an empty composition, and the previous one is still torn down.
        val positions = comp.positions ?: emptyList()

        // Filter to sections that actually have content
        val activePositions = positions.filter { !it.schedules.isNullOrEmpty() }

        AppLogger.i("PreviewScreen", "Rendering COMPOSITION: ${activePositions.size} section(s), " +
                "layout=${comp.layoutId}, type=${comp.screenType}")

        // A composition has web content when any section carries a web app
        val hasWebViewApps = activePositions.any { pos ->
            pos.schedules?.any { item ->
                !item.apps.isNullOrBlank() || item.isEmbedApp() || item.isGoogleTrafficApp() || item.isPageScrollApp() || item.isPosterMyWallApp() || item.isCanvaApp()
            } == true
        }
        compositionHasWebContent = hasWebViewApps

        val compositionAudioUrl = CompositionAudio.urlFor(activePositions)
        // A requested audio restart is consumed by this render
        val restartAudio = audioRestartRequested
        audioRestartRequested = false
        CompositionAudio.apply(this, compositionAudioUrl, restartAudio)

        // Sections play silently when the composition has its own audio track
        // or more than one section.
        val hasMultipleSections = activePositions.size > 1
        // Either condition alone mutes all section media.
        val hasNativeAudioOverlay = compositionAudioUrl != null || hasMultipleSections

        // Same layout, media and audio as last time: keep the running sections.
        val newSignature = "${compositionSignature(comp, activePositions)};audio=$compositionAudioUrl"
        // Reuse needs both a matching signature and live controllers; without controllers a
        // matching signature still falls through to a full rebuild.
        if (newSignature == lastCompositionSignature && sectionControllers.isNotEmpty()) {
            AppLogger.d("PreviewScreen", "Composition unchanged — resuming existing sections")
            // Full-screen players are still released on the reuse path; only the section
            // controllers are kept.
            releaseAllPlayers()
            binding.playerView.visibility = View.GONE
            binding.imageView.visibility = View.GONE
            blankWebView(false)
            binding.compositionRoot.visibility = View.VISIBLE
            sectionControllers.forEach {
                it.resume()
                it.refreshCanva()
            }
            hideOverlays()
            return
        }
        // Both signatures are recorded before the rebuild, so a later call with the same content
        // resumes these sections.
        lastCompositionSignature = newSignature
        lastRenderedSignature = newSignature

        // Audio is left running because CompositionAudio.apply above has already set this render's
        // track; stopping it here would silence the new composition.
        releaseComposition(stopAudio = false)
        releaseAllPlayers()
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility = View.GONE
        blankWebView(false)
        binding.compositionRoot.removeAllViews()
        binding.compositionRoot.visibility = View.VISIBLE

        // Content rotation comes from the first item of the first section
        val degrees = OrientationFitEngine.parseOrientation(
            activePositions.firstOrNull()?.schedules?.firstOrNull()?.orientation
        )
        // A missing or blank screenType counts as landscape.
        val isPortrait = comp.screenType?.trim()?.equals("Portrait", ignoreCase = true) == true
        val (screenW, screenH) = screenBox()

        // Sections holding exactly one YouTube video with a resolvable id
        val layerZones = activePositions.filter { pos ->
            val schedules = pos.schedules
            schedules != null && schedules.size == 1 &&
                SectionController.detectKind(schedules[0]) == SectionController.MediaKind.YOUTUBE &&
                YouTubeEmbed.videoId(schedules[0].fileType) != null
        }
        // A lone YouTube section is not given the layer; it plays inside its own SectionController
        // like any other section.
        val useYouTubeLayer = layerZones.size >= 2
        // When the layer is off, this set is empty, so every active section gets its own
        // controller below.
        val layerSet: Set<CompositionPosition> = if (useYouTubeLayer) layerZones.toHashSet() else emptySet()

        if (useYouTubeLayer) {
            val layerPlayers = layerZones.map { position ->
                val item = position.schedules!![0]
                val rect = OrientationFitEngine.sectionPhysicalRect(
                    screenW, screenH, degrees, isPortrait,
                    position.leftPercent ?: 0.0,
                    position.topPercent ?: 0.0,
                    position.widthPercent ?: 100.0,
                    position.heightPercent ?: 100.0
                )
                PreviewHistory.recordItem(macId, item, position.type ?: "Composition", sectionId = position.sectionId ?: 0)
                YouTubeEmbed.LayerPlayer(
                    YouTubeEmbed.videoId(item.fileType)!!,
                    hasNativeAudioOverlay || item.isMute,
                    rect.left,
                    rect.top,
                    rect.width(),
                    rect.height(),
                    OrientationFitEngine.parseOrientation(item.orientation)
                )
            }
            AppLogger.i("PreviewScreen", "YouTube layer: ${layerPlayers.size} zones share one WebView (audio-focus + sync)")
            youTubeLayer = YouTubeLayer(this, binding.compositionRoot, screenW, screenH)
            youTubeLayer?.start(layerPlayers)
        }

        // Sections outside the shared layer that will play YouTube themselves
        SectionController.expectWebYouTubeSections(activePositions.count { pos ->
            !layerSet.contains(pos) && (pos.schedules ?: emptyList()).any { item ->
                SectionController.detectKind(item) == SectionController.MediaKind.YOUTUBE || item.isDirectYouTubeApp()
            }
        })

        // Start a controller per section that is not part of the shared YouTube layer.
        activePositions.forEachIndexed { index, position ->
            if (!layerSet.contains(position)) {
                val rect = OrientationFitEngine.sectionPhysicalRect(
                    screenW, screenH, degrees, isPortrait,
                    position.leftPercent ?: 0.0,
                    position.topPercent ?: 0.0,
                    position.widthPercent ?: 100.0,
                    position.heightPercent ?: 100.0
                )

                // Rounding can give zero for a very thin section, for example 0.4 px becomes 0, so
                // the size is held at 1 px or more.
                val sectionWidth = rect.width().roundToInt().coerceAtLeast(1)
                val sectionHeight = rect.height().roundToInt().coerceAtLeast(1)

                val container = FrameLayout(this)
                val params = FrameLayout.LayoutParams(sectionWidth, sectionHeight)
                params.leftMargin = rect.left.roundToInt()
                params.topMargin = rect.top.roundToInt()
                binding.compositionRoot.addView(container, params)

                AppLogger.d("PreviewScreen", "  section ${index + 1}: " +
                    "pos=(${position.leftPercent},${position.topPercent},${position.widthPercent},${position.heightPercent})% " +
                    "→ rect=[${params.leftMargin},${params.topMargin} ${sectionWidth}x${sectionHeight}], " +
                    "${position.schedules?.size} item(s)")

                val sectionController = SectionController(
                    context = this,
                    container = container,
                    sectionWidthPx = sectionWidth.toFloat(),
                    sectionHeightPx = sectionHeight.toFloat(),
                    sectionTag = "sec${index + 1}",
                    currentUserId = currentUserId,
                    macId = macId,
                    screenType = position.type ?: "Composition",
                    positionId = position.sectionId ?: 0,
                    silentMedia = hasNativeAudioOverlay
                )
                // A loader change in any section re-checks whether composition audio may play.
                sectionController.setOnLoaderChanged {
                    updateCompositionAudioGate()
                }
                // Active sections always have non-empty schedules, per the filter above.
                sectionController.setPlaylist(position.schedules!!)
                sectionControllers.add(sectionController)
                sectionController.start()
            }
        }

        hideOverlays()
    }
}
