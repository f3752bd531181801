package ru.selnenor.chat.core.viewmodel

/**
 * Premium upsell raised by a translation request: the server's [reason] and the plan it asks
 * for, both empty when the server gave none.
 */
data class TranslateUpsell(
    val reason: String,
    val requiredPlan: String,
)
