/*
 * Wraps setMemberSearchQuery as a callback that receives each new query string.
 */
package ru.selnenor.ui.chats

internal class MemberSearchQueryHandler(private val viewModel: ChatDetailViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setMemberSearchQuery(query)
    }
}
