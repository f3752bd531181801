/*
 * Defines the outbox operations as typed records and maps them to and from a stored OutboxEntity.
 * Each subclass has a fixed type string and writes its own fields to JSON with Gson. decode reads
 * the entity's type string to choose the target class, then parses its payload, so a row
 * round-trips only if that string matches a decode branch.
 */
package ru.selnenor.chat.core.sync

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import ru.selnenor.chat.core.database.entity.OutboxEntity
import ru.selnenor.chat.core.model.MessageEntity

sealed class OutboxOperation {
    /**
     * Computed getter with no backing field, so Gson leaves it out of the payload and the type is
     * kept beside the JSON instead.
     */
    abstract val operationType: String
    abstract fun encodePayload(gson: Gson): String

    data class SendMessage(
        val roomId: String,
        val clientMessageId: String,
        val content: String,
        val mediaUrl: String? = null,
        val mediaType: String? = null,
        val mediaFileName: String? = null,
        val mediaMimeType: String? = null,
        val mediaFileSize: Long = 0,
        val replyToId: String? = null,
        val mediaGroupId: String? = null,
        val entities: List<MessageEntity>? = null,
        val silent: Boolean = false
    ) : OutboxOperation() {
        override val operationType: String get() = TYPE
        override fun encodePayload(gson: Gson): String = gson.toJson(this)

        companion object {
            // Stored type key: if it changes, rows already written with the old string fall to
            // decode's else branch and come back null.
            const val TYPE = "send_message"
        }
    }

    data class ReadUpTo(
        val roomId: String,
        val messageId: String
    ) : OutboxOperation() {
        override val operationType: String get() = TYPE
        /**
         * Example: ReadUpTo("r1", "m9") encodes to {"roomId":"r1","messageId":"m9"}, paired with
         * type "read_up_to".
         */
        override fun encodePayload(gson: Gson): String = gson.toJson(this)

        companion object {
            const val TYPE = "read_up_to"
        }
    }

    data class ReactionPut(
        val clientReactionId: String,
        val roomId: String,
        val messageId: String,
        val emoji: String
    ) : OutboxOperation() {
        override val operationType: String get() = TYPE
        override fun encodePayload(gson: Gson): String = gson.toJson(this)

        companion object {
            const val TYPE = "reaction_put"
        }
    }

    /**
     * Same payload shape as ReactionPut, so only the type string tells decode whether the row adds
     * or removes a reaction.
     */
    data class ReactionRemove(
        val clientReactionId: String,
        val roomId: String,
        val messageId: String,
        val emoji: String
    ) : OutboxOperation() {
        override val operationType: String get() = TYPE
        override fun encodePayload(gson: Gson): String = gson.toJson(this)

        companion object {
            const val TYPE = "reaction_remove"
        }
    }

    data class ReactionsMarkSeen(
        val roomId: String,
        val messageIds: List<String>
    ) : OutboxOperation() {
        override val operationType: String get() = TYPE
        override fun encodePayload(gson: Gson): String = gson.toJson(this)

        companion object {
            const val TYPE = "reactions_mark_seen"
        }
    }

    companion object {
        // Returns null for unknown operation types or malformed payloads.
        fun decode(entity: OutboxEntity, gson: Gson): OutboxOperation? = try {
            // Matches on the stored string, not on the JSON content, so each payload is parsed
            // only as the class its row names.
            when (entity.operationType) {
                SendMessage.TYPE -> gson.fromJson(entity.payloadJson, SendMessage::class.java)
                ReadUpTo.TYPE -> gson.fromJson(entity.payloadJson, ReadUpTo::class.java)
                ReactionPut.TYPE -> gson.fromJson(entity.payloadJson, ReactionPut::class.java)
                ReactionRemove.TYPE -> gson.fromJson(entity.payloadJson, ReactionRemove::class.java)
                ReactionsMarkSeen.TYPE -> gson.fromJson(entity.payloadJson, ReactionsMarkSeen::class.java)
                else -> null
            }
        } catch (e: JsonSyntaxException) {
            null
        }
    }
}
