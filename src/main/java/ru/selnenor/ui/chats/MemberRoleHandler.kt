/*
 * Wraps setMemberRole as a callback that takes a member id and a role string.
 */
package ru.selnenor.ui.chats

internal class MemberRoleHandler(private val viewModel: ChatDetailViewModel) : (String, String) -> Unit {
    override fun invoke(id: String, role: String) {
        viewModel.setMemberRole(id, role)
    }
}
