/*
 * Binds one pending attachment to a removal callback. Invoking it passes that attachment's localId
 * to onRemove.
 */
package ru.selnenor.chat.ui.components

import ru.selnenor.chat.core.model.PendingChatAttachment

internal class AttachmentRemoveAction(
    private val onRemove: (String) -> Unit,
    private val item: PendingChatAttachment,
) {
    operator fun invoke() {
        onRemove(item.localId)
    }
}
