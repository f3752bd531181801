package ru.selnenor.chat.core.media

import java.util.concurrent.atomic.AtomicReference

/**
 * A value shared between the download worker and its readers, with the get/set of an atomic
 * reference. Used by [MediaDownloadOp] for values that can be written once from another thread,
 * such as the error message or the gallery copy.
 */
class AtomicReferenceLike<T>(initial: T) {
    private val ref = AtomicReference(initial)

    fun get(): T = ref.get()

    fun set(value: T) {
        ref.set(value)
    }

    /** Sets [value] only when the current value is [expected]; true when it was set. */
    fun compareAndSet(expected: T, value: T): Boolean = ref.compareAndSet(expected, value)

    override fun toString(): String = "AtomicReferenceLike(${ref.get()})"
}
