/*
 * Backend stand-in (stubs/backend), not the product's server: an account.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/**
 * One account: profile, family role (`parent`, `child` or `bot`), privacy, blocking, premium,
 * emoji status and the global wallpaper.
 */
class UserAccount(val id: String, val email: String, var role: String, val createdAt: Instant) {
    var displayName = ""
    var name = ""
    var lastName = ""
    var username = ""
    var phone = ""
    var phoneVisible = false
    var birthDate = ""
    var birthDateVisible = false
    var about = ""
    var avatarIcon = ""
    var avatarUrl: String? = null
    var onboarded = false
    var isBot = false
    var deleted = false

    /** Only a test sets this: the premium test grant answers a test account alone. */
    var isTestAccount = false
    var premiumUntil: Instant? = null
    var premiumTier: String? = null
    var emojiStatus = ""
    var emojiStatusExpiresAt: Instant? = null
    var lastSeenAt: Instant? = null
    var childPin: String? = null
    var wallpaperPreset = ""
    var wallpaperColor = ""
    var wallpaperImage = ""

    /** Privacy values (`everybody`, `contacts`, `nobody`) by category, with the app's defaults. */
    val privacy = linkedMapOf(
        "last_seen" to "everybody",
        "calls" to "everybody",
        "read_receipts" to "everybody",
        "phone" to "everybody",
        "voice_messages" to "everybody",
        "findable_by_name" to "nobody",
    )

    /** Per category: target user id to kind (`allow` or `deny`). */
    val privacyExceptions = HashMap<String, LinkedHashMap<String, String>>()

    /** Users this account blocked, with the time. */
    val blocked = LinkedHashMap<String, Instant>()

    fun isPremium(now: Instant): Boolean = premiumUntil?.isAfter(now) == true

    /** The emoji status unless it expired. */
    fun activeEmoji(now: Instant): String = if (emojiStatusExpiresAt?.isAfter(now) != false) emojiStatus else ""

    /** The name shown to others. */
    fun label(): String = displayName
        .ifBlank { listOf(name, lastName).filter { it.isNotBlank() }.joinToString(" ") }
        .ifBlank { username }
        .ifBlank { email.substringBefore('@') }
}
