package ru.selnenor.chat.ui.util

import androidx.compose.ui.unit.IntSize

/** Последние запомненные размер и Y-позиция. */
internal class ForensicsState {
    /**
     * Both fields stay null until a value is first recorded, so null means nothing has been
     * remembered yet.
     */
    var lastSize: IntSize? = null
    var lastY: Int? = null
}
