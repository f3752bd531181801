package ru.selnenor.chat.core.viewmodel

/** Loads the next older page of messages. */
internal class LoadMoreMessagesAction(
    private val viewModel: BaseChatDetailViewModel,
) {
    suspend operator fun invoke() {
        // Only forwards to the view model. This class keeps no state of its own.
        viewModel.loadOlderPageInternal()
    }
}
