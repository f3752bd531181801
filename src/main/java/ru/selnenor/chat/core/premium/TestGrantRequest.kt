package ru.selnenor.chat.core.premium

/** Тело test-grant запроса. */
data class TestGrantRequest(
    val days: Int,
    val tier: String,
)
