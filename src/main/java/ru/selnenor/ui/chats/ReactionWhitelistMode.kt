/*
 * Three-valued mode setting; declaration order fixes each constant's ordinal.
 */
package ru.selnenor.ui.chats

enum class ReactionWhitelistMode {
    AllAllowed,
    Whitelist,
    Disabled
}
