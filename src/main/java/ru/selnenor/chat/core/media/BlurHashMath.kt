package ru.selnenor.chat.core.media

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign

/**
 * The colour math shared by the BlurHash encoder and decoder (https://blurha.sh): sRGB and linear
 * light conversion and the signed power used to quantise AC components.
 */
object BlurHashMath {

    /** An sRGB channel 0..255 as linear light 0..1. */
    fun srgbToLinear(value: Int): Float {
        val v = value.coerceIn(0, 255) / 255f
        return if (v <= 0.04045f) v / 12.92f else ((v + 0.055f) / 1.055f).pow(2.4f)
    }

    /** Linear light 0..1 as an sRGB channel 0..255; values outside 0..1 are clamped. */
    fun linearToSrgb(value: Float): Int {
        val v = value.coerceIn(0f, 1f)
        val srgb = if (v <= 0.0031308f) v * 12.92f else 1.055f * v.pow(1f / 2.4f) - 0.055f
        return (srgb * 255f + 0.5f).toInt().coerceIn(0, 255)
    }

    /** |[value]| raised to [exp], keeping the sign of [value]. */
    fun signPow(value: Float, exp: Float): Float = abs(value).pow(exp) * value.sign
}
