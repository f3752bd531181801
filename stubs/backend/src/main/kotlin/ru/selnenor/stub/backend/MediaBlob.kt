/*
 * Backend stand-in (stubs/backend), not the product's server: stored bytes.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/** An uploaded file (attachment, avatar, wallpaper, map snapshot) held in memory. */
class MediaBlob(val id: String, val bytes: ByteArray, val mime: String, val fileName: String, val ownerId: String, val createdAt: Instant)
