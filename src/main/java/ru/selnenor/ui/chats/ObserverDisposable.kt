/*
 * When a Compose disposable effect leaves composition, removes the lifecycle observer it
 * registered and resets ParentPushContract.activeRoomId to null.
 */
package ru.selnenor.ui.chats

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import ru.selnenor.data.push.ParentPushContract

private class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        ParentPushContract.activeRoomId = null
    }
}
