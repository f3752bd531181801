package ru.selnenor.chat.core.model

/**
 * A member's role in a group room; [wireName] is the value the server and ChatMember.role use.
 */
enum class GroupMemberRole(val wireName: String) {
    ADMIN("admin"),
    MEMBER("member"),
}
