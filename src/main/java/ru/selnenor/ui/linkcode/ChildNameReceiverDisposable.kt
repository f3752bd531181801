/*
 * Unregisters the child-name receiver from the local broadcast manager when the owning effect
 * leaves composition.
 */
package ru.selnenor.ui.linkcode

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/** Снимает регистрацию приёмника имени ребёнка при освобождении эффекта. */
class ChildNameReceiverDisposable(
    private val context: Context,
    private val receiver: ChildNameReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // Removal matches the receiver object given at registration, so this must be that same
        // instance.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}
