/*
 * RuStore SDK stand-in (stubs/rustore), not the vendor's code: the SDK is not served here, so this
 * holds only what the app calls, written from those callers.
 */
package ru.rustore.sdk.core.tasks

/**
 * Result of an asynchronous SDK call. The stand-in completes every task before handing it out,
 * so listeners run at once, on the thread that adds them; a cancelled task calls no listener.
 */
class Task<T> internal constructor(
    private val value: T?,
    private val error: Throwable?,
) {
    @Volatile
    private var cancelled = false

    /** Calls [listener] with the result if the task succeeded and was not cancelled. */
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (!cancelled && error == null) listener(value as T)
        return this
    }

    /** Calls [listener] with the failure if the task failed and was not cancelled. */
    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> {
        val failure = error
        if (!cancelled && failure != null) listener(failure)
        return this
    }

    /** Drops the listeners added after this call. */
    fun cancel() {
        cancelled = true
    }

    internal companion object {
        fun <T> succeeded(value: T): Task<T> = Task(value, null)

        fun <T> failed(error: Throwable): Task<T> = Task(null, error)
    }
}
