package ru.selnenor.start

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The host's part that Robolectric leaves out: a device lists its media encoders, Robolectric's
 * MediaCodecList lists none. CameraX's video capture looks the H.264 encoder up as it binds, and its
 * recorder both encoders as it records; this lists an H.264 (up to 1080p, surface input) and an
 * AAC encoder, which Robolectric's MediaCodec runs. Robolectric clears the list after each test.
 */
class DeviceCodecs : TestRule {
    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            encoder("c2.device.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel4) {
                setInteger(MediaFormat.KEY_WIDTH, 1920)
                setInteger(MediaFormat.KEY_HEIGHT, 1080)
            }
            encoder("c2.device.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, CodecProfileLevel.AACObjectLC, 0) {
                setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100)
                setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
            }
            base.evaluate()
        }
    }

    private fun encoder(name: String, mime: String, profile: Int, level: Int, limits: MediaFormat.() -> Unit) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }.apply(limits)
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(true)
            .setColorFormats(if (mime.startsWith("video/")) intArrayOf(CodecCapabilities.COLOR_FormatSurface) else intArrayOf())
            .setProfileLevels(arrayOf(CodecProfileLevel().also { it.profile = profile; it.level = level }))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(capabilities).build())
    }
}
