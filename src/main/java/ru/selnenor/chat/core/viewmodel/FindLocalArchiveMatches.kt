package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.media.MediaDownloadManager
import ru.selnenor.chat.core.model.Message

/**
 * Collects the ids of the given messages that already have a local video copy.
 */
internal class FindLocalArchiveMatches(
	private val candidates: List<Message>,
	private val manager: MediaDownloadManager,
) {
	suspend fun run() =
		buildList {
			// A lookup that throws or returns null counts as having no local copy.
			candidates.forEach { message ->
				if (runCatching { manager.getLocalContentUri(message.id, "video") }
					.getOrNull() != null
				) {
					add(message.id)
				}
			}
		}
}
