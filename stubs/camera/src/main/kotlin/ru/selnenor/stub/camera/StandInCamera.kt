// Stand-in for the device's cameras (see this module's pom.xml): one camera. It opens when use
// cases are attached, starts their sessions (so each use case builds its pipeline and asks for
// its surfaces) and closes when the last one is detached. It captures no image.
package ru.selnenor.stub.camera

import android.util.Log
import androidx.camera.core.CameraState
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.Observable
import androidx.camera.core.impl.utils.futures.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

/** The camera [id] facing [lensFacing]; its state changes are reported from CameraX's camera thread [executor]. */
class StandInCamera(
    private val id: String,
    lensFacing: Int,
    private val executor: Executor,
) : CameraInternal {
    private val info = StandInCameraInfo(id, lensFacing)
    private val state = LiveDataObservable<CameraInternal.State>().apply { postValue(CameraInternal.State.CLOSED) }
    private val attached = LinkedHashSet<UseCase>()

    override fun open() = moveTo(CameraInternal.State.OPEN, CameraState.Type.OPEN)

    override fun close() = moveTo(CameraInternal.State.CLOSED, CameraState.Type.CLOSED)

    override fun release(): ListenableFuture<Void> {
        close()
        return Futures.immediateFuture(null)
    }

    override fun getCameraState(): Observable<CameraInternal.State> = state

    /** Called on the main thread by CameraX's use-case adapter: opens the camera and starts the new use cases' sessions. */
    override fun attachUseCases(useCases: Collection<UseCase>) {
        val added = useCases.filter { attached.add(it) }
        if (added.isEmpty()) return
        open()
        added.forEach {
            it.onSessionStart()
            it.onCameraControlReady()
        }
        Log.i(TAG, "event=camera_stand_in_attached camera=$id use_cases=${added.joinToString(",") { it.name }}")
    }

    override fun detachUseCases(useCases: Collection<UseCase>) {
        val removed = useCases.filter { attached.remove(it) }
        removed.forEach { it.onSessionStop() }
        if (removed.isNotEmpty() && attached.isEmpty()) close()
    }

    override fun getCameraControlInternal(): CameraControlInternal = CameraControlInternal.DEFAULT_EMPTY_INSTANCE

    override fun getCameraInfoInternal(): CameraInfoInternal = info

    override fun onUseCaseActive(useCase: UseCase) = Unit

    override fun onUseCaseInactive(useCase: UseCase) = Unit

    override fun onUseCaseUpdated(useCase: UseCase) = Unit

    override fun onUseCaseReset(useCase: UseCase) = Unit

    private fun moveTo(internal: CameraInternal.State, public: CameraState.Type) {
        executor.execute {
            state.postValue(internal)
            info.cameraState.postValue(CameraState.create(public))
        }
    }

    private companion object {
        const val TAG = "CameraStandIn"
    }
}
