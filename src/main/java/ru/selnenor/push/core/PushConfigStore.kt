/*
 * Suspending load, save and clear contract for one PushBootstrapConfig; the result of load may be
 * null.
 */
package ru.selnenor.push.core

interface PushConfigStore {
    suspend fun load(): PushBootstrapConfig?
    suspend fun save(config: PushBootstrapConfig)
    suspend fun clear()
}
