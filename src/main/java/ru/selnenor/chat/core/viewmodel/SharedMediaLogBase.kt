/*
 * Exposes this view model's logBase as a plain two-string logging function.
 */
package ru.selnenor.chat.core.viewmodel

internal fun BaseChatDetailViewModel.sharedMediaLogBase(): (String, String) -> Unit = this::logBase
