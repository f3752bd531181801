package ru.selnenor.ui.main

/**
 * Battery level plus whether the device is charging, private to this file.
 */
private data class BatteryStatus(val level: Int, val charging: Boolean)
