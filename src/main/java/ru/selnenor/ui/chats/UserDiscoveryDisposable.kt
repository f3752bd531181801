/*
 * Cleanup result for a DisposableEffect: calls userVm.clear() when the effect is disposed.
 */
package ru.selnenor.ui.chats

import androidx.compose.runtime.DisposableEffectResult

private class UserDiscoveryDisposable(
    private val userVm: UserDiscoveryViewModel
) : DisposableEffectResult {

    override fun dispose() {
        userVm.clear()
    }
}
