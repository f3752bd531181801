package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import ru.selnenor.chat.core.media.ChatMediaKind
import ru.selnenor.chat.core.model.Message

/**
 * Checks video messages without a media URL for a local copy, once per message id. Messages
 * found locally are marked as locally archived; the rest get a re-upload request.
 */
internal class LocalArchiveProbeCollector(
	private val model: BaseChatDetailViewModel,
) : FlowCollector<List<Message>> {
	override suspend fun emit(value: List<Message>) {
		// Without a download manager, nothing is probed or marked.
		val manager = model.mediaDownloadManager ?: return
		// add returns false for an already probed id, so each id is checked at most once. Ids are
		// marked before the lookup, so an id whose lookup fails is not retried.
		val candidates =
			value.filter {
				(it.mediaUrl.isNullOrBlank() && !it.isDeleted) &&
					model.resolveRenderableMediaKind(it) == ChatMediaKind.Video
			}.filter { model.localArchiveProbed.add(it.id) }
		if (candidates.isEmpty()) return
		// Local file lookups run on the IO dispatcher.
		val matches = withContext(Dispatchers.IO) { FindLocalArchiveMatches(candidates, manager).run() }
		model.logBase(
			"iNow",
			"event=media_local_archive_probe checked=${candidates.size} found=${matches.size} " +
				"sample=${matches.take(3).joinToString(",") { it.take(8) }}",
		)
		// Candidates without a local copy are requested for re-upload.
		val confirmedIds = matches.toHashSet()
		candidates.asSequence()
			.map { it.id }
			.filterNot(SetContainsFunction(confirmedIds))
			.forEach { manager.requestReupload(it) }
		// Re-upload requests are sent before this point, so they still go out when no local copy
		// was found.
		if (matches.isEmpty()) return
		model._uiState.value =
			model._uiState.value.copy(
				locallyArchivedMediaIds = model._uiState.value.locallyArchivedMediaIds + matches,
			)
	}
}
