/*
 * Lists status durations, each pairing a label resource with its length in hours.
 */
package ru.selnenor.ui.profile

import ru.selnenor.R

enum class EmojiStatusDuration(
    val labelRes: Int,
    val hours: Long?, // null = navsegda
) {
    /**
     * Null hours means the status never expires.
     */
    FOREVER(R.string.emoji_status_duration_forever, null),
    ONE_HOUR(R.string.emoji_status_duration_one_hour, 1L),
    EIGHT_HOURS(R.string.emoji_status_duration_eight_hours, 8L),
    TWO_DAYS(R.string.emoji_status_duration_two_days, 48L);
}
