/*
 * Runs the first fetch of a chat room's newest messages against the view model's shared UI state,
 * then starts the follow-up loads. It marks the state as loading and asks the repository for a
 * page of up to 30 messages. On success it clears loading and selection, logs paint timing, marks
 * the room read and starts the pinned and member loads. On failure it switches to offline mode
 * when messages are already cached, or shows the error otherwise. In every case the finally block
 * reports first-REST completion, timed from loadStartedAt.
 */
package ru.selnenor.chat.core.viewmodel

import kotlin.collections.emptySet
import kotlin.text.take
import kotlinx.coroutines.flow.update

/** Initial message load, body of `BaseChatDetailViewModel.loadMessages`. */
internal class LoadMessagesAction(
    private val viewModel: BaseChatDetailViewModel,
    private val loadStartedAt: Long,
) {
    suspend operator fun invoke() {
        try {
            // Clears the offline and error flags up front, so a retry does not keep showing state
            // left by an earlier failure.
            viewModel._uiState.update { it.copy(isLoading = true, isOffline = false, error = null) }
            val roomId = viewModel._uiState.value.roomId
            viewModel.logBase(
                "i",
                "event=chat_load_start open_id=${viewModel.openId} room_id=$roomId elapsed_ms=${viewModel.elapsedMs()}"
            )

            val repo = viewModel.chatRepository
            // Without a repository nothing can be fetched, so loading is cleared and the method
            // returns early; the finally block still reports completion.
            if (repo == null) {
                viewModel.logBase(
                    "e",
                    "event=chat_load_failed open_id=${viewModel.openId} room_id=$roomId message=no_repository"
                )
                viewModel._uiState.update {
                    it.copy(isLoading = false)
                }
                return
            }

            // The hasMore flag in the response tells whether older pages remain for later paging.
            val result = repo.getMessages(roomId, limit = 30)
            result.fold(
                onSuccess = { response ->
                    val messages = response.messages ?: emptyList()
                    val hasMore = response.hasMore
                    viewModel._uiState.update {
                        // A fresh load drops any message selection made before it.
                        it.copy(
                            isLoading = false,
                            hasMore = hasMore,
                            selectedMessageIds = emptySet(),
                        )
                    }
                    // Time from load start to the first paint of the newest messages.
                    viewModel.logBase(
                        "iNow",
                        "event=chat_cold_start_first_message_painted open_id=${viewModel.openId} room_id=$roomId duration_ms=${System.currentTimeMillis() - loadStartedAt} elapsed_ms=${viewModel.elapsedMs()} count=${messages.size}"
                    )
                    viewModel.logBase(
                        "i",
                        "event=chat_load_success open_id=${viewModel.openId} room_id=$roomId count=${messages.size} has_more=$hasMore elapsed_ms=${viewModel.elapsedMs()}"
                    )
                    viewModel.markRoomAsRead("load")
                    // Follow-up loads run only after the newest page arrived.
                    viewModel.onInitialMessagesLoaded()
                    viewModel.loadPinnedMessages()
                    if (viewModel._uiState.value.members.isEmpty()) viewModel.loadMembers()
                },
                onFailure = { error ->
                    val hasCached = viewModel._uiState.value.messages.isNotEmpty()
                    viewModel._uiState.update {
                        // Offline mode applies only with cached messages. With 12 cached,
                        // isOffline is true and error is null. With none cached and the message
                        // "timeout", error becomes Raw("timeout"). A null error message leaves
                        // error null.
                        it.copy(
                            isLoading = false,
                            isOffline = hasCached,
                            error = if (!hasCached && error.message != null) {
                                ChatDetailNotice.Raw(error.message!!)
                            } else {
                                null
                            },
                        )
                    }
                    if (hasCached) {
                        viewModel.logBase(
                            "i",
                            "event=chat_load_offline_fallback open_id=${viewModel.openId} room_id=$roomId count=${viewModel._uiState.value.messages.size} elapsed_ms=${viewModel.elapsedMs()}"
                        )
                    } else {
                        viewModel.logBase(
                            "e",
                            "event=chat_load_failed open_id=${viewModel.openId} room_id=$roomId message=${error.message} elapsed_ms=${viewModel.elapsedMs()}"
                        )
                    }
                }
            )
        } catch (e: Exception) {
            // Exceptions thrown outside the Result, for example from the follow-up calls, are only
            // logged here, and UI state is left as it is.
            viewModel.logBase(
                "e",
                "event=chat_load_crash open_id=${viewModel.openId} type=${e::class.java.simpleName} message=${e.message}\n${e.stackTraceToString()}"
            )
        } finally {
            // The finally block runs on success, on failure, on a missing repository and on a
            // caught exception, so onFirstRestComplete is called once per invocation.
            val elapsedMs = viewModel.elapsedMs()
            viewModel.onFirstRestComplete(elapsedMs)
            // Logs only the first 8 characters of the room id. The duration counts from
            // loadStartedAt: a start of 1000 and a current time of 1450 give 450.
            viewModel.logBase(
                "iNow",
                "event=chat_first_rest_complete open_id=${viewModel.openId} room_id=${viewModel.roomId.take(8)} duration_ms=${System.currentTimeMillis() - loadStartedAt} elapsed_ms=$elapsedMs"
            )
        }
    }
}
