/*
 * Backend stand-in (stubs/backend), not the product's server: an HTTP error raised by a handler.
 */
package ru.selnenor.stub.backend

/**
 * Thrown by route handlers; the server answers [status] with `{"error": code, "message": ...}`.
 */
class ApiError(val status: Int, val code: String, message: String = code) : RuntimeException(message)
