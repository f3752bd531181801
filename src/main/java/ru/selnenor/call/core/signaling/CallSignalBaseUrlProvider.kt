package ru.selnenor.call.core.signaling

/**
 * Провайдер базового URL для signaling.
 */
fun interface CallSignalBaseUrlProvider {
    /** Текущий базовый URL. */
    fun baseUrl(): String
}
