/*
 * Backend stand-in (stubs/backend), not the product's server: a child linking code.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/** A code a parent generated for linking a child device, with the child's PIN. */
class LinkCode(val code: String, val parentId: String, val pin: String, val expiresAt: Instant)
