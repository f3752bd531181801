/*
 * Adds the copied voice file's absolute path, keyed by its message id, to the UI state's
 * cachedMediaPaths. PersistOwnVoiceRecordingBlock runs this on Dispatchers.Main after copying, so
 * the UI can play the local copy.
 */
package ru.selnenor.chat.core.viewmodel

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Своё голосовое после копии: добавить путь копии в cachedMediaPaths. */
    internal class PersistOwnVoiceRecordingWithContext(
        private val model: BaseChatDetailViewModel,
        private val messageId: String,
        private val target: File,
    ) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            model._uiState.value =
                model._uiState.value.copy(
                    cachedMediaPaths =
                        model._uiState.value.cachedMediaPaths +
                            (messageId to target.absolutePath),
                )
        }
    }
