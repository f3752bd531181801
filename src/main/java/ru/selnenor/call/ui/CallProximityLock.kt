/*
 * Holds or drops a proximity wake lock, which blanks the screen while something is near the
 * sensor, each time update is called. At most one lock is held, stored in lock, so acquiring twice
 * or releasing with nothing held does nothing.
 */
package ru.selnenor.call.ui

import android.content.Context
import android.os.PowerManager
import ru.selnenor.call.core.logging.CallCoreLogger

internal class CallProximityLock(
    context: Context,
    private val logger: CallCoreLogger
) {
    private val powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    private var lock: PowerManager.WakeLock? = null

    fun update(shouldHold: Boolean) {
        if (shouldHold) {
            acquire()
        } else {
            release()
        }
    }

    private fun acquire() {
        if (lock != null || !powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return

        lock = powerManager.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            WAKE_LOCK_TAG
        ).apply {
            // Without reference counting, a single release frees the lock.
            setReferenceCounted(false)
            acquire()
        }
        logger.iNow(TAG, "event=call_proximity_acquired")
    }

    private fun release() {
        val activeLock = lock ?: return
        // The field is cleared before release, so even if release throws, the next update(true)
        // can create a fresh lock.
        lock = null
        try {
            activeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        } catch (e: Exception) {
            logger.w(TAG, "event=call_proximity_release_failed err=${e.message}")
        }
        logger.iNow(TAG, "event=call_proximity_released")
    }

    companion object {
        private const val TAG = "CallProximityLock"
        private const val WAKE_LOCK_TAG = "selnenor_call_ui:call_proximity"
    }
}
