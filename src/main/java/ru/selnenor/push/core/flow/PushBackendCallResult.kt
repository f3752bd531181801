/*
 * Three outcomes of a backend push call: Success with config and subscription id, Failure with
 * optional HTTP code and reason, or Error wrapping a Throwable.
 */
package ru.selnenor.push.core.flow

import ru.selnenor.push.core.PushBootstrapConfig

sealed class PushBackendCallResult {
    data class Success(
        val config: PushBootstrapConfig,
        val subscriptionId: String,
    ) : PushBackendCallResult()

    data class Failure(
        val code: Int?,
        val reason: String?,
    ) : PushBackendCallResult()

    data class Error(val throwable: Throwable) : PushBackendCallResult()
}
