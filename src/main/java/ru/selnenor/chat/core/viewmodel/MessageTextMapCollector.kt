package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each UI state to its messageText and passes it downstream.
 */
@Suppress("MatchingDeclarationName")
internal class MessageTextMapCollector<T>(private val collector: FlowCollector<String>) :
	FlowCollector<T> {
	override suspend fun emit(value: T) {
		// This cast throws if an upstream value is not a BaseChatDetailUiState.
		collector.emit((value as BaseChatDetailUiState).messageText)
	}
}
