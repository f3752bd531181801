/*
 * Opens the chat-core store as an encrypted Room database. build loads the SQLCipher native
 * library once per process, fetches the passphrase from DbKeyManager, wires it into SQLCipher's
 * open helper, registers every migration and enables write-ahead logging. The flag
 * sqlcipherLibsLoaded is the only shared state: it is set before the load is tried and reset if
 * the load fails. The DAO accessors are abstract, and Room generates their implementations when
 * the database is built.
 */
package ru.selnenor.chat.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.util.concurrent.atomic.AtomicBoolean
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import ru.selnenor.chat.core.database.dao.AttachmentDao
import ru.selnenor.chat.core.database.dao.ChatDao
import ru.selnenor.chat.core.database.dao.ChatDraftDao
import ru.selnenor.chat.core.database.dao.ChatFolderDao
import ru.selnenor.chat.core.database.dao.ChatPrefetchStateDao
import ru.selnenor.chat.core.database.dao.ChatStateDao
import ru.selnenor.chat.core.database.dao.MessageDao
import ru.selnenor.chat.core.database.dao.MessageReactionDao
import ru.selnenor.chat.core.database.dao.MessageTranslationDao
import ru.selnenor.chat.core.database.dao.OutboxDao
import ru.selnenor.chat.core.database.dao.ScheduledMessageDao
import ru.selnenor.chat.core.database.dao.SyncStateDao
import ru.selnenor.chat.core.database.dao.UserPrefDao
import ru.selnenor.chat.core.database.entity.AttachmentEntity
import ru.selnenor.chat.core.database.entity.ChatDraftEntity
import ru.selnenor.chat.core.database.entity.ChatEntity
import ru.selnenor.chat.core.database.entity.ChatFolderEntity
import ru.selnenor.chat.core.database.entity.ChatPrefetchStateEntity
import ru.selnenor.chat.core.database.entity.ChatStateEntity
import ru.selnenor.chat.core.database.entity.MessageEntity
import ru.selnenor.chat.core.database.entity.MessageReactionEntity
import ru.selnenor.chat.core.database.entity.MessageTranslationEntity
import ru.selnenor.chat.core.database.entity.OutboxEntity
import ru.selnenor.chat.core.database.entity.ScheduledMessageEntity
import ru.selnenor.chat.core.database.entity.SyncStateEntity
import ru.selnenor.chat.core.database.entity.UserPrefEntity
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.security.DbKeyManager

/**
 * Root Room database for chat-core (SQLCipher-backed).
 */
@Database(
    entities = [
        ChatEntity::class,
        MessageEntity::class,
        SyncStateEntity::class,
        AttachmentEntity::class,
        OutboxEntity::class,
        MessageReactionEntity::class,
        ChatDraftEntity::class,
        ChatStateEntity::class,
        ScheduledMessageEntity::class,
        UserPrefEntity::class,
        MessageTranslationEntity::class,
        ChatFolderEntity::class,
        ChatPrefetchStateEntity::class,
    ],
    version = AppChatDatabase.SCHEMA_VERSION,
    exportSchema = false,
)
/**
 * Room schema for chat-core. The version is SCHEMA_VERSION, and each
 * step needs a migration in ChatDbMigrations.ALL.
 */
abstract class AppChatDatabase : RoomDatabase() {
    /**
     * Each accessor returns the Room-generated DAO bound to this database instance, so all DAOs
     * share its connection pool and transactions.
     */
    abstract fun chatDao(): ChatDao
    abstract fun messageDao(): MessageDao
    abstract fun syncStateDao(): SyncStateDao
    abstract fun attachmentDao(): AttachmentDao
    abstract fun outboxDao(): OutboxDao
    abstract fun messageReactionDao(): MessageReactionDao
    abstract fun chatDraftDao(): ChatDraftDao
    abstract fun messageTranslationDao(): MessageTranslationDao
    abstract fun chatStateDao(): ChatStateDao
    abstract fun scheduledMessageDao(): ScheduledMessageDao
    abstract fun userPrefDao(): UserPrefDao
    abstract fun chatFolderDao(): ChatFolderDao
    abstract fun chatPrefetchStateDao(): ChatPrefetchStateDao

    companion object {
        /**
         * Raising this number needs a matching migration in ChatDbMigrations.ALL, or opening an
         * older file fails with no migration path for that step.
         */
        const val SCHEMA_VERSION = 25
        const val DB_NAME = "chat.db"

        private const val TAG = "AppChatDatabase"
        /**
         * Process-wide guard so System.loadLibrary runs at most once per successful load, however
         * many databases are built.
         */
        private val sqlcipherLibsLoaded = AtomicBoolean(false)

        /**
         * Callers must call build once and keep the returned instance. dbName defaults to DB_NAME,
         * and another name gives a separate file with the same schema.
         */
        internal fun build(
            context: Context,
            keyManager: DbKeyManager,
            logger: ChatCoreLogger = ChatCoreLogger.AndroidLogger,
            dbName: String = DB_NAME,
        ): AppChatDatabase {
            // The native library must be loaded before SQLCipher classes open the file, so this
            // runs before any factory or builder call.
            ensureSqlcipherLoaded(logger)
            // The passphrase comes from keyManager and is passed to the factory, which uses it as
            // the key for this file.
            val passphrase = keyManager.getOrCreatePassphrase()
            val factory = SupportOpenHelperFactory(passphrase, null, true)
            // latency_ms measures the whole builder chain, from this point until build() returns.
            val openStartedAt = System.currentTimeMillis()
            // applicationContext is used so the long-lived database does not hold on to an
            // Activity or other short-lived context.
            val db = Room.databaseBuilder(
                context.applicationContext,
                AppChatDatabase::class.java,
                dbName,
            )
                .openHelperFactory(factory)
                .addMigrations(*ChatDbMigrations.ALL)
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .build()
            // Logged as key=value pairs. The version is the compiled SCHEMA_VERSION, not a value
            // read from the file.
            logger.i(
                TAG,
                "event=chat_db_opened name=$dbName version=$SCHEMA_VERSION journal_mode=WAL latency_ms=${System.currentTimeMillis() - openStartedAt}",
            )
            return db
        }

        /**
         * Loads the library on the first call and makes every later call return at once. A failed
         * load leaves the guard unset.
         */
        private fun ensureSqlcipherLoaded(logger: ChatCoreLogger) {
            // compareAndSet lets only the caller that flips false to true go on to load the
            // library.
            if (!sqlcipherLibsLoaded.compareAndSet(false, true)) return
            val loadStartedAt = System.currentTimeMillis()
            try {
                System.loadLibrary("sqlcipher")
                logger.i(
                    TAG,
                    "event=sqlcipher_libs_loaded latency_ms=${System.currentTimeMillis() - loadStartedAt}",
                )
            } catch (e: Throwable) {
                // The guard is reset so a later build can try the load again instead of skipping
                // it.
                sqlcipherLibsLoaded.set(false)
                logger.e(
                    TAG,
                    "event=sqlcipher_libs_load_failed type=${e::class.java.simpleName} message=${e.message}",
                )
                // The error is rethrown, so build fails and no database is created.
                throw e
            }
        }
    }
}
