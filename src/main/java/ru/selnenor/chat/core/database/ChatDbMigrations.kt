package ru.selnenor.chat.core.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Versioned Room schema migrations for the chat database.
 */
object ChatDbMigrations {

    /** v1 -> v2: adds the `message_reactions` table. */
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Room validates the migrated schema against the entities, so table and column
            // definitions here must match the `message_reactions` entity exactly. The foreign key
            // is deferred, so it is checked only at commit; within one transaction a reaction may
            // be written before its message row. While foreign keys are enforced, deleting a
            // message removes its reactions.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `message_reactions` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`server_id` TEXT NOT NULL, " +
                    "`message_row_id` INTEGER NOT NULL, " +
                    "`user_id` TEXT NOT NULL, " +
                    "`user_name` TEXT, " +
                    "`emoji` TEXT NOT NULL, " +
                    "`created_at` INTEGER NOT NULL DEFAULT 0, " +
                    "FOREIGN KEY(`message_row_id`) REFERENCES `messages`(`rowId`) " +
                    "ON UPDATE NO ACTION ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED" +
                    ")",
            )
            // This is unique, so two reaction rows can never share a `server_id`. A second insert
            // with the same value conflicts.
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS " +
                    "`index_message_reactions_server_id` ON `message_reactions` (`server_id`)",
            )
            // This indexes the child side of the foreign key. Without it, each delete of a message
            // scans `message_reactions` to find rows to cascade.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_message_reactions_message_row_id` " +
                    "ON `message_reactions` (`message_row_id`)",
            )
        }
    }

    /** v2 -> v3: adds the serialized chat members JSON column to `chats`. */
    val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // This runs unguarded and expects `members_json` to be absent. Existing rows get NULL.
            db.execSQL("ALTER TABLE `chats` ADD COLUMN `members_json` TEXT")
        }
    }

    /** v3 -> v4: adds last-message status / last-read columns and the `outbox` table. */
    val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Both columns are nullable, so existing chats read NULL until rewritten.
            db.execSQL("ALTER TABLE `chats` ADD COLUMN `last_message_status` TEXT")
            db.execSQL("ALTER TABLE `chats` ADD COLUMN `last_read_message_id` TEXT")
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `outbox` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`operation_type` TEXT NOT NULL, " +
                    "`payload_json` TEXT NOT NULL, " +
                    "`created_at` INTEGER NOT NULL, " +
                    "`attempts` INTEGER NOT NULL DEFAULT 0, " +
                    "`last_error` TEXT, " +
                    "`next_retry_at` INTEGER NOT NULL DEFAULT 0, " +
                    "`status` TEXT NOT NULL DEFAULT 'pending'" +
                    ")",
            )
            // `status` comes first in this index, so it serves lookups that fix `status` and then
            // range or sort on `next_retry_at`. Swapping the columns loses that.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `idx_outbox_ready` " +
                    "ON `outbox` (`status`, `next_retry_at`)",
            )
            // Same idea: this filters by `operation_type` and orders by `created_at` within it.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `idx_outbox_type_order` " +
                    "ON `outbox` (`operation_type`, `created_at`)",
            )
        }
    }

    /**
     * v4 -> v5: clears the cached messages, attachments and reactions, marks every
     * chat as having more history and resets the sync watermark to seq 0.
     */
    val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Reactions and attachments are emptied before `messages`, so no reaction row is left
            // pointing at a removed message.
            db.execSQL("DELETE FROM `message_reactions`")
            db.execSQL("DELETE FROM `attachments`")
            db.execSQL("DELETE FROM `messages`")
            // These UPDATEs change existing rows only. They add no `chat_state` or `sync_state`
            // rows.
            db.execSQL("UPDATE `chat_state` SET `has_more_history` = 1")
            db.execSQL("UPDATE `sync_state` SET `last_ack_seq` = 0")
        }
    }

    /** v5 -> v6: reply payload is cached shallowly on the main message row. */
    val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Rows cached before this step have NULL reply fields.
            db.execSQL("ALTER TABLE `messages` ADD COLUMN `reply_to_sender_name` TEXT")
            db.execSQL("ALTER TABLE `messages` ADD COLUMN `reply_to_body` TEXT")
        }
    }

    /**
     * v6 -> v7: assigns a provisional negative `server_seq` (derived from `rowId`) to
     * server messages that still have seq 0, so no two such rows share the same seq.
     */
    val MIGRATION_6_7 = object : Migration(6, 7) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // `rowId` is positive, so `-rowId` is negative and distinct per row. It cannot collide
            // with another provisional value or with a positive seq. For example, rowId 42 gets
            // server_seq -42. Rows with a null or empty `server_id` keep seq 0.
            db.execSQL(
                "UPDATE `messages` SET `server_seq` = -`rowId` " +
                    "WHERE `server_seq` = 0 AND `server_id` IS NOT NULL AND `server_id` != ''",
            )
        }
    }

    /** v7 -> v8: adds `thumb_url` to `attachments`. */
    val MIGRATION_7_8 = object : Migration(7, 8) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE `attachments` ADD COLUMN `thumb_url` TEXT")
        }
    }

    /**
     * v8 -> v9: adds the `pinned_order` column to `chats`. The guard adds it only
     * when it's actually missing, so a database that already has the column
     * doesn't fail with a duplicate-column error.
     */
    val MIGRATION_8_9 = object : Migration(8, 9) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val hasPinnedOrder = db.query("PRAGMA table_info(`chats`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                var found = false
                if (nameIndex >= 0) {
                    while (cursor.moveToNext()) {
                        if (cursor.getString(nameIndex) == "pinned_order") {
                            found = true
                            break
                        }
                    }
                }
                found
            }
            // An ALTER on a column that already exists fails with a duplicate-column error, so the
            // check must come first.
            if (!hasPinnedOrder) {
                db.execSQL("ALTER TABLE `chats` ADD COLUMN `pinned_order` INTEGER")
            }
        }
    }

    /** v9 -> v10: adds the `chat_folders` table. */
    val MIGRATION_9_10 = object : Migration(9, 10) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // `id` is TEXT and the primary key, so folder ids come from the app and never from
            // AUTOINCREMENT. The JSON columns default to an empty array, so rows written without
            // them still parse as lists.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `chat_folders` (" +
                    "`id` TEXT NOT NULL, " +
                    "`name` TEXT NOT NULL, " +
                    "`emoji` TEXT, " +
                    "`order_index` INTEGER NOT NULL DEFAULT 0, " +
                    "`include_chat_ids_json` TEXT NOT NULL DEFAULT '[]', " +
                    "`include_types_json` TEXT NOT NULL DEFAULT '[]', " +
                    "`created_at` INTEGER NOT NULL DEFAULT 0, " +
                    "`updated_at` INTEGER NOT NULL DEFAULT 0, " +
                    "PRIMARY KEY(`id`))",
            )
            // The index name follows Room's `index_<table>_<columns>` pattern and must equal the
            // name the entity declares, or schema validation fails.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_chat_folders_order_index_created_at` " +
                    "ON `chat_folders` (`order_index`, `created_at`)",
            )
        }
    }

    /**
     * v10 -> v11: caches a room's allowed-emoji restriction in `chats`. Guarded +
     * nullable so it's only added when the column is missing.
     */
    val MIGRATION_10_11 = object : Migration(10, 11) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val hasColumn = db.query("PRAGMA table_info(`chats`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                var found = false
                if (nameIndex >= 0) {
                    while (cursor.moveToNext()) {
                        if (cursor.getString(nameIndex) == "allowed_reactions_json") {
                            found = true
                            break
                        }
                    }
                }
                found
            }
            if (!hasColumn) {
                db.execSQL("ALTER TABLE `chats` ADD COLUMN `allowed_reactions_json` TEXT")
            }
        }
    }

    /**
     * v11 -> v12: adds the nullable `waveform` blob to `attachments`, only when
     * the column is missing.
     */
    val MIGRATION_11_12 = object : Migration(11, 12) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val hasColumn = db.query("PRAGMA table_info(`attachments`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                var found = false
                if (nameIndex >= 0) {
                    while (cursor.moveToNext()) {
                        if (cursor.getString(nameIndex) == "waveform") {
                            found = true
                            break
                        }
                    }
                }
                found
            }
            if (!hasColumn) {
                db.execSQL("ALTER TABLE `attachments` ADD COLUMN `waveform` BLOB")
            }
        }
    }

    /**
     * v12 -> v13: adds the nullable `voice_transcript` column to `attachments`,
     * only when the column is missing.
     */
    val MIGRATION_12_13 = object : Migration(12, 13) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val hasColumn = db.query("PRAGMA table_info(`attachments`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                var found = false
                if (nameIndex >= 0) {
                    while (cursor.moveToNext()) {
                        if (cursor.getString(nameIndex) == "voice_transcript") {
                            found = true
                            break
                        }
                    }
                }
                found
            }
            if (!hasColumn) {
                db.execSQL("ALTER TABLE `attachments` ADD COLUMN `voice_transcript` TEXT")
            }
        }
    }

    /**
     * v13 -> v14: the `message_translations` table, a translation cache keyed by
     * source message + target language.
     */
    val MIGRATION_13_14 = object : Migration(13, 14) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The composite key holds one translation per message per target language. Writing the
            // same pair again conflicts instead of adding a row.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `message_translations` (" +
                    "`message_id` TEXT NOT NULL, " +
                    "`target_lang` TEXT NOT NULL, " +
                    "`text` TEXT NOT NULL, " +
                    "`source_lang` TEXT, " +
                    "`created_at` INTEGER NOT NULL DEFAULT 0, " +
                    "PRIMARY KEY(`message_id`, `target_lang`)" +
                    ")",
            )
        }
    }

    /**
     * v14 -> v15: the `scheduled_messages` table, a local queue of messages to
     * send at a future time.
     */
    val MIGRATION_14_15 = object : Migration(14, 15) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Only `scheduled_at` has no default among the NOT NULL columns, so every insert must
            // supply it.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `scheduled_messages` (" +
                    "`id` TEXT NOT NULL, " +
                    "`room_id` TEXT NOT NULL, " +
                    "`sender_id` TEXT NOT NULL, " +
                    "`sender_name` TEXT NOT NULL DEFAULT '', " +
                    "`client_id` TEXT, " +
                    "`content` TEXT NOT NULL DEFAULT '', " +
                    "`reply_to_message_id` TEXT, " +
                    "`reply_to_sender_id` TEXT, " +
                    "`reply_to_sender_name` TEXT, " +
                    "`reply_to_content` TEXT, " +
                    "`media_url` TEXT, " +
                    "`media_type` TEXT, " +
                    "`media_file_name` TEXT, " +
                    "`media_mime_type` TEXT, " +
                    "`media_file_size` INTEGER NOT NULL DEFAULT 0, " +
                    "`media_width` INTEGER, " +
                    "`media_height` INTEGER, " +
                    "`media_blur_hash` TEXT, " +
                    "`media_thumb_url` TEXT, " +
                    "`entities_json` TEXT, " +
                    "`scheduled_at` INTEGER NOT NULL, " +
                    "`status` TEXT NOT NULL DEFAULT 'pending', " +
                    "`created_at` INTEGER NOT NULL DEFAULT 0, " +
                    "`updated_at` INTEGER NOT NULL DEFAULT 0, " +
                    "PRIMARY KEY(`id`)" +
                    ")",
            )
            // (`room_id`, `scheduled_at`) serves per-room lookups ordered by send time.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_scheduled_messages_room_id_scheduled_at` " +
                    "ON `scheduled_messages` (`room_id`, `scheduled_at`)",
            )
        }
    }

    /**
     * v15 -> v16: adds the nullable `auto_delete_ttl_seconds` column to `chats` for the
     * disappearing-messages chat setting.
     */
    val MIGRATION_15_16 = object : Migration(15, 16) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // This runs unguarded and expects the column to be absent. Existing chats get NULL.
            db.execSQL("ALTER TABLE `chats` ADD COLUMN `auto_delete_ttl_seconds` INTEGER")
        }
    }

    /**
     * v16 -> v17: adds the per-chat wallpaper columns to `chats` (id, solid color, image url).
     * Each column is added only when missing.
     */
    val MIGRATION_16_17 = object : Migration(16, 17) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Column names are collected once, and each wallpaper column is then checked on its
            // own. A table holding only some of them gets just the rest.
            val cols = mutableSetOf<String>()
            db.query("PRAGMA table_info(`chats`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                if (nameIndex >= 0) while (cursor.moveToNext()) cols.add(cursor.getString(nameIndex))
            }
            if ("wallpaper_preset_id" !in cols) db.execSQL("ALTER TABLE `chats` ADD COLUMN `wallpaper_preset_id` TEXT")
            if ("wallpaper_color" !in cols) db.execSQL("ALTER TABLE `chats` ADD COLUMN `wallpaper_color` TEXT")
            if ("wallpaper_image_url" !in cols) db.execSQL("ALTER TABLE `chats` ADD COLUMN `wallpaper_image_url` TEXT")
        }
    }

    /**
     * v17 -> v18: adds `is_round` to `attachments` (NOT NULL DEFAULT 0), only when missing.
     */
    val MIGRATION_17_18 = object : Migration(17, 18) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val cols = mutableSetOf<String>()
            db.query("PRAGMA table_info(`attachments`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                if (nameIndex >= 0) while (cursor.moveToNext()) cols.add(cursor.getString(nameIndex))
            }
            // SQLite allows ADD COLUMN NOT NULL only with a non-null default. Every existing
            // attachment row reads 0 here.
            if ("is_round" !in cols) db.execSQL("ALTER TABLE `attachments` ADD COLUMN `is_round` INTEGER NOT NULL DEFAULT 0")
        }
    }

    /** v18 -> v19: adds the `user_prefs` key-value table. */
    val MIGRATION_18_19 = object : Migration(18, 19) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // `key` is the primary key, so each preference has exactly one row.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `user_prefs` " +
                    "(`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))",
            )
        }
    }

    /** v19 -> v20: adds the nullable `poll_json` column to `messages`, only when missing. */
    val MIGRATION_19_20 = object : Migration(19, 20) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val cols = mutableSetOf<String>()
            db.query("PRAGMA table_info(`messages`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                if (nameIndex >= 0) while (cursor.moveToNext()) cols.add(cursor.getString(nameIndex))
            }
            if ("poll_json" !in cols) db.execSQL("ALTER TABLE `messages` ADD COLUMN `poll_json` TEXT")
        }
    }

    /** v20 -> v21: adds the nullable `checklist_json` column to `messages`, only when missing. */
    val MIGRATION_20_21 = object : Migration(20, 21) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val cols = mutableSetOf<String>()
            db.query("PRAGMA table_info(`messages`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                if (nameIndex >= 0) while (cursor.moveToNext()) cols.add(cursor.getString(nameIndex))
            }
            if ("checklist_json" !in cols) db.execSQL("ALTER TABLE `messages` ADD COLUMN `checklist_json` TEXT")
        }
    }

    /** v21 -> v22: adds the nullable `geo_json` column to `messages`, only when missing. */
    val MIGRATION_21_22 = object : Migration(21, 22) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val cols = mutableSetOf<String>()
            db.query("PRAGMA table_info(`messages`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                if (nameIndex >= 0) while (cursor.moveToNext()) cols.add(cursor.getString(nameIndex))
            }
            if ("geo_json" !in cols) db.execSQL("ALTER TABLE `messages` ADD COLUMN `geo_json` TEXT")
        }
    }

    /** v22 -> v23: adds the nullable `call_json` column to `messages`, only when missing. */
    val MIGRATION_22_23 = object : Migration(22, 23) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val cols = mutableSetOf<String>()
            db.query("PRAGMA table_info(`messages`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                if (nameIndex >= 0) while (cursor.moveToNext()) cols.add(cursor.getString(nameIndex))
            }
            if ("call_json" !in cols) db.execSQL("ALTER TABLE `messages` ADD COLUMN `call_json` TEXT")
        }
    }

    /** v23 -> v24: adds the `chat_drafts` table, the compose draft persisted per chat. */
    val MIGRATION_23_24 = object : Migration(23, 24) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // trimIndent only strips the leading margin; SQLite ignores the remaining whitespace
            // and newlines.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `chat_drafts` (
                    `chat_id` TEXT NOT NULL,
                    `text` TEXT NOT NULL,
                    `updated_at` INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(`chat_id`)
                )
                """.trimIndent(),
            )
        }
    }

    /**
     * v24 -> v25: adds the `chat_prefetch_state` table, a per-chat history-prefetch cursor
     * (`chat_id`, `oldest_ts`, `done`).
     */
    val MIGRATION_24_25 = object : Migration(24, 25) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // `oldest_ts` is nullable TEXT. `done` is an INTEGER flag that starts at 0 for every
            // new row.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `chat_prefetch_state` (
                    `chat_id` TEXT NOT NULL,
                    `oldest_ts` TEXT,
                    `done` INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(`chat_id`)
                )
                """.trimIndent(),
            )
        }
    }

    /**
     * Room chains these steps by start and end version. A gap between two versions leaves
     * databases below it with no path to the current schema. The last step's end version must
     * equal the database version declared to Room.
     */
    val ALL: Array<Migration> = arrayOf(
        MIGRATION_1_2,
        MIGRATION_2_3,
        MIGRATION_3_4,
        MIGRATION_4_5,
        MIGRATION_5_6,
        MIGRATION_6_7,
        MIGRATION_7_8,
        MIGRATION_8_9,
        MIGRATION_9_10,
        MIGRATION_10_11,
        MIGRATION_11_12,
        MIGRATION_12_13,
        MIGRATION_13_14,
        MIGRATION_14_15,
        MIGRATION_15_16,
        MIGRATION_16_17,
        MIGRATION_17_18,
        MIGRATION_18_19,
        MIGRATION_19_20,
        MIGRATION_20_21,
        MIGRATION_21_22,
        MIGRATION_22_23,
        MIGRATION_23_24,
        MIGRATION_24_25,
    )
}
