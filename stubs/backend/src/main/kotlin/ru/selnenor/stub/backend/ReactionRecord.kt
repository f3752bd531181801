/*
 * Backend stand-in (stubs/backend), not the product's server: one reaction.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/** One user's emoji on one message. */
class ReactionRecord(val id: String, val userId: String, val emoji: String, val createdAt: Instant)
