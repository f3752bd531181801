package ru.selnenor.ui.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.BatteryManager
import ru.selnenor.R

/**
 * Параметры power-saving-режима приложения (пользовательская настройка
 * в разделе «Энергосбережение») + чтение `BatteryManager` для определения,
 * активен ли этот режим сейчас. Решение принимает [isPowerSavingActive].
 * [computePowerSavingActive] — отдельная top-level функция без обращения
 * к Android API.
 */

/** Ключ порога заряда (%), при котором power-saving считается включённым. */
private const val KEY_THRESHOLD = "battery_threshold"
private const val KEY_DISABLE_TRANSITIONS = "disable_transitions"
private const val KEY_DISABLE_AUTODOWNLOAD = "disable_autodownload"

/**
 * Шаги выбора порога в UI: выкл(0) и далее фиксированная шкала до 100%.
 * 100 == "всегда включено" (power-saving активен вне зависимости от заряда).
 */
val POWER_THRESHOLD_STEPS = listOf(0, 10, 20, 30, 40, 50, 100)

private const val POWER_PREFS = "power_saving_prefs"

/**
 * The application context makes every caller share one process-wide file, whichever Context is
 * passed.
 */
private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(POWER_PREFS, Context.MODE_PRIVATE)

/** Текущий порог (%): 0=выкл, 100=всегда, иначе — power-saving при заряде ≤ порога. */
fun getPowerThreshold(context: Context): Int = prefs(context).getInt(KEY_THRESHOLD, 0)

fun setPowerThreshold(context: Context, threshold: Int) {
    // Stored without clamping. Readers treat values ≤0 as off and ≥100 as always, so values
    // outside POWER_THRESHOLD_STEPS still behave predictably. apply() writes to disk
    // asynchronously.
    prefs(context).edit().putInt(KEY_THRESHOLD, threshold).apply()
}

/** По умолчанию включено. */
fun isPowerSaveDisableTransitions(context: Context): Boolean =
    prefs(context).getBoolean(KEY_DISABLE_TRANSITIONS, true)

fun setPowerSaveDisableTransitions(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean(KEY_DISABLE_TRANSITIONS, enabled).apply()
}

/**
 * Defaults to true, like transitions. Neither option has any effect while the threshold is 0.
 */
fun isPowerSaveDisableAutoDownload(context: Context): Boolean =
    prefs(context).getBoolean(KEY_DISABLE_AUTODOWNLOAD, true)

fun setPowerSaveDisableAutoDownload(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean(KEY_DISABLE_AUTODOWNLOAD, enabled).apply()
}

/**
 * Текущий процент заряда батареи (0-100) или -1, если недоступен
 * (нет BatteryManager или значение вне диапазона).
 */
fun readBatteryLevel(context: Context): Int {
    val mgr = context.applicationContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        ?: return -1
    val pct = mgr.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    // Any reading outside 0..100 becomes -1, which callers treat as inactive rather than as a real
    // level.
    return if (pct in 0..100) pct else -1
}

/** Идёт ли зарядка — при ней power-saving от заряда не включается (только "всегда"). */
fun isDeviceCharging(context: Context): Boolean {
    val mgr = context.applicationContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        ?: return false
    return mgr.isCharging
}

/** Включён ли наш power-saving сейчас (по порогу пользователя). */
fun isPowerSavingActive(context: Context): Boolean {
    val threshold = getPowerThreshold(context)
    // Быстрый путь без чтения батареи: 0 — никогда не активен; 100 — всегда
    // (независимо от заряда и зарядки) — поведенчески совпадает со
    // специальной веткой внутри computePowerSavingActive, но не требует
    // BatteryManager.
    if (threshold <= 0) return false
    if (threshold >= 100) return true
    return computePowerSavingActive(
        threshold = threshold,
        batteryLevel = readBatteryLevel(context),
        charging = isDeviceCharging(context),
    )
}

/**
 * Глушить ли анимацию переходов: только если пользователь включил опцию
 * И power-saving реально активен.
 */
fun isPowerSaveReduceMotionActive(context: Context): Boolean =
    isPowerSaveDisableTransitions(context) && isPowerSavingActive(context)

/**
 * Глушить ли автозагрузку: только если опция включена (см.
 * [isPowerSaveDisableAutoDownload]) И power-saving активен.
 */
fun shouldSuppressAutoDownloadForPower(context: Context): Boolean =
    isPowerSaveDisableAutoDownload(context) && isPowerSavingActive(context)

/** Подпись порога для UI ("Всегда"/"выкл"/"до N%"). */
fun powerThresholdLabel(context: Context, threshold: Int): String = when {
    // Uses the same ≤0 and ≥100 boundaries as isPowerSavingActive, so the label matches the
    // behaviour for any stored value.
    threshold <= 0 -> context.getString(R.string.settings_power_threshold_off)
    threshold >= 100 -> context.getString(R.string.settings_power_threshold_always)
    else -> context.getString(R.string.settings_power_threshold_below, threshold)
}

/** Краткое состояние "вкл/выкл/N%" для строк-предпросмотра опции/группы. */
fun powerThresholdShortState(context: Context, threshold: Int): String = when {
    threshold <= 0 -> context.getString(R.string.settings_power_state_off)
    threshold >= 100 -> context.getString(R.string.settings_power_state_on)
    else -> context.getString(R.string.settings_power_state_percent, threshold)
}

/**
 * Чистое решение "активен ли power-saving" БЕЗ обращения к Android API.
 * [batteryLevel] < 0 (недоступен) → не активен, даже если порог ненулевой.
 */
fun computePowerSavingActive(
    threshold: Int,
    batteryLevel: Int,
    charging: Boolean,
): Boolean {
    // 0 — никогда (выкл); 100 — всегда (независимо от заряда/зарядки).
    if (threshold <= 0) return false
    if (threshold >= 100) return true
    // Runs after the 100 branch, so "always" stays on while charging, but any partial threshold
    // switches off on charge: threshold 30, level 20, charging gives false.
    if (charging) return false
    // The -1 from readBatteryLevel ends here, so an unreadable level never enables saving.
    if (batteryLevel < 0) return false
    // Inclusive bound: threshold 20 is active at level 20 and inactive at 21.
    return batteryLevel <= threshold
}
