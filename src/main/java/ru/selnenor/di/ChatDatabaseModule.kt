/*
 * Exposes the chat core to Hilt's application-wide component. The logger adapter is the only
 * binding with logic. It forwards to LogCollector and sends info and warning messages that begin
 * with a listed event prefix through flagged calls. Every other provider reads a property of the
 * injected ChatCoreRuntime, so the runtime builds and owns those objects and this module only
 * hands them out. ChatCoreRuntime must be injectable for any of these bindings to resolve.
 */
package ru.selnenor.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import ru.selnenor.chat.core.database.AppChatDatabase
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.database.dao.AttachmentDao
import ru.selnenor.chat.core.database.dao.ChatDao
import ru.selnenor.chat.core.database.dao.ChatStateDao
import ru.selnenor.chat.core.database.dao.MessageDao
import ru.selnenor.chat.core.database.dao.MessageTranslationDao
import ru.selnenor.chat.core.database.dao.OutboxDao
import ru.selnenor.chat.core.database.dao.ScheduledMessageDao
import ru.selnenor.chat.core.database.dao.SyncStateDao
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.prefetch.ChatPrefetchManager
import ru.selnenor.chat.core.runtime.ChatCoreRuntime
import ru.selnenor.chat.core.scroll.ChatScrollPositionStore
import ru.selnenor.chat.core.security.DbKeyManager
import ru.selnenor.platform.core.logging.LogCollector

@Module
@InstallIn(SingletonComponent::class)
object ChatDatabaseModule {

    /**
     * Built once per application. The anonymous object keeps no state beyond the captured
     * LogCollector, so every ChatCoreLogger user shares the same routing rules.
     */
    @Provides
    @Singleton
    fun provideChatCoreLogger(logCollector: LogCollector): ChatCoreLogger = object : ChatCoreLogger {
        override fun i(tag: String, message: String) {
            // The prefix match is case-sensitive and anchored at the start. "event=outbox_retry"
            // takes the flagged branch, while "event=outbox" with no underscore, or "x
            // event=outbox_retry", falls through to plain logging.
            if (shouldSendToServer(message)) {
                // Matched info events go through iNow rather than i, with "Y" as the extra
                // argument.
                logCollector.iNow(tag, message, "Y")
            } else {
                logCollector.i(tag, message)
            }
        }

        // Uses the same prefix list as i, but matched warnings keep the w method and only add the
        // "Y" argument.
        override fun w(tag: String, message: String) {
            if (shouldSendToServer(message)) {
                logCollector.w(tag, message, "Y")
            } else {
                logCollector.w(tag, message)
            }
        }

        // Errors skip the prefix check, so they never carry the "Y" argument, whatever their text.
        override fun e(tag: String, message: String) {
            logCollector.e(tag, message)
        }

        // События с этими префиксами помечаются для отправки на сервер.
        private fun shouldSendToServer(message: String): Boolean =
            message.startsWith("event=prefetch_room_") ||
                message.startsWith("event=media_download_") ||
                message.startsWith("event=media_legacy_") ||
                message.startsWith("event=sync_dispatch_message_received") ||
                message.startsWith("event=sync_dispatch_message_applied") ||
                message.startsWith("event=scheduled_create_ok") ||
                message.startsWith("event=scheduled_refresh_ok") ||
                message.startsWith("event=ws_scheduled_") ||
                message.startsWith("event=repo_pin_room_") ||
                message.startsWith("event=repo_unpin_room_") ||
                message.startsWith("event=sync_dispatch_chat_pin_") ||
                message.startsWith("event=folder_refresh_") ||
                message.startsWith("event=folder_create_") ||
                message.startsWith("event=folder_update_") ||
                message.startsWith("event=folder_delete_") ||
                message.startsWith("event=folder_ws_") ||
                message.startsWith("event=mark_as_read_") ||
                message.startsWith("event=wallpaper_") ||
                message.startsWith("event=emoji_status_") ||
                message.startsWith("event=outbox_") ||
                message.startsWith("event=repo_rooms_pruned") ||
                message.startsWith("event=repo_room_removed_local") ||
                message.startsWith("event=watermark_hydrated") ||
                message.startsWith("event=chat_sync_catchup_coalesced") ||
                message.startsWith("event=chat_sync_catchup_passes")
    }

    /**
     * The key manager, database and writer are singleton-scoped, so Hilt reads each runtime
     * property once and reuses that object for every injection.
     */
    @Provides
    @Singleton
    fun provideDbKeyManager(runtime: ChatCoreRuntime): DbKeyManager = runtime.dbKeyManager

    @Provides
    @Singleton
    fun provideAppChatDatabase(runtime: ChatCoreRuntime): AppChatDatabase = runtime.database

    @Provides
    @Singleton
    fun provideMessageWriter(runtime: ChatCoreRuntime): MessageWriter = runtime.messageWriter

    /**
     * The DAO providers are unscoped. Hilt calls them on every injection and returns whatever the
     * runtime property yields at that moment, without caching it in this component.
     */
    @Provides
    fun provideMessageDao(runtime: ChatCoreRuntime): MessageDao = runtime.messageDao

    @Provides
    fun provideChatDao(runtime: ChatCoreRuntime): ChatDao = runtime.chatDao

    @Provides
    fun provideAttachmentDao(runtime: ChatCoreRuntime): AttachmentDao = runtime.attachmentDao

    @Provides
    fun provideChatStateDao(runtime: ChatCoreRuntime): ChatStateDao = runtime.chatStateDao

    @Provides
    fun provideSyncStateDao(runtime: ChatCoreRuntime): SyncStateDao = runtime.syncStateDao

    @Provides
    fun provideOutboxDao(runtime: ChatCoreRuntime): OutboxDao = runtime.outboxDao

    @Provides
    fun provideMessageTranslationDao(runtime: ChatCoreRuntime): MessageTranslationDao = runtime.messageTranslationDao

    @Provides
    fun provideScheduledMessageDao(runtime: ChatCoreRuntime): ScheduledMessageDao = runtime.scheduledMessageDao

    /**
     * The scroll position store and prefetch manager are singletons, so every screen that injects
     * them shares the one object first taken from the runtime.
     */
    @Provides
    @Singleton
    fun provideChatScrollPositionStore(runtime: ChatCoreRuntime): ChatScrollPositionStore = runtime.chatScrollPositionStore

    @Provides
    @Singleton
    fun provideChatPrefetchManager(runtime: ChatCoreRuntime): ChatPrefetchManager = runtime.chatPrefetchManager
}
