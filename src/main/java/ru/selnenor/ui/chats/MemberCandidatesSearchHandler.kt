/*
 * Wraps the view model's member candidate search as a no-argument callback.
 */
package ru.selnenor.ui.chats

internal class MemberCandidatesSearchHandler(private val viewModel: ChatDetailViewModel) : () -> Unit {
    override fun invoke() = viewModel.searchMemberCandidates()
}
