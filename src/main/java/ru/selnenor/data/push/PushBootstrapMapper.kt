/*
 * Converts a persisted push record into the push-core bootstrap config. All fields are copied one
 * to one except the variant and transport wire names, which are parsed into enums.
 */
package ru.selnenor.data.push

import ru.selnenor.data.StoredPushConfig
import ru.selnenor.push.core.PushAppVariant
import ru.selnenor.push.core.PushBootstrapConfig
import ru.selnenor.push.core.PushTransport

internal fun StoredPushConfig.toPushCoreConfig(): PushBootstrapConfig? {
    // If either wire name is not recognised, the whole config becomes null rather than being
    // partly built.
    val appVariantValue = PushAppVariant.fromWireName(appVariant) ?: return null
    val transportValue = PushTransport.fromWireName(transport) ?: return null
    return PushBootstrapConfig(
        subscriptionId = subscriptionId,
        deviceId = deviceId,
        platform = platform,
        appVariant = appVariantValue,
        transport = transportValue,
        ownerUserId = ownerUserId,
        status = status,
        endpoint = endpoint,
        metaJson = metaJson,
        lastSeenAtIso = lastSeenAt,
    )
}
