/*
 * Serves as a DisposableEffect result: when the effect leaves composition or restarts, it detaches
 * the stored observer from the owner's lifecycle.
 */
package ru.selnenor.ui.chats

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class GuardianApprovalObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
