/*
 * Backend stand-in (stubs/backend), not the product's server: a contact.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/** [userId] in [ownerId]'s contacts (each side of an accepted request holds one). */
class ContactEntry(val id: String, val ownerId: String, val userId: String, val sourceRequestId: String?, val createdAt: Instant) {
    var updatedAt: Instant = createdAt
}
