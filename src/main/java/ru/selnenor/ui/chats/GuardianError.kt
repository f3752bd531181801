/*
 * Separates list-load failures from approve or decline failures, keeping the cause.
 */
package ru.selnenor.ui.chats

sealed class GuardianError {
    data class LoadFailed(val cause: Throwable?) : GuardianError()
    data class ActionFailed(val cause: Throwable?) : GuardianError()
}
