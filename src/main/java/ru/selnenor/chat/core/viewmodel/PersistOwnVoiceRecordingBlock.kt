package ru.selnenor.chat.core.viewmodel

import android.content.Context

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Копировать своё голосовое в chat_media; обновить путь в UI. */
    internal class PersistOwnVoiceRecordingBlock(
        private val context: Context,
        private val source: File,
        private val messageId: String,
        private val model: BaseChatDetailViewModel,
    ) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            // Any failure while creating the folder, copying, or updating state is only logged at
            // "w". The UI path then stays as it was.
            runCatching {
                // Копия в filesDir/chat_media под именем по messageId; не копируем повторно, если файл уже есть, не пуст и совпадает по размеру с исходником.
                val cacheDir = File(context.filesDir, "chat_media")
                cacheDir.mkdirs()
                // A source without an extension is stored as m4a. For example, "rec" becomes
                // "<id>_voice.m4a" and "rec.aac" becomes "<id>_voice.aac".
                val ext = source.extension.takeIf { it.isNotBlank() } ?: "m4a"
                val target = File(cacheDir, "${messageId}_voice.$ext")
                // An empty target, or one whose size differs from the source, counts as missing, so an interrupted copy is redone.
                if (!target.exists() || target.length() == 0L ||
                    (source.isFile && target.length() != source.length())
                ) {
                    source.copyTo(target, overwrite = true)
                }
                // The state update runs on Main; the copy above runs on the caller's dispatcher.
                withContext(Dispatchers.Main, PersistOwnVoiceRecordingWithContext(model, messageId, target))
                model.logBase(
                    "iNow",
                    "event=chat_voice_own_copy_ok message_id=${messageId} bytes=${target.length()}",
                )
            }.onFailure { e ->
                model.logBase(
                    "w",
                    "event=chat_voice_own_copy_failed message_id=${messageId} " +
                        "type=${e::class.java.simpleName} message=${e.message}",
                )
            }
        }
    }
