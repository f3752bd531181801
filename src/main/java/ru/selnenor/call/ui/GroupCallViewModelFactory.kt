package ru.selnenor.call.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Factory for [GroupCallViewModel] built from the application context and the [CallUiHost].
 */
internal class GroupCallViewModelFactory(
    private val appContext: Context,
    private val host: CallUiHost,
) : ViewModelProvider.Factory {
    /**
     * Unchecked cast: this factory always returns a GroupCallViewModel, whatever modelClass is
     * requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = GroupCallViewModel(appContext, host) as T
}
