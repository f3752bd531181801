package ru.selnenor.permissions

import android.Manifest
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import ru.selnenor.data.device.AutostartAdvisor

/**
 * Единый источник истины о выданности разрешений приложения.
 */
object AppPermissions {

    /** Xiaomi/HyperOS AppOps: «показ на экране блокировки». */
    private const val MIUI_OP_SHOW_WHEN_LOCKED = 10020

    /** Xiaomi/HyperOS AppOps: запуск всплывающих окон в фоне. */
    private const val MIUI_OP_BACKGROUND_POPUP = 10021

    /** Xiaomi/HyperOS AppOps: автозапуск. */
    private const val MIUI_OP_AUTO_START = 10008

    /**
     * Устройство ли это Xiaomi/Redmi/POCO — там бывают специальные слоты MIUI.
     */
    val isXiaomiBrand: Boolean
        get() {
            // orEmpty guards a null build field. The matching is by substring and ignores case, so
            // "Redmi" or "POCO" in any casing match.
            val brand = Build.BRAND.orEmpty()
            val manufacturer = Build.MANUFACTURER.orEmpty()
            return brand.contains("xiaomi", ignoreCase = true) ||
                brand.contains("redmi", ignoreCase = true) ||
                brand.contains("poco", ignoreCase = true) ||
                manufacturer.contains("xiaomi", ignoreCase = true)
        }

