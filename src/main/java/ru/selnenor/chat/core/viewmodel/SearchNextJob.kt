/*
 * Moves search navigation to the hit given by next.
 */
package ru.selnenor.chat.core.viewmodel

private class SearchNextJob(
 private val viewModel: BaseChatDetailViewModel,
 private val next: Int) {
  suspend operator fun invoke() {
    viewModel.navigateToSearchHit(next)
  }
}
