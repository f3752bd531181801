package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The text of the message being typed, taken from each [BaseChatDetailViewModel._uiState] value.
 */
@Suppress("MatchingDeclarationName")
internal class MessageTextFlow(private val upstream: Flow<BaseChatDetailUiState>) : Flow<String> {
	override suspend fun collect(collector: FlowCollector<String>) {
		// Each collect starts its own upstream collection and wraps only that collector.
		upstream.collect(MessageTextMapCollector(collector))
	}
}
