/*
 * Failure kinds for the device sessions screen, where only LoadFailed carries a numeric code.
 */
package ru.selnenor.ui.settings

sealed interface DevicesError {
    data class LoadFailed(val code: Int) : DevicesError
    data object NoNetwork : DevicesError
    data object RevokeFailed : DevicesError
    data object RevokeOthersFailed : DevicesError
}
