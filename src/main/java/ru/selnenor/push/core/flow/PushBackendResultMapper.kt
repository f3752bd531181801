/*
 * Turns raw HTTP outcomes into PushBackendCallResult values: a registration body is converted to a
 * config for the owner user, while a revoke success, which has no body, gets a config built from
 * the request's own identifiers.
 */
package ru.selnenor.push.core.flow

import ru.selnenor.push.core.PushAppVariant
import ru.selnenor.push.core.PushBootstrapConfig
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.model.PushBootstrapResponse
import ru.selnenor.push.core.util.toPushCoreConfig

fun pushRegisterResult(
    isSuccessful: Boolean,
    httpCode: Int,
    body: PushBootstrapResponse?,
    ownerUserId: String,
): PushBackendCallResult {
    // An unsuccessful response and a null body both become Failure with the HTTP code and a null
    // reason, so callers cannot tell the two apart.
    if (!isSuccessful || body == null) {
        return PushBackendCallResult.Failure(httpCode, null)
    }
    // When toPushCoreConfig returns null for the body, the result is Failure with reason
    // invalid_bootstrap, and it keeps the HTTP code even though the call itself succeeded.
    val config = body.toPushCoreConfig(ownerUserId)
        ?: return PushBackendCallResult.Failure(httpCode, "invalid_bootstrap")
    return PushBackendCallResult.Success(
        config = config,
        subscriptionId = body.subscription_id,
    )
}

fun pushRevokeResult(
    isSuccessful: Boolean,
    httpCode: Int?,
    deviceId: String,
    appVariant: String,
    transport: String,
): PushBackendCallResult {
    if (!isSuccessful) {
        return PushBackendCallResult.Failure(httpCode, null)
    }
    // Revoke has no bootstrap body, so Success carries a placeholder config with an empty
    // subscription id and status "revoked".
    return PushBackendCallResult.Success(
        config = PushBootstrapConfig(
            subscriptionId = "",
            deviceId = deviceId,
            platform = "android",
            appVariant = PushAppVariant.fromWireName(appVariant) ?: PushAppVariant.PARENT,
            transport = PushTransport.fromWireName(transport) ?: PushTransport.GOOGLE,
            status = "revoked",
        ),
        subscriptionId = "",
    )
}
