/*
 * Collects clamped amplitude samples and turns them into 64 bars in the range 0..31. With 64
 * samples or fewer, build() copies them in order and pads with the last one. With more, each bar
 * averages a contiguous run of samples. squash maps each value onto a log scale.
 * normalizeToBuckets resamples an existing byte waveform to 64 entries by picking the nearest
 * index.
 */
package ru.selnenor.chat.core.media

import kotlin.math.ln

/**
 * Accumulates raw recorder amplitudes (`MediaRecorder.maxAmplitude`, 0..[MAX_RAW])
 * into a fixed 64-byte waveform in `0..31`.
 */
class VoiceWaveformGenerator {
    /**
     * BUCKET_CAP is only the initial capacity; the list grows past it.
     */
    private val samples = ArrayList<Int>(BUCKET_CAP)

    /** Appends one polled amplitude sample. */
    fun appendAmplitude(rawAmplitude: Int) {
        val clamped = rawAmplitude.coerceIn(0, MAX_RAW)
        samples += clamped
    }

    fun isEmpty(): Boolean = samples.isEmpty()

    fun build(): ByteArray {
        // With no samples the result is 64 zero bars.
        if (samples.isEmpty()) return ByteArray(BUCKETS)
        val out = ByteArray(BUCKETS)
        val n = samples.size
        if (n <= BUCKETS) {
            for (i in 0 until BUCKETS) {
                // For example, with n = 10, bars 10..63 all repeat samples[9].
                val src = if (i < n) samples[i] else samples[n - 1]
                out[i] = squash(src)
            }
        } else {
            for (i in 0 until BUCKETS) {
                // For example, with n = 100, bar 0 covers sample 0 and bar 1 covers samples 1..2
                // (start 1, end 3). Long arithmetic keeps i * n from overflowing.
                val start = (i.toLong() * n / BUCKETS).toInt()
                val end = (((i + 1).toLong() * n / BUCKETS).toInt())
                    .coerceAtLeast(start + 1)
                var sum = 0L
                for (j in start until end) sum += samples[j]
                out[i] = squash((sum / (end - start)).toInt())
            }
        }
        return out
    }

    private fun squash(raw: Int): Byte {
        if (raw <= 0) return 0
        // Log-scale mapping of 0..MAX_RAW onto 0..BAR_MAX.
        val norm = (ln((raw + 1).toDouble()) / ln((MAX_RAW + 1).toDouble())).coerceIn(0.0, 1.0)
        val bar = (norm * BAR_MAX).toInt().coerceIn(0, BAR_MAX)
        return bar.toByte()
    }

    companion object {
        const val BUCKETS = 64
        const val BAR_MAX = 31
        /** Upper bound for [android.media.MediaRecorder.getMaxAmplitude]. */
        const val MAX_RAW = 32_767
        private const val BUCKET_CAP = 6_000

        /** Resamples a waveform to [BUCKETS] buckets. */
        fun normalizeToBuckets(raw: ByteArray): ByteArray {
            // Returns the same array instance, not a copy.
            if (raw.size == BUCKETS) return raw
            if (raw.isEmpty()) return ByteArray(BUCKETS)
            val out = ByteArray(BUCKETS)
            val n = raw.size
            for (i in 0 until BUCKETS) {
                // For example, with 32 bytes each byte is repeated twice; with 128 bytes every
                // second byte is taken.
                val idx = ((i.toLong() * n) / BUCKETS).toInt().coerceIn(0, n - 1)
                out[i] = raw[idx]
            }
            return out
        }
    }
}
