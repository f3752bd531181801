package ru.selnenor.chat.core.media

import android.graphics.Bitmap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max

/**
 * BlurHash encoder (https://blurha.sh): turns a bitmap into the short string the chat sends as
 * the placeholder of an image or video, decoded back by chat.ui.util.BlurHashDecoder.
 */
object BlurHashEncoder {
    private const val BASE83 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#\$%*+,-.:;=?@[]^_{|}~"

    /**
     * Encodes [bitmap] with [componentsX] × [componentsY] components (1..9 each). The bitmap is
     * read as it is; callers pass a small sample, since the cost grows with its pixel count.
     */
    fun encode(bitmap: Bitmap, componentsX: Int = 4, componentsY: Int = 3): String {
        require(componentsX in 1..9 && componentsY in 1..9) { "components must be 1..9" }
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        return encode(pixels, width, height, componentsX, componentsY)
    }

    /** Encodes ARGB [pixels] of a [width] × [height] image. */
    fun encode(pixels: IntArray, width: Int, height: Int, componentsX: Int = 4, componentsY: Int = 3): String {
        require(width > 0 && height > 0 && pixels.size >= width * height) { "bad image size" }
        val factors = Array(componentsX * componentsY) { FloatArray(3) }
        for (j in 0 until componentsY) {
            for (i in 0 until componentsX) {
                // The DC component is averaged with weight 1, AC components with weight 2.
                val normalisation = if (i == 0 && j == 0) 1f else 2f
                val factor = factors[j * componentsX + i]
                for (y in 0 until height) {
                    val basisY = cos(PI * j * y / height)
                    for (x in 0 until width) {
                        val basis = (normalisation * cos(PI * i * x / width) * basisY).toFloat()
                        val p = pixels[y * width + x]
                        factor[0] += basis * BlurHashMath.srgbToLinear((p shr 16) and 255)
                        factor[1] += basis * BlurHashMath.srgbToLinear((p shr 8) and 255)
                        factor[2] += basis * BlurHashMath.srgbToLinear(p and 255)
                    }
                }
                val scale = 1f / (width * height)
                for (c in 0..2) factor[c] *= scale
            }
        }

        val out = StringBuilder()
        out.append83((componentsX - 1) + (componentsY - 1) * 9, 1)
        val ac = factors.drop(1)
        val maxValue: Float
        if (ac.isNotEmpty()) {
            val actualMax = ac.maxOf { f -> max(abs(f[0]), max(abs(f[1]), abs(f[2]))) }
            val quantisedMax = floor(actualMax * 166f - 0.5f).toInt().coerceIn(0, 82)
            maxValue = (quantisedMax + 1) / 166f
            out.append83(quantisedMax, 1)
        } else {
            maxValue = 1f
            out.append83(0, 1)
        }
        val dc = factors[0]
        val dcValue = (BlurHashMath.linearToSrgb(dc[0]) shl 16) +
            (BlurHashMath.linearToSrgb(dc[1]) shl 8) +
            BlurHashMath.linearToSrgb(dc[2])
        out.append83(dcValue, 4)
        for (f in ac) {
            val r = encodeAcChannel(f[0], maxValue)
            val g = encodeAcChannel(f[1], maxValue)
            val b = encodeAcChannel(f[2], maxValue)
            out.append83(r * 19 * 19 + g * 19 + b, 2)
        }
        return out.toString()
    }

    /** One AC channel in −maxValue..maxValue as a base-19 digit, the inverse of the decoder's signPow(…, 2). */
    private fun encodeAcChannel(value: Float, maxValue: Float): Int =
        floor(BlurHashMath.signPow(value / maxValue, 0.5f) * 9f + 9.5f).toInt().coerceIn(0, 18)

    private fun StringBuilder.append83(value: Int, length: Int) {
        var divisor = 1
        repeat(length - 1) { divisor *= 83 }
        for (i in 0 until length) {
            append(BASE83[(value / divisor) % 83])
            divisor /= 83
        }
    }
}
