/*
 * Runs a flexible RuStore app update and installs the downloaded update quietly when the app goes
 * to the background. attach creates the update manager once and registers the install-state
 * listener. It then checks availability and, when an update is available and the flexible type is
 * allowed, starts the update flow. The listener sets readyToInstall when the download finishes,
 * and onBackgrounded acts only on that flag. detach unregisters the listener and clears manager
 * and log, so attach must come before the other calls and can run again after detach.
 */
package ru.selnenor.data.update

import android.app.Activity

import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager
import ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.selnenor.platform.core.logging.LogCollector

/** Гибкое обновление из RuStore. Тихая установка при сворачивании. */
class StoreUpdateGateway {
    /**
     * Non-null only after a successful attach. It also acts as the guard that turns repeated
     * attach calls into no-ops until detach clears it.
     */
    private var manager: RuStoreAppUpdateManager? = null
    /**
     * Set only by the listener on the downloaded status. It is cleared on failure, on
     * interruption, or when an install starts, so onBackgrounded installs only after a finished
     * download.
     */
    private var readyToInstall = false
    private var log: LogCollector? = null

    fun attach(activity: Activity, collector: LogCollector) {
        if (manager != null) return
        log = collector
        val mgr = runCatching { RuStoreAppUpdateManagerFactory.create(activity) }
            .getOrElse {
                collector.w(TAG, "event=store_update_manager_unavailable type=${it.javaClass.simpleName}")
                // If the factory throws, attach returns with manager still null, so a later attach
                // call tries again.
                return
            }
        manager = mgr
        // The listener is registered before the asynchronous check, so it is already in place when
        // startFlexibleFlow begins a download.
        mgr.registerListener(installStateListener)
        mgr.appUpdateInfo.addOnSuccessListener { info ->
            collector.iNow(TAG, "event=store_update_checked availability=${info.updateAvailability} " +
                    "available_version=${info.availableVersionCode} priority=${info.updatePriority}", "Y")
            // Only availability 2 combined with an allowed flexible type starts a flow. Status 3
            // is only logged, and other values are ignored.
            when (info.updateAvailability) {
                // update available
                2 -> {
                    // flexible update type
                    if (info.isUpdateTypeAllowed(0)) {
                        startFlexibleFlow(mgr, info, collector)
                    } else {
                        collector.w(TAG, "event=store_update_flexible_not_allowed")
                    }
                }
                // update already in progress
                3 -> {
                    collector.iNow(TAG, "event=store_update_already_in_progress", "Y")
                }
                else -> Unit
            }
        }.addOnFailureListener { err ->
            collector.w(
                TAG,
                "event=store_update_check_failed type=${err.javaClass.simpleName} message=${err.message?.take(120)}",
            )
        }
    }

    /**
     * Any status other than 1, 3 or 6 leaves readyToInstall unchanged. detach must unregister this
     * same instance.
     */
    private val installStateListener = InstallStateUpdateListener { state ->
        when (state.installStatus) {
            // downloaded
            1 -> {
                readyToInstall = true
                log?.iNow(TAG, "event=store_update_downloaded bytes=${state.totalBytesToDownload}", "Y")
            }
            // failed
            3 -> {
                readyToInstall = false
                log?.w(TAG, "event=store_update_failed error_code=${state.installErrorCode}")
            }
            // download interrupted
            6 -> {
                readyToInstall = false
                log?.w(TAG, "event=store_update_download_interrupted")
            }
        }
    }

    private fun startFlexibleFlow(
        mgr: RuStoreAppUpdateManager,
        info: AppUpdateInfo,
        collector: LogCollector,
    ) {
        // Uses the same type value 0 that attach checked with isUpdateTypeAllowed. The result code
        // is only logged.
        mgr.startUpdateFlow(info, AppUpdateOptions.Builder().appUpdateType(0).build())
            .addOnSuccessListener { code ->
                collector.iNow(TAG, "event=store_update_flow_result code=$code", "Y")
            }
            .addOnFailureListener { err ->
                collector.w(
                    TAG,
                    "event=store_update_flow_failed type=${err.javaClass.simpleName} message=${err.message?.take(120)}",
                )
            }
    }

    /** Тихая установка скачанного обновления. Зовётся при сворачивании. */
    fun onBackgrounded() {
        if (!readyToInstall) return
        val mgr = manager ?: return
        // The flag is cleared before completeUpdate is called, so backgrounding again does not
        // request a second install. After a failed install, the flag stays false until the
        // listener reports another download.
        readyToInstall = false
        log?.iNow(TAG, "event=store_update_install_started", "Y")
        mgr.completeUpdate(AppUpdateOptions.Builder().appUpdateType(0).build())
            .addOnFailureListener { err ->
                log?.w(TAG, "event=store_update_install_failed type=${err.javaClass.simpleName}")
            }
    }

    fun detach() {
        // Clearing manager lets a later attach build a new manager. It also makes onBackgrounded
        // return early until then.
        manager?.unregisterListener(installStateListener)
        manager = null
        log = null
    }

    private companion object {
        const val TAG = "StoreUpdate"
    }
}
