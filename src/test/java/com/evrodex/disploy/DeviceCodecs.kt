package com.evrodex.disploy

import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.ImageReader
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView

/**
 * The host's part of video playback, for the launcher and the tests (Robolectric has no decoders):
 * an H.264 and an AAC decoder through Robolectric's MediaCodec shadows, and ([SurfaceBackedSurfaceView],
 * given in `@Config(shadows = ...)`) a SurfaceView whose holder has a valid surface, so that ExoPlayer
 * renders frames into a PlayerView. The decoders make no pixels: a screenshot of a video stays dark.
 */
object DeviceCodecs {
    /**
     * Registers the decoders; call in each test (the shadows' lists are reset between tests). The codec list that
     * the app may have read before (DecoderCapability's probe at start) is dropped, and so is ExoPlayer's cache of it.
     */
    fun install() {
        ShadowMediaCodecList.reset()
        MediaCodecUtil.clearDecoderInfoCache()
        val avc = arrayOf(
            CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
            CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh,
        ).map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel51 } }
        add("disploy.h264.decoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), avc,
            intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) { i, o -> o.put(i) }
        val aac = listOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AACObjectLC })
        add("disploy.aac.decoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2), aac, intArrayOf(), SilentAac())
    }

    private fun add(name: String, format: MediaFormat, levels: List<CodecProfileLevel>, colors: IntArray, codec: ShadowMediaCodec.CodecConfig.Codec) {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
            .setProfileLevels(levels.toTypedArray()).setColorFormats(colors).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(caps).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024, codec))
    }

    /** An AAC "decoder" that puts out PCM silence (a pass-through would starve the audio sink). */
    private class SilentAac : ShadowMediaCodec.CodecConfig.Codec {
        private var channels = 2
        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            input.position(input.limit())
            output.put(ByteArray(1024 * 2 * channels))
        }
    }

    /** A SurfaceView whose holder has a valid surface at once, as a device's has once it is on screen. */
    @Implements(SurfaceView::class)
    class SurfaceBackedSurfaceView : ShadowSurfaceView() {
        private val holder = Holder()

        @Implementation
        override fun getHolder(): SurfaceHolder = holder

        class Holder : ShadowSurfaceView.FakeSurfaceHolder() {
            // NATIVE graphics take an ImageReader's surface; LEGACY graphics a SurfaceTexture's.
            private val surface = ImageReader.newInstance(1280, 720, PixelFormat.RGBA_8888, 2).surface.takeIf { it.isValid }
                ?: Surface(SurfaceTexture(false))

            override fun getSurface(): Surface = surface
            override fun getSurfaceFrame() = Rect(0, 0, 1280, 720)
            override fun addCallback(callback: SurfaceHolder.Callback) {
                super.addCallback(callback)
                callback.surfaceCreated(this)
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, 1280, 720)
            }
        }
    }
}
