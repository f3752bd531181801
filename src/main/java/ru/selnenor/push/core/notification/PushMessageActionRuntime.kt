/*
 * Holds the environment for the action receiver; until install runs, incoming actions are dropped.
 */
package ru.selnenor.push.core.notification

object PushMessageActionRuntime {
    @Volatile
    private var environment: PushMessageActionEnvironment? = null

    fun install(env: PushMessageActionEnvironment) {
        environment = env
    }

    fun environmentOrNull(): PushMessageActionEnvironment? = environment
}
