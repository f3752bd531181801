/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.appupdate.manager

import android.content.Context
import android.os.Build
import java.util.concurrent.CopyOnWriteArraySet
import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.core.exception.RuStoreException
import ru.rustore.sdk.core.tasks.Task

/**
 * Update manager stand-in: it always reports that no update is available, so a flow or an
 * install fails and listeners never hear of a download.
 */
class RuStoreAppUpdateManager internal constructor(private val context: Context) {
    private val listeners = CopyOnWriteArraySet<InstallStateUpdateListener>()

    /** "No update", with the installed version as the available one. */
    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Task.succeeded(
            AppUpdateInfo(
                updateAvailability = UPDATE_NOT_AVAILABLE,
                availableVersionCode = installedVersionCode(),
                updatePriority = 0,
            ),
        )

    fun registerListener(listener: InstallStateUpdateListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: InstallStateUpdateListener) {
        listeners.remove(listener)
    }

    /** Fails: there is no update to download. */
    @Suppress("UNUSED_PARAMETER")
    fun startUpdateFlow(info: AppUpdateInfo, options: AppUpdateOptions): Task<Int> =
        Task.failed(RuStoreException(NO_UPDATE))

    /** Fails: there is nothing downloaded to install. */
    @Suppress("UNUSED_PARAMETER")
    fun completeUpdate(options: AppUpdateOptions): Task<Unit> = Task.failed(RuStoreException(NO_UPDATE))

    private fun installedVersionCode(): Long = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }.getOrDefault(0L)

    private companion object {
        const val UPDATE_NOT_AVAILABLE = 1
        const val NO_UPDATE = "stand-in store: no update available"
    }
}
