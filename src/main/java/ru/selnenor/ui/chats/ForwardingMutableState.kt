package ru.selnenor.ui.chats

import androidx.compose.runtime.MutableState

/**
 * A [MutableState] view of state owned elsewhere: reads go to [read] and writes to [write]. It
 * lets a screen that keeps a flag as a value and a setter hand it to content written against
 * MutableState, with the caller's state staying the only copy.
 */
internal class ForwardingMutableState<T>(
    private val read: () -> T,
    private val write: (T) -> Unit,
) : MutableState<T> {
    override var value: T
        get() = read()
        set(value) = write(value)

    override fun component1(): T = value

    override fun component2(): (T) -> Unit = write
}
