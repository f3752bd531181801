/*
 * Holds, for the whole process, the installed CallUiHost and one shared CallSessionController that
 * is created lazily. install must run before requireHost or sessionController, which throw
 * otherwise. The controller is exposed as a StateFlow, so observers see when it first appears.
 */
package ru.selnenor.call.ui

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object CallUiRuntime {

    @Volatile
    private var host: CallUiHost? = null

    private val sessionControllerFlow = MutableStateFlow<CallSessionController?>(null)

    fun install(host: CallUiHost) {
        this.host = host
    }

    fun requireHost(): CallUiHost = host
        ?: error("CallUiRuntime.install(host) must be called in Application.onCreate before any call UI is shown")

    fun hostOrNull(): CallUiHost? = host

    fun sessionController(appContext: Context): CallSessionController {
        // Double-checked creation: the unsynchronized read serves the common case, and the second
        // check under the lock keeps two threads from building separate controllers.
        sessionControllerFlow.value?.let { return it }
        synchronized(this) {
            sessionControllerFlow.value?.let { return it }
            val currentHost = requireHost()
            val controller = CallSessionController(
                appContext.applicationContext,
                currentHost.webRtcManager(),
                currentHost.signalHandler(),
                currentHost,
            )
            sessionControllerFlow.value = controller
            return controller
        }
    }

    fun sessionControllerOrNull(): CallSessionController? = sessionControllerFlow.value

    fun sessionControllerState(): StateFlow<CallSessionController?> = sessionControllerFlow
}
