/*
 * Chooses the foreground-service type bits for a call service and starts that service in the
 * foreground with them. ongoingCallType builds the mask from baseType, then adds microphone and
 * camera bits for each of those runtime permissions that is granted. startForeground passes the
 * mask, and if the system rejects it with a SecurityException, it logs the refusal and retries
 * with data sync alone. label turns a mask into readable text for those logs.
 */
package ru.selnenor.call.ui

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.content.ContextCompat

object CallFgsTypes {

    fun ongoingCallType(context: Context): Int {
        var type = baseType(context)
        if (granted(context, Manifest.permission.RECORD_AUDIO)) {
            type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        if (granted(context, Manifest.permission.CAMERA)) {
            type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        return type
    }

    fun startForeground(
        service: Service,
        notificationId: Int,
        notification: Notification,
        desiredType: Int,
        tag: String
    ): Int {
        // Below Android 14 the untyped overload is used, and 0 is returned to mean no type was
        // passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            service.startForeground(notificationId, notification)
            return 0
        }

        return try {
            service.startForeground(notificationId, notification, desiredType)
            desiredType
        } catch (e: SecurityException) {
            CallUiRuntime.hostOrNull()?.logger?.e(
                tag,
                "event=call_fgs_type_fallback desired=${label(desiredType)} err=${e.message?.take(120)}"
            )
            // The retry is not wrapped, so a SecurityException here reaches the caller.
            val fallback = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            service.startForeground(notificationId, notification, fallback)
            fallback
        }
    }

    fun label(type: Int): String {
        if (type == 0) return "none"
        val parts = mutableListOf<String>()
        if ((type and ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL) != 0) parts += "phoneCall"
        if ((type and ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) != 0) parts += "dataSync"
        if ((type and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0) parts += "microphone"
        if ((type and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA) != 0) parts += "camera"
        // For example, phone call plus microphone gives "phoneCall|microphone", and a mask with
        // none of the four known bits gives "unknown_" followed by its number.
        return parts.joinToString("|").ifEmpty { "unknown_$type" }
    }

    fun baseType(context: Context): Int =
        if (granted(context, "android.permission.MANAGE_OWN_CALLS")) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        }

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
