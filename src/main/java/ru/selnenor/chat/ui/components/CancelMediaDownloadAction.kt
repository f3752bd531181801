/*
 * Forwards the given string, unchanged, to the supplied cancel-download callback.
 */
package ru.selnenor.chat.ui.components

private class CancelMediaDownloadAction(
    private val onCancelMediaDownload: (String) -> Unit,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        onCancelMediaDownload(it)
    }
}
