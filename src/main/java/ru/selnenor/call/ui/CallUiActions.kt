/*
 * Intent action strings for declining an incoming call and hanging up.
 */
package ru.selnenor.call.ui

object CallUiActions {
    const val ACTION_DECLINE_CALL = "ru.selnenor.call.ui.ACTION_DECLINE_CALL"
    const val ACTION_HANGUP = "ru.selnenor.call.ui.ACTION_HANGUP"
}
