// Stand-in for the device's cameras (see this module's pom.xml): the streams a camera gives the
// use cases bound together: each gets the first of the sizes it supports, at 30 frames a second.
package ru.selnenor.stub.camera

import android.util.Range
import android.util.Size
import androidx.camera.core.impl.AttachedSurfaceInfo
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.StreamUseCase
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult
import androidx.camera.core.impl.UseCaseConfig

/** Gives every use case a stream; the stand-in's cameras take any combination. */
class StandInSurfaceManager : CameraDeviceSurfaceManager {
    override fun transformSurfaceConfig(
        cameraMode: Int,
        cameraId: String,
        imageFormat: Int,
        size: Size,
        streamUseCase: StreamUseCase,
    ): SurfaceConfig = SurfaceConfig.create(SurfaceConfig.ConfigType.PRIV, SurfaceConfig.ConfigSize.PREVIEW, streamUseCase)

    override fun getSuggestedStreamSpecs(
        cameraMode: Int,
        cameraId: String,
        existingSurfaces: List<AttachedSurfaceInfo>,
        newUseCaseConfigsSupportedSizeMap: Map<UseCaseConfig<*>, List<Size>>,
        isPreviewStabilizationOn: Boolean,
        hasVideoCapture: Boolean,
        isFeatureComboInvocation: Boolean,
        findMaxSupportedFrameRate: Boolean,
    ): SurfaceStreamSpecQueryResult = SurfaceStreamSpecQueryResult(
        newUseCaseConfigsSupportedSizeMap.mapValues { (_, sizes) ->
            StreamSpec.builder(sizes.firstOrNull() ?: Size(640, 480)).setExpectedFrameRateRange(FRAME_RATE).build()
        },
        existingSurfaces.associateWith {
            StreamSpec.builder(it.size).setExpectedFrameRateRange(FRAME_RATE).build()
        },
        FRAME_RATE.upper,
    )

    override fun onCamerasUpdated(cameraIds: List<String>) = Unit

    private companion object {
        val FRAME_RATE = Range(30, 30)
    }
}
