/*
 * Backend stand-in (stubs/backend), not the product's server: image work on uploads.
 */
package ru.selnenor.stub.backend

import java.awt.Color
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Reads image sizes, makes JPEG thumbnails of uploaded images and draws the generated GIFs.
 * Uses only the JDK's ImageIO (headless, no fonts).
 */
object MediaImages {
    init {
        System.setProperty("java.awt.headless", "true")
    }

    fun size(bytes: ByteArray): Pair<Int, Int>? = read(bytes)?.let { it.width to it.height }

    /** A JPEG at most [max] pixels on its longer side, or null when [bytes] is no readable image. */
    fun thumbnail(bytes: ByteArray, max: Int = 320): ByteArray? {
        val src = read(bytes) ?: return null
        val scale = minOf(1.0, max.toDouble() / maxOf(src.width, src.height))
        val w = maxOf(1, (src.width * scale).toInt())
        val h = maxOf(1, (src.height * scale).toInt())
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)
        g.drawImage(src, 0, 0, w, h, null)
        g.dispose()
        return encode(out, "jpg")
    }

    /** A GIF of [w]x[h] with a gradient between two colours and a circle, seeded by [seed]. */
    fun gif(seed: Int, w: Int, h: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val a = Color.getHSBColor((seed % 360) / 360f, 0.65f, 0.95f)
        val b = Color.getHSBColor(((seed * 7 + 120) % 360) / 360f, 0.75f, 0.6f)
        g.paint = GradientPaint(0f, 0f, a, w.toFloat(), h.toFloat(), b)
        g.fillRect(0, 0, w, h)
        g.color = Color.WHITE
        val d = minOf(w, h) / 2
        g.fillOval((w - d) / 2 + (seed % 7) * 3, (h - d) / 2, d, d)
        g.dispose()
        return encode(img, "gif") ?: ByteArray(0)
    }

    private fun read(bytes: ByteArray): BufferedImage? = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()

    private fun encode(img: BufferedImage, format: String): ByteArray? {
        val out = ByteArrayOutputStream()
        return if (ImageIO.write(img, format, out)) out.toByteArray() else null
    }
}
