/*
 * Backend stand-in (stubs/backend), not the product's server: a push registration.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonObject
import java.time.Instant

/**
 * One device's push registration (`push/register`). For transport `websocket` the endpoint is
 * the relay topic the stand-in publishes to.
 */
class PushSubscription(val id: String, val userId: String, val deviceId: String, val createdAt: Instant) {
    var platform = "android"
    var appVariant = ""
    var transport = "google"
    var endpoint: String? = null
    var meta: JsonObject? = null
    var status = "active"
    var lastSeenAt: Instant = createdAt
}
