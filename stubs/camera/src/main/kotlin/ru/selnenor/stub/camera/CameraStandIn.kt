// Stand-in for the device's cameras (see this module's pom.xml): CameraX is configured, before the
// app first asks for ProcessCameraProvider, with a factory of two cameras (back "0", front "1"),
// a surface manager that gives each use case a stream, and the use cases' default configs.
package ru.selnenor.stub.camera

import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraXConfig
import androidx.camera.lifecycle.ProcessCameraProvider

/** Installs the cameras: the start and the tests call [install] once per process, as a device has its cameras. */
object CameraStandIn {
    @Volatile private var installed = false

    /** The configuration CameraX starts with: the stand-in's cameras, streams and use-case defaults. */
    fun config(): CameraXConfig = CameraXConfig.Builder()
        .setCameraFactoryProvider { _, threadConfig, _, _, _, _ ->
            StandInCameraFactory(
                threadConfig.cameraExecutor,
                mapOf("0" to CameraSelector.LENS_FACING_BACK, "1" to CameraSelector.LENS_FACING_FRONT),
            )
        }
        .setDeviceSurfaceManagerProvider { _, _, _ -> StandInSurfaceManager() }
        .setUseCaseConfigFactoryProvider { StandInUseCaseConfigFactory() }
        .build()

    /** Hands [config] to ProcessCameraProvider; CameraX takes one configuration per process. */
    @Synchronized
    fun install() {
        if (installed) return
        ProcessCameraProvider.configureInstance(config())
        installed = true
    }
}
