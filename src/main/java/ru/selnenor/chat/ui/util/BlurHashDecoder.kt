/*
 * Converts a BlurHash string into a Bitmap of the requested size. First it reads the header: a
 * size flag that gives the grid of cosine components, then a quantized maximum for the AC
 * components. Next it decodes one 4-character DC colour and one 2-character AC triple per
 * remaining component into linear RGB. Each pixel is the sum of all components weighted by cosine
 * bases, converted back to sRGB through BlurHashMath.
 */
package ru.selnenor.chat.ui.util

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.createBitmap
import kotlin.math.cos
import ru.selnenor.chat.core.media.BlurHashMath

/**
 * Минимальный декодер BlurHash (https://blurha.sh) на Android. Конвертирует строку BlurHash в Bitmap нужного размера.
 */
public object BlurHashDecoder {
    private const val BASE83 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#\$%*+,-.:;=?@[]^_{|}~"

    /**
     * Maps each alphabet character to its base-83 digit value, so a failed lookup marks a
     * character outside the alphabet.
     */
    private val charToInt = HashMap<Char, Int>(83).apply {
        BASE83.forEachIndexed { i, c -> put(c, i) }
    }

    /**
     * Декодировать [blurHash] в Bitmap [width]×[height] пикселей.
     * [punch] — коэффициент контрастности (по умолчанию 1.0).
     *
     * Возвращает null если строка некорректна.
     */
    public fun decode(
        blurHash: String?,
        width: Int,
        height: Int,
        punch: Float = 1.0f,
    ): Bitmap? {
        // Six characters is the shortest valid hash: one size flag, one maximum and four DC
        // characters.
        if (blurHash == null || blurHash.length < 6 || width <= 0 || height <= 0) return null

        var sf = 0
        val sizeFlag = decode83(blurHash, sf, sf + 1)
        if (sizeFlag < 0) return null
        sf += 1
        // The flag packs both counts in base 9, so a flag of 22 gives numY = 3 and numX = 5.
        val numY = sizeFlag / 9 + 1
        val numX = sizeFlag % 9 + 1

        // Two header characters, four for DC and two for each of the numX*numY-1 AC components sum
        // to 4+2n, so a 4×3 grid needs 28 characters.
        val expectedLength = 4 + 2 * numX * numY
        if (blurHash.length != expectedLength) return null

        var maxValue: Float

        val quantMax = decode83(blurHash, sf, sf + 1)
        sf += 1
        if (quantMax < 0) return null
        // A quantized value q in 0..82 becomes (q+1)/166, so 82 gives 0.5.
        maxValue = (quantMax + 1) / 166f

        val colors = arrayOfNulls<FloatArray>(numX * numY)
        for (i in 0 until numX * numY) {
            val color: FloatArray
            if (i == 0) {
                val dcValue = decode83(blurHash, sf, sf + 4)
                sf += 4
                if (dcValue < 0) return null
                color = decodeDC(dcValue)
            } else {
                val acValue = decode83(blurHash, sf, sf + 2)
                sf += 2
                if (acValue < 0) return null
                // Punch scales only AC amplitudes, so the average colour in DC stays unchanged.
                color = decodeAC(acValue, maxValue * punch)
            }
            colors[i] = color
        }

        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                var r = 0f
                var g = 0f
                var b = 0f
                for (j in 0 until numY) {
                    for (i in 0 until numX) {
                        // For i = j = 0 the basis is 1 everywhere, so the DC term adds a flat
                        // average colour.
                        val basis = (
                            cos(x * Math.PI * i / width) *
                                cos(y * Math.PI * j / height)
                            ).toFloat()
                        // Every slot was filled by the loop above, because any decode failure
                        // returns before pixels are computed.
                        val color = colors[i + j * numX]!!
                        r += color[0] * basis
                        g += color[1] * basis
                        b += color[2] * basis
                    }
                }
                pixels[x + y * width] = BlurHashMath.linearToSrgb(r)
                    .let { rv ->
                        BlurHashMath.linearToSrgb(g)
                            .let { gv ->
                                BlurHashMath.linearToSrgb(b)
                                    .let { bv ->
                                        Color.rgb(rv, gv, bv)
                                    }
                            }
                    }
            }
        }

        // Color.rgb yields opaque pixels, so the ARGB_8888 bitmap has no transparency.
        val bitmap = createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * Accumulates digits most-significant first, so two digits d1 d2 give d1*83+d2; returns -1 on
     * an unknown character.
     */
    private fun decode83(s: String, from: Int, until: Int): Int {
        var value = 0
        for (i in from until until) {
            value = value * 83 + (charToInt[s[i]] ?: return -1)
        }
        return value
    }

    /**
     * The value packs 24-bit sRGB with red in the top byte.
     */
    private fun decodeDC(colorEnc: Int): FloatArray {
        val r = BlurHashMath.srgbToLinear(colorEnc shr 16)
        val g = BlurHashMath.srgbToLinear((colorEnc shr 8) and 255)
        val b = BlurHashMath.srgbToLinear(colorEnc and 255)
        return floatArrayOf(r, g, b)
    }

    /**
     * The value holds three base-19 digits (r*361 + g*19 + b), each centred at 9 and scaled to
     * -1..1, so digit 9 maps to 0 before signPow.
     */
    private fun decodeAC(value: Int, maxValue: Float): FloatArray {
        val r = value / (19 * 19)
        val g = (value / 19) % 19
        val b = value % 19
        val rv = BlurHashMath.signPow((r - 9) / 9f, 2f) * maxValue
        val gv = BlurHashMath.signPow((g - 9) / 9f, 2f) * maxValue
        val bv = BlurHashMath.signPow((b - 9) / 9f, 2f) * maxValue
        return floatArrayOf(rv, gv, bv)
    }
}
