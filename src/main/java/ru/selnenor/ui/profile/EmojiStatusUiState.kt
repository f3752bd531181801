package ru.selnenor.ui.profile

/**
 * premiumRequired and saveFailed stay set until consumePremiumRequired or consumeError clears
 * them.
 */
data class EmojiStatusUiState(
    /** Tekushchii postavlennyi emodzi; pusto = net. */
    val current: String = "",
    /** Premium-guard: Set dostupen tolko Premium. */
    val isPremium: Boolean = false,
    /** Vybrannyi srok deistviya; po umolchaniyu — navsegda. */
    val duration: EmojiStatusDuration = EmojiStatusDuration.FOREVER,
    /** Idet sokhranenie. */
    val isSaving: Boolean = false,
    /** Free-polzovatel pytalsya postavit status ili server potreboval Premium — nuzhen paywall. */
    val premiumRequired: Boolean = false,
    /** Sokhranenie ne udalos (NE premium) — signal pokazat oshibku. */
    val saveFailed: Boolean = false,
)
