/*
 * Handles device startup broadcasts by scheduling a one-time PushFcmRetryWorker job and then
 * calling WebSocketPushForegroundService.reconcile; any other action is ignored.
 */
package ru.selnenor.push.core.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import ru.selnenor.push.core.websocket.WebSocketPushForegroundService
import ru.selnenor.push.core.worker.PushFcmRetryWorker

class PushBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            ACTION_QUICKBOOT_POWERON -> {
                Log.i(TAG, "event=push_boot_receiver action=${intent.action}")
                PushFcmRetryWorker.scheduleOneTime(context)
                WebSocketPushForegroundService.reconcile(context)
            }
        }
    }

    companion object {
        private const val TAG = "PushBootReceiver"
        /**
         * Intent has no constant for this action, so its string is kept here and matched alongside
         * ACTION_BOOT_COMPLETED.
         */
        private const val ACTION_QUICKBOOT_POWERON =
            "android.intent.action.QUICKBOOT_POWERON"
    }
}