    /**
     * Выдано ли разрешение — свежей проверкой.
     */
    fun isGranted(context: Context, permission: AppPermission): Boolean = when (permission) {
        // No caching: every call asks the system again.
        AppPermission.NOTIFICATIONS -> hasNotifications(context)
        AppPermission.FULL_SCREEN_INTENT -> hasFullScreenIntent(context)
        // На не-Xiaomi прошивках MIUI-слотов отдельного разрешения нет — считаем
        // их выданными.
        AppPermission.MIUI_LOCK_SCREEN -> !isXiaomiBrand || isMiuiAppOpAllowed(
            context,
            MIUI_OP_SHOW_WHEN_LOCKED
        )
        AppPermission.MIUI_BACKGROUND_POPUP -> !isXiaomiBrand || isMiuiAppOpAllowed(
            context,
            MIUI_OP_BACKGROUND_POPUP
        )
        // На Xiaomi читаем AppOp, на ColorOS — по тому, пора ли снова напоминать.
        AppPermission.AUTOSTART -> when {
            // Xiaomi is checked first, so a device that matches both uses the AppOp.
            isXiaomiBrand -> isMiuiAppOpAllowed(context, MIUI_OP_AUTO_START)
            // ColorOS has no readable state. The slot counts as granted while no reminder is due.
            AutostartAdvisor.isColorOsFamily -> !AutostartAdvisor.isPromptDue(context)
            else -> true
        }
        // Достаточно любого из разрешений на геолокацию.
        AppPermission.LOCATION -> runtimePermissions(permission).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        else -> runtimePermissions(permission).all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Уместно ли слот показывать на этом устройстве вообще.
     */
    fun isApplicable(context: Context, permission: AppPermission): Boolean = when (permission) {
        // This matches hasFullScreenIntent, which returns true below API 34.
        AppPermission.FULL_SCREEN_INTENT -> Build.VERSION.SDK_INT >= 34
        AppPermission.MIUI_LOCK_SCREEN,
        AppPermission.MIUI_BACKGROUND_POPUP -> isXiaomiBrand
        AppPermission.AUTOSTART -> isXiaomiBrand || AutostartAdvisor.isColorOsFamily
        AppPermission.BLUETOOTH -> Build.VERSION.SDK_INT >= 31
        else -> true
    }

    /**
     * Можно ли выданность проверить напрямую. Автозапуск на ColorOS (не Xiaomi)
     * напрямую не проверяется.
     */
    fun isDirectlyCheckable(permission: AppPermission): Boolean =
        permission != AppPermission.AUTOSTART ||
            isXiaomiBrand || !AutostartAdvisor.isColorOsFamily

    /**
     * Состояние автозапуска на ColorOS (не Xiaomi), иначе `null`.
     */
    fun autostartEvidence(context: Context): String? =
        if (!isXiaomiBrand && AutostartAdvisor.isColorOsFamily) {
            AutostartAdvisor.state(context)
        } else {
            null
        }

    /**
     * Критичные, уместные на устройстве и не выданные слоты.
     */
    fun missingCritical(context: Context): List<AppPermission> =
        AppPermission.entries.filter {
            // critical and isApplicable are checked before isGranted, so the AppOps reflection is
            // skipped for slots that do not apply.
            it.critical && isApplicable(context, it) && !isGranted(context, it)
        }

    /**
     * Обязателен ли слот при входе: критичные, автозапуск и всплывающие окна в фоне.
     */
    fun isEntryRequired(permission: AppPermission): Boolean =
        permission.critical || permission == AppPermission.AUTOSTART ||
            permission == AppPermission.MIUI_BACKGROUND_POPUP

    /**
     * Обязательные при входе, уместные на устройстве и не выданные слоты.
     */
    fun missingEntryRequired(context: Context): List<AppPermission> =
        AppPermission.entries.filter {
            // On ColorOS, autostart appears here whenever a reminder is due, even after the user
            // has acted.
            isEntryRequired(it) && isApplicable(context, it) && !isGranted(context, it)
        }

    /**
     * Runtime-разрешения Android, соответствующие слоту.
     */
    fun runtimePermissions(permission: AppPermission): List<String> = when (permission) {
        // Below API 33 notifications have no runtime permission, so there is nothing to request.
        AppPermission.NOTIFICATIONS -> if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        AppPermission.AUTOSTART -> emptyList()
        AppPermission.FULL_SCREEN_INTENT -> emptyList()
        AppPermission.MIUI_LOCK_SCREEN -> emptyList() // AppOps, не runtime-разрешение
        AppPermission.MIUI_BACKGROUND_POPUP -> emptyList() // AppOps, не runtime-разрешение
        AppPermission.MICROPHONE -> listOf(Manifest.permission.RECORD_AUDIO)
        AppPermission.CAMERA -> listOf(Manifest.permission.CAMERA)
        AppPermission.CONTACTS -> listOf(Manifest.permission.READ_CONTACTS)
        // From API 33 both image and video permissions are needed, because the else branch of
        // isGranted requires all of them.
        AppPermission.MEDIA -> if (Build.VERSION.SDK_INT >= 33) {
            listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        AppPermission.LOCATION -> listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        AppPermission.BLUETOOTH -> if (Build.VERSION.SDK_INT >= 31) listOf(Manifest.permission.BLUETOOTH_CONNECT) else emptyList()
    }

    fun hasNotifications(context: Context): Boolean {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The runtime permission alone is not enough: the user can still turn notifications off in
        // settings, and areNotificationsEnabled reflects that.
        return (Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
            manager.areNotificationsEnabled()
    }

    fun hasFullScreenIntent(context: Context): Boolean {
        // canUseFullScreenIntent exists only from API 34, and older versions need no such grant.
        if (Build.VERSION.SDK_INT < 34) return true
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return manager.canUseFullScreenIntent()
    }

    fun hasMiuiLockScreen(context: Context): Boolean =
        isGranted(context, AppPermission.MIUI_LOCK_SCREEN)

    fun hasMiuiBackgroundPopup(context: Context): Boolean =
        isGranted(context, AppPermission.MIUI_BACKGROUND_POPUP)

    /** Прочитать OP-режим через скрытый checkOpNoThrow; при ошибке считаем разрешённым. */
    private fun isMiuiAppOpAllowed(context: Context, op: Int): Boolean {
        val mode = try {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // The op codes are passed as raw ints to checkOpNoThrow(int, int, String), looked up
            // by reflection, with this app's uid and package.
            AppOpsManager::class.java.getMethod(
                "checkOpNoThrow",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
            ).invoke(appOps, op, android.os.Process.myUid(), context.packageName) as Int
        } catch (e: Exception) {
            return true
        }
        // Only MODE_ALLOWED counts as granted; any other mode means the slot is missing.
        return mode == AppOpsManager.MODE_ALLOWED
    }
}
