/*
 * Yandex MapKit stand-in (stubs/mapkit), not the vendor's code: MapKit is not served here, so this
 * holds only what the location picker calls, written from those callers.
 */
package com.yandex.mapkit.mapview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.yandex.mapkit.map.MapWindow

/**
 * A plain [View] standing in for the map: it paints a solid placeholder with the camera's
 * coordinates and keeps the camera position it is given through [mapWindow].
 */
class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        textSize = 14f * resources.displayMetrics.scaledDensity
    }

    /** The window whose map keeps the camera; moving it invalidates this view. */
    val mapWindow: MapWindow = MapWindow { postInvalidate() }

    /** Called from the screen's onStart. */
    fun onStart() = Unit

    /** Called from the screen's onStop. */
    fun onStop() = Unit

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(PLACEHOLDER_COLOR)
        val target = mapWindow.map.cameraPosition.target
        val label = String.format(java.util.Locale.US, "%.5f, %.5f", target.latitude, target.longitude)
        canvas.drawText(label, width / 2f, height / 2f, textPaint)
    }

    private companion object {
        const val PLACEHOLDER_COLOR = 0xFFE8E4D8.toInt()
    }
}
