/*
 * Holds a suspend block and runs it when invoked.
 */
package ru.selnenor.chat.core.database

private class MessageWriterRunInTransaction2<T>(private val block: suspend () -> T) {
    suspend operator fun invoke(): T {
        return block()
    }
}
