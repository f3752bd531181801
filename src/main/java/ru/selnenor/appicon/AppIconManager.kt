package ru.selnenor.appicon

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import ru.selnenor.MainActivity
import ru.selnenor.platform.core.logging.LogCollector

/**
 * Управляет alias-компонентами иконки лаунчера (см. [AppIconOption.aliasName]).
 * Включает ровно один нужный alias и отключает остальные.
 */
@Singleton
internal class AppIconManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val log: LogCollector,
) {
    private val pm: PackageManager get() = context.packageManager

    /** Alias-компонент для [option]. */
    private fun component(option: AppIconOption): ComponentName = componentOf(context, option)

    /** Текущий applied-iconId: ищем явно включенный, иначе считаем "default". */
    fun currentIconId(): String {
        // Options are checked in ALL order and the first enabled one wins, so with both aliases
        // enabled the default id is reported.
        for (option in AppIconOptions.ALL) {
            // A state other than explicitly enabled or disabled, such as one never set, counts as
            // enabled only for the default option.
            val isEnabled = when (pm.getComponentEnabledSetting(component(option))) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> false
                else -> option.isDefault
            }
            if (isEnabled) return option.id
        }
        return AppIconOptions.DEFAULT.id
    }

    /**
     * Применяет выбранную иконку: включает целевой alias-компонент,
     * остальные выключает.
     */
    fun setIcon(target: AppIconOption) {
        // Returning early skips every write and the usage log when the target already reads as
        // applied.
        if (currentIconId() == target.id) return
        // Включаем цель, затем выключаем остальные — так
        // *какой-то* alias всегда включен (нет окна без иконки).
        applyState(target, enable = true)
        for (option in AppIconOptions.ALL) {
            if (option.id != target.id) applyState(option, enable = false)
        }
        log.iNow(TAG, "event=premium_feature_used feature=app_icon icon=${target.id}", "Y")
    }

    private fun applyState(option: AppIconOption, enable: Boolean) {
        val target = if (enable) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        val comp = component(option)
        // Пропускаем no-op, если состояние уже нужное.
        if (pm.getComponentEnabledSetting(comp) == target) return
        // DONT_KILL_APP keeps the running process alive while the launcher entry changes.
        pm.setComponentEnabledSetting(comp, target, PackageManager.DONT_KILL_APP)
    }

    companion object {
        private const val TAG = "AppIconManager"

        /** Общий helper компонента для instance-пути и static startup reconciliation. */
        private fun componentOf(context: Context, option: AppIconOption): ComponentName {
            val pkg = context.packageName
            val activity = MainActivity::class.java.name
            // The alias class name uses MainActivity's package, while the component package is the
            // application package name.
            val packagePrefix = activity.substringBeforeLast('.')
            return ComponentName(pkg, "$packagePrefix.${option.aliasName}")
        }

        /**
         * Восстанавливает инвариант: если ни один alias не включен,
         * включает alias default. Не требует DI и instance [AppIconManager].
         * Возвращает true, если alias default был включен этим вызовом.
         */
        fun reconcileLauncherAlias(context: Context): Boolean {
            for (option in AppIconOptions.ALL) {
                val enabled = context.packageManager.getComponentEnabledSetting(componentOf(context, option))
                val isEnabled = when (enabled) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> false
                    else -> option.isDefault
                }
                if (isEnabled) return false
            }
            // Only the default alias is enabled here; no alias reads as enabled at this point, so
            // nothing needs disabling.
            context.packageManager.setComponentEnabledSetting(
                componentOf(context, AppIconOptions.DEFAULT),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            return true
        }
    }
}
