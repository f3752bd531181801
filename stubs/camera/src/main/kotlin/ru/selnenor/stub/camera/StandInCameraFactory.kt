// Stand-in for the device's cameras (see this module's pom.xml): the camera factory CameraX asks
// for its cameras, which also coordinates them (one camera at a time, no concurrent pairs).
package ru.selnenor.stub.camera

import androidx.camera.core.CameraIdentifier
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.concurrent.CameraCoordinator
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.ConstantObservable
import androidx.camera.core.impl.Observable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/** The cameras by id, each with its lens facing; CameraX's camera thread is [executor]. */
class StandInCameraFactory(
    executor: Executor,
    lensFacings: Map<String, Int>,
) : CameraFactory, CameraCoordinator {
    private val cameras = lensFacings.mapValues { (id, facing) -> StandInCamera(id, facing, executor) }
    private val listeners = CopyOnWriteArrayList<CameraCoordinator.ConcurrentCameraModeListener>()
    private var activeConcurrentInfos: List<CameraInfo> = emptyList()
    private var operatingMode = CameraCoordinator.CAMERA_OPERATING_MODE_UNSPECIFIED

    override fun getCamera(cameraId: String): CameraInternal =
        requireNotNull(cameras[cameraId]) { "No camera with id $cameraId" }

    override fun getAvailableCameraIds(): Set<String> = cameras.keys

    override fun getCameraCoordinator(): CameraCoordinator = this

    /**
     * Null here, where CameraX's camera2 factory returns its camera manager.
     */
    override fun getCameraManager(): Any? = null

    override fun getCameraPresenceSource(): Observable<List<CameraIdentifier>> =
        ConstantObservable.withValue(cameras.keys.map { CameraIdentifier.create(listOf(it)) })

    override fun onCameraIdsUpdated(cameraIds: List<String>) = Unit

    override fun onCamerasUpdated(cameraIds: List<String>) = Unit

    /**
     * Always empty, while the camera2 coordinator lists the camera pairs the device reports as
     * usable together.
     */
    override fun getConcurrentCameraSelectors(): List<List<CameraSelector>> = emptyList()

    override fun getActiveConcurrentCameraInfos(): List<CameraInfo> = activeConcurrentInfos

    override fun setActiveConcurrentCameraInfos(cameraInfos: List<CameraInfo>) {
        activeConcurrentInfos = cameraInfos
    }

    override fun getPairedConcurrentCameraId(cameraId: String): String? = null

    override fun getCameraOperatingMode(): Int = operatingMode

    override fun setCameraOperatingMode(cameraOperatingMode: Int) {
        val previous = operatingMode
        operatingMode = cameraOperatingMode
        listeners.forEach { it.onCameraOperatingModeUpdated(previous, cameraOperatingMode) }
    }

    override fun addListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {
        listeners += listener
    }

    override fun removeListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {
        listeners -= listener
    }

    override fun shutdown() {
        listeners.clear()
    }
}
