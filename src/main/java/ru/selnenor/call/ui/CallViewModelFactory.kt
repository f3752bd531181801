/*
 * Creates a CallViewModel for any requested class, pairing the host with the session controller
 * that CallUiRuntime supplies for the app context.
 */
package ru.selnenor.call.ui

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class CallViewModelFactory(
    private val appContext: Context,
    private val host: CallUiHost,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val controller = CallUiRuntime.sessionController(appContext)
        return CallViewModel(controller, host) as T
    }
}
