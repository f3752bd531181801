/*
 * Wraps Compose State holders for a floating chat date pill and exposes their values through
 * getters, so each access reads the current State value rather than a stored copy.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.State

@Immutable
class ChatFloatingDateState
    internal constructor(
        private val labelDayState: State<Long?>,
        private val coveredDayState: State<Long?>,
        private val pushOffsetState: State<Float>,
        private val scrollActiveState: State<Boolean>,
    ) {
        /**
         * Day epoch для текста пилюли.
         */
        val labelDay: Long? get() = labelDayState.value

        /**
         * День пилюли, пока она видна.
         */
        val coveredDay: Long? get() = coveredDayState.value

        val scrollActive: Boolean get() = scrollActiveState.value

        fun pushOffsetPx(): Float = pushOffsetState.value

        // True only while the visible pill covers this same day, e.g. coveredDay 19000 and
        // epochDay 19000; a null coveredDay never equals a Long.
        fun hidesHeader(epochDay: Long): Boolean = coveredDayState.value == epochDay
    }
