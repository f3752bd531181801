/*
 * Applies an on or off choice for push connection diagnostics, fixed at construction, by storing
 * it through the token manager when invoked.
 */
package ru.selnenor.ui.main

import kotlinx.coroutines.CoroutineScope
import ru.selnenor.data.TokenManager

internal class PushDiagnosticsToggler(
    private val tokenManager: TokenManager,
    private val enabled: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        tokenManager.setPushConnectionDiagnosticsEnabled(enabled)
    }
}
