/*
 * Opens a one-to-one chat with a target user by writing a navigation request into the view model's
 * UI state. The block is a suspend function over a CoroutineScope, and with no repository it does
 * nothing. A locally stored room navigates at once while the scope launches the server call.
 * Otherwise the server call is awaited, and a failure only logs, leaving the state untouched.
 */
package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.selnenor.chat.core.repository.ChatRepository

/**
 * Открыть чат 1-на-1: сначала локальная БД — без сети, иначе [ChatRepository.getOrCreatePrivateRoom].
 */
    internal class OpenPrivateChatBlock(
        private val model: BaseChatDetailViewModel,
        private val targetUserId: String,
        private val userName: String,
    ) : suspend (CoroutineScope) -> Unit {

        /**
         * Both paths end in the same state update, log line and prefetch enqueue; they differ only
         * in whether the server call is awaited before navigating.
         */
        override suspend fun invoke(scope: CoroutineScope) {
            val repo = model.chatRepository
            if (repo == null) {
                return
            }
            val room = repo.findLocalPrivateRoomWith(targetUserId)
            if (room != null) {
                // The title falls back from the room name to the passed user name, then to a fixed
                // string; for example, a room name of "  " and a user name of "" both count as
                // blank, giving "Чат".
                val displayName = room.name
                    .takeIf { it.isNotBlank() }
                    ?: userName.takeIf { it.isNotBlank() }
                        ?: "Чат"
                // The state is read and replaced as a copy, so every field other than
                // navigateToChat keeps its current value.
                model._uiState.value =
                    model._uiState.value.copy(
                        navigateToChat =
                            NavigateToChatData(
                                roomId = room.id,
                                title = displayName,
                            ),
                    )
                // Only the first 8 characters of each id go into the log, and the title only by
                // its length.
                model.logBase(
                    "iNow",
                    "event=navigate_to_private_chat_instant " +
                        "target_user_id_prefix=${targetUserId.take(8)} " +
                        "room_id=${room.id.take(8)} title_len=${displayName.length}",
                )
                // Prefetch is skipped when the model has no prefetch manager.
                model.chatPrefetchManager?.enqueue(roomId = room.id)
                // Локальная комната найдена: переходим сразу, серверный вызов — в фоне.
                scope.launch { repo.getOrCreatePrivateRoom(targetUserId) }
                return
            }
            model.logBase(
                "iNow",
                "event=open_private_chat_rest_fallback target_user_id_prefix=${targetUserId.take(8)}",
            )
            // The catch covers exceptions thrown by the call or inside the fold lambdas; like a
            // failed Result, it only logs, and no navigation happens.
            try {
                val result = repo.getOrCreatePrivateRoom(targetUserId)
                result.fold(
                    onSuccess = { room ->
                        val displayName = room.name
                            .takeIf { it.isNotBlank() }
                            ?: userName.takeIf { it.isNotBlank() }
                                ?: "Чат"
                        model._uiState.value =
                            model._uiState.value.copy(
                                navigateToChat =
                                    NavigateToChatData(
                                        roomId = room.id,
                                        title = displayName,
                                    ),
                            )
                        model.logBase(
                            "iNow",
                            "event=navigate_to_private_chat target_user_id_prefix=${targetUserId.take(8)} room_id=${room.id.take(8)} room_type=${room.type} title_len=${displayName.length}",
                        )
                        model.chatPrefetchManager?.enqueue(roomId = room.id)
                    },
                    onFailure = { error ->
                        model.logBase(
                            "iNow",
                            "event=open_private_chat_failed target_user_id_prefix=${targetUserId.take(8)} message=${error.message}",
                        )
                    },
                )
            } catch (e: Exception) {
                model.logBase(
                    "iNow",
                    "event=open_private_chat_exception " +
                        "type=${e::class.java.simpleName} message=${e.message}",
                )
            }
        }
    }
