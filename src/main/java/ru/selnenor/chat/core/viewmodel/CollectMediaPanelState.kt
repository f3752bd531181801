/*
 * Hands each shared-media tab state emission to a collector bound to this view model.
 */
package ru.selnenor.chat.core.viewmodel

internal suspend fun BaseChatDetailViewModel.collectMediaPanelState(controller: SharedMediaTabsController) {
    controller.state.collect(SharedMediaTabsCollector(this))
}
