package ru.selnenor.chat.core.viewmodel

/**
 * Compile-time constant, so it is inlined into callers; changing it means recompiling them.
 */
const val VOICE_DRAFT_SOURCE_ID = "voice_draft_preview"
