/*
 * Backend stand-in (stubs/backend), not the product's server: a recorded sync event.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonElement
import java.time.Instant

/** One event in a user's log, returned by `sync/difference` after its [seq]. */
class SyncEventRecord(val seq: Long, val type: String, val roomId: String?, val payload: JsonElement, val createdAt: Instant)
