/*
 * Yandex MapKit stand-in (stubs/mapkit), not the vendor's code: MapKit is not served here, so this
 * holds only what the location picker calls, written from those callers.
 */
package com.yandex.mapkit.mapview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.TextureView
import android.widget.FrameLayout
import com.yandex.mapkit.map.MapWindow

/**
 * A plain view standing in for the map: it paints a solid placeholder colour and keeps the camera
 * position it is given through [mapWindow]. Like the real map it renders into an inner
 * [TextureView], whose bitmap (the same placeholder) is what a snapshot of the map reads.
 */
class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /** The window whose map keeps the camera. */
    val mapWindow: MapWindow = MapWindow()

    /** The render surface; its bitmap is the placeholder at the asked size. */
    private val surface = object : TextureView(context) {
        override fun getBitmap(width: Int, height: Int): Bitmap? {
            if (width <= 0 || height <= 0) return null
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { paint(Canvas(it)) }
        }
    }

    init {
        setWillNotDraw(false)
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Called from the screen's onStart. */
    fun onStart() = Unit

    /** Called from the screen's onStop. */
    fun onStop() = Unit

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint(canvas)
    }

    private fun paint(canvas: Canvas) {
        canvas.drawColor(PLACEHOLDER_COLOR)
    }

    private companion object {
        const val PLACEHOLDER_COLOR = 0xFFE8E4D8.toInt()
    }
}
