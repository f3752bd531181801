package ru.selnenor.push.core.flow

/** Ensures platform-specific push runtime is initialized and available before flow execution. */
interface PushRuntimeInitializer {
    /**
     * False stops registration before any token fetch; revoke ignores the result.
     */
    suspend fun ensureInitialized(): Boolean
}
