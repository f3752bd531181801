package ru.selnenor.chat.core.viewmodel

/**
 * Thrown by a premium-only action (translation, transcription, premium reactions) when the user
 * has no subscription. [reason] and [requiredPlan] come from the server and may be absent.
 */
class PremiumRequiredException(
    val reason: String? = null,
    val requiredPlan: String? = null,
) : Exception("premium required: ${reason ?: "unknown"}")
