package ru.selnenor.data

// Aliases to the platform logging types.
typealias LogEntry = ru.selnenor.platform.core.logging.LogEntry
typealias LogCollector = ru.selnenor.platform.core.logging.LogCollector
/**
 * Callers in this package use these names for the platform logging types.
 */
typealias LogTransport = ru.selnenor.platform.core.logging.LogTransport
