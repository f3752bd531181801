/*
 * Models the three outcomes of adding a reaction, including a premium-only refusal.
 */
package ru.selnenor.chat.core.model

/** Результат добавления реакции. */
sealed class AddReactionResult {
    data class Success(val reaction: MessageReaction) : AddReactionResult()
    object PremiumRequired : AddReactionResult()
    data class Error(val throwable: Throwable) : AddReactionResult()
}
