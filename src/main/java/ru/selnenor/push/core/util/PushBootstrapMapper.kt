/*
 * Converts between the backend bootstrap wire models and the core push types. Responses become a
 * config by resolving the variant and transport wire names. Registration payloads become requests
 * by emitting those wire names. Meta JSON is a string inside the core and a Gson object on the
 * wire.
 */
package ru.selnenor.push.core.util

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import ru.selnenor.push.core.PushAppVariant
import ru.selnenor.push.core.PushBootstrapConfig
import ru.selnenor.push.core.PushRegistrationPayload
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.model.PushBootstrapRequest
import ru.selnenor.push.core.model.PushBootstrapResponse

public fun PushBootstrapResponse.toPushCoreConfig(ownerUserId: String? = null): PushBootstrapConfig? {
    // An unrecognised variant or transport name turns the whole response into null rather than a
    // partial config.
    val variant = PushAppVariant.fromWireName(app_variant) ?: return null
    val selectedTransport = PushTransport.fromWireName(transport) ?: return null
    return PushBootstrapConfig(
        subscriptionId = subscription_id,
        deviceId = device_id,
        platform = platform,
        appVariant = variant,
        transport = selectedTransport,
        ownerUserId = ownerUserId,
        status = status,
        endpoint = endpoint,
        metaJson = meta?.toString(),
        lastSeenAtIso = last_seen_at,
    )
}

public fun PushRegistrationPayload.toApiRequest(): PushBootstrapRequest =
    PushBootstrapRequest(
        device_id = deviceId,
        platform = platform,
        app_variant = appVariant.wireName,
        transport = transport.wireName,
        endpoint = endpoint,
        meta = metaJson.toJsonObjectOrNull(),
    )

public fun String?.toJsonObjectOrNull(): JsonObject? {
    val raw = this?.trim().orEmpty()
    if (raw.isEmpty()) return null
    // Null or blank input yields null. So do unparseable text and valid JSON that is not an
    // object, such as "[1]", because asJsonObject throws inside runCatching.
    return runCatching { JsonParser().parse(raw).asJsonObject }.getOrNull()
}
