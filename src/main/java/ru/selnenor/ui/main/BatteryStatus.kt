package ru.selnenor.ui.main

/**
 * Battery level plus whether the device is charging, as the power settings screen reads it.
 */
internal data class BatteryStatus(val level: Int, val charging: Boolean)
