/*
 * Registers a self-managed Telecom phone account tied to SelnenorConnectionService under one fixed
 * account id. It returns false when the Telecom service is unavailable or any step throws, and
 * true once registerPhoneAccount returns.
 */
package ru.selnenor.call.ui

import android.content.ComponentName
import android.content.Context
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

object CallTelecomRegistrar {
    private const val ACCOUNT_ID = "selnenor_voip"

    fun registerSelfManagedAccount(context: Context, label: CharSequence): Boolean {
        return runCatching {
            // This return false leaves the whole function, not just the runCatching block.
            val tm = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager ?: return false
            val handle = PhoneAccountHandle(
                ComponentName(context, SelnenorConnectionService::class.java),
                ACCOUNT_ID,
            )
            val account = PhoneAccount.builder(handle, label)
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build()
            tm.registerPhoneAccount(account)
            true
        }.getOrDefault(false)
    }
}
