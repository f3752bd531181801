package ru.selnenor.chat.core.media

/**
 * Лимиты отправки вложений (байты), длительность голоса и видеосообщения (секунды).
 * Голос: без Premium — до 5 мин; с Premium — до 30 мин. Видеосообщение — 60 с.
 */
object MediaSizeLimits {
    const val MAX_CHAT_IMAGE_BYTES = 25L * 1024L * 1024L // 25 MB
    const val MAX_CHAT_VIDEO_BYTES = 500L * 1024L * 1024L // 500 MB
    const val MAX_CHAT_VOICE_BYTES = 50L * 1024L * 1024L // 50 MB
    /**
     * 2 × 1024³ = 2,147,483,648 bytes, which is above Int.MAX_VALUE. The L suffixes keep the
     * product in Long.
     */
    const val MAX_CHAT_VIDEO_BYTES_PREMIUM = 2L * 1024L * 1024L * 1024L
    const val MAX_CHAT_VOICE_BYTES_PREMIUM = 100L * 1024L * 1024L

    /** Длительность голосового без Premium: до 5 минут */
    const val MAX_VOICE_DURATION_SEC_FREE = 5 * 60

    /** Длительность голосового с Premium: до 30 минут */
    const val MAX_VOICE_DURATION_SEC_PREMIUM = 30 * 60

    const val MAX_VIDEO_NOTE_DURATION_SEC_FREE = 60
    /**
     * This is the same 60 s as the free limit, so Premium does not lengthen video notes.
     */
    const val MAX_VIDEO_NOTE_DURATION_SEC_PREMIUM = 60

    /**
     * The type is matched ignoring case, so "VIDEO" with Premium gives 2 GiB. Any other or unknown
     * type gets the image limit.
     */
    fun maxBytesFor(mediaType: String, isPremium: Boolean = false): Long =
        when (mediaType.lowercase()) {
            "video" -> if (isPremium) MAX_CHAT_VIDEO_BYTES_PREMIUM else MAX_CHAT_VIDEO_BYTES
            "voice" -> if (isPremium) MAX_CHAT_VOICE_BYTES_PREMIUM else MAX_CHAT_VOICE_BYTES
            else -> MAX_CHAT_IMAGE_BYTES
        }

    fun maxVoiceDurationSecFor(isPremium: Boolean = false): Int =
        if (isPremium) MAX_VOICE_DURATION_SEC_PREMIUM else MAX_VOICE_DURATION_SEC_FREE

    fun maxVideoNoteDurationSecFor(isPremium: Boolean = false): Int =
        if (isPremium) MAX_VIDEO_NOTE_DURATION_SEC_PREMIUM else MAX_VIDEO_NOTE_DURATION_SEC_FREE
}
