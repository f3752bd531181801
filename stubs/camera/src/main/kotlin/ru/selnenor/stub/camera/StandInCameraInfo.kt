// Stand-in for the device's cameras (see this module's pom.xml): what one camera reports about
// itself: its id and lens facing, a 4:3 sensor of 1280x960 with three output sizes, no flash,
// no zoom, no exposure compensation, no stabilisation and no high-speed modes.
package ru.selnenor.stub.camera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.util.Range
import android.util.Rational
import android.util.Size
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.DynamicRange
import androidx.camera.core.ExposureState
import androidx.camera.core.TorchState
import androidx.camera.core.ZoomState
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.Timebase
import androidx.camera.core.impl.utils.CameraOrientationUtil
import androidx.camera.core.internal.ImmutableZoomState
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.Executor

/** Camera [id] facing [lensFacing] (a [CameraSelector] lens facing). */
class StandInCameraInfo(
    private val id: String,
    private val lensFacing: Int,
) : CameraInfoInternal {
    /** Set by [StandInCamera] as it opens and closes. */
    val cameraState = MutableLiveData(CameraState.create(CameraState.Type.CLOSED))

    private val torchState = MutableLiveData(TorchState.OFF)
    private val zoomState = MutableLiveData(ImmutableZoomState.create(1f, 1f, 1f, 0f))
    private val characteristics = Any()

    override fun getCameraId(): String = id

    override fun getLensFacing(): Int = lensFacing

    /**
     * A plain object, not the CameraCharacteristics that the camera2 implementation returns, so
     * casting it fails.
     */
    override fun getCameraCharacteristics(): Any = characteristics

    override fun getPhysicalCameraCharacteristics(physicalCameraId: String): Any? = null

    /**
     * Fixed at 0 for both lenses, while a camera2 camera reports its sensor's own orientation.
     */
    override fun getSensorRotationDegrees(): Int = SENSOR_ORIENTATION

    override fun getSensorRotationDegrees(relativeRotation: Int): Int = CameraOrientationUtil.getRelativeImageRotation(
        CameraOrientationUtil.surfaceRotationToDegrees(relativeRotation),
        SENSOR_ORIENTATION,
        lensFacing == CameraSelector.LENS_FACING_BACK,
    )

    override fun hasFlashUnit(): Boolean = false

    override fun getTorchState(): LiveData<Int> = torchState

    override fun getZoomState(): LiveData<ZoomState> = zoomState

    override fun getExposureState(): ExposureState = NoExposureCompensation

    override fun getCameraState(): LiveData<CameraState> = cameraState

    override fun getImplementationType(): String = CameraInfo.IMPLEMENTATION_TYPE_FAKE

    /**
     * The callback is dropped, so it never receives the capture results a camera2 session would
     * deliver.
     */
    override fun addSessionCaptureCallback(executor: Executor, callback: CameraCaptureCallback) = Unit

    override fun removeSessionCaptureCallback(callback: CameraCaptureCallback) = Unit

    override fun getCameraQuirks(): Quirks = Quirks(emptyList())

    override fun getEncoderProfilesProvider(): EncoderProfilesProvider = EncoderProfilesProvider.EMPTY

    override fun getTimebase(): Timebase = Timebase.UPTIME

    override fun getSupportedOutputFormats(): Set<Int> = setOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888, ImageFormat.JPEG)

    /**
     * The format is ignored and every format gets the same three sizes, unlike camera2, which
     * lists sizes per format.
     */
    override fun getSupportedResolutions(format: Int): List<Size> = OUTPUT_SIZES

    override fun getSupportedHighResolutions(format: Int): List<Size> = emptyList()

    override fun getSupportedDynamicRanges(): Set<DynamicRange> = setOf(DynamicRange.SDR)

    override fun isHighSpeedSupported(): Boolean = false

    override fun getSupportedHighSpeedFrameRateRanges(): Set<Range<Int>> = emptySet()

    override fun getSupportedHighSpeedFrameRateRangesFor(size: Size): Set<Range<Int>> = emptySet()

    override fun getSupportedHighSpeedResolutions(): List<Size> = emptyList()

    override fun getSupportedHighSpeedResolutionsFor(fpsRange: Range<Int>): List<Size> = emptyList()

    override fun getSensorRect(): Rect = Rect(0, 0, 1280, 960)

    override fun isPreviewStabilizationSupported(): Boolean = false

    override fun isVideoStabilizationSupported(): Boolean = false

    private object NoExposureCompensation : ExposureState {
        override fun getExposureCompensationIndex(): Int = 0
        override fun getExposureCompensationRange(): Range<Int> = Range(0, 0)
        override fun getExposureCompensationStep(): Rational = Rational.ZERO
        override fun isExposureCompensationSupported(): Boolean = false
    }

    private companion object {
        const val SENSOR_ORIENTATION = 0
        val OUTPUT_SIZES = listOf(Size(1280, 960), Size(1280, 720), Size(640, 480))
    }
}
