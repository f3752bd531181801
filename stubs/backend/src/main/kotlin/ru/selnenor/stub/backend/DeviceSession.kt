/*
 * Backend stand-in (stubs/backend), not the product's server: a signed-in device.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/**
 * A device (by `X-Device-Id`) that a user signed in on, as listed by `GET devices`.
 */
class DeviceSession(val userId: String, val deviceId: String, val createdAt: Instant) {
    var platform = "android"
    var appVariant = ""
    var deviceModel = ""
    var appVersion = ""
    var lastIp = "127.0.0.1"
    var lastSeenAt: Instant = createdAt
}
