package ru.selnenor.chat.core.repository

import com.google.gson.JsonParser
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.Response
import ru.selnenor.chat.core.api.ChatHttpException
import ru.selnenor.chat.core.logging.ChatCoreLogger

private const val REST_TAG = "ChatRepository"

/**
 * Runs one Retrofit call and maps its outcome the way the repository's callers read it:
 * a 2xx answer gives its body (null for an empty or Unit body); any other status gives a
 * [ChatHttpException] whose message is the server's `error` code (for example `last_admin`,
 * `premium_required`), or `http_<code>` when the body carries none; a network failure stays an
 * [IOException], which the outbox treats as transient. Coroutine cancellation is rethrown.
 * Every failure is logged as `event=chat_rest_failed op=<op>`.
 */
internal suspend fun <T> restCall(
    logger: ChatCoreLogger,
    op: String,
    call: suspend () -> Response<T>,
): Result<T?> {
    val response = try {
        call()
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        logger.w(REST_TAG, "event=chat_rest_failed op=$op type=${e.javaClass.simpleName} message=${e.message}")
        return Result.failure(e)
    } catch (e: Exception) {
        logger.e(REST_TAG, "event=chat_rest_failed op=$op type=${e.javaClass.simpleName} message=${e.message}")
        return Result.failure(e)
    }
    if (response.isSuccessful) return Result.success(response.body())
    val code = response.code()
    val errorCode = runCatching { response.errorBody()?.string() }.getOrNull()?.let(::readErrorCode)
    logger.w(REST_TAG, "event=chat_rest_failed op=$op code=$code error=${errorCode ?: "none"}")
    return Result.failure(ChatHttpException(code, errorCode ?: "http_$code"))
}

/**
 * Same as [restCall] for calls whose body the caller needs: a 2xx answer without a body becomes
 * a [ChatHttpException] with the message `empty_body`.
 */
internal suspend fun <T : Any> restBody(
    logger: ChatCoreLogger,
    op: String,
    call: suspend () -> Response<T>,
): Result<T> = restCall(logger, op, call).fold(
    onSuccess = { body ->
        if (body != null) Result.success(body) else Result.failure(ChatHttpException(200, "empty_body"))
    },
    onFailure = { Result.failure(it) },
)

/**
 * True when the server refused the call because the user has no Premium: status 402 or the
 * `premium_required` error code.
 */
internal fun Throwable.isPremiumRequired(): Boolean =
    this is ChatHttpException && (code == 402 || message == "premium_required")

/**
 * True when the recipient's privacy settings refuse voice and video notes: a 403 whose error code
 * names voice messages.
 */
internal fun Throwable.isVoiceRestricted(): Boolean =
    this is ChatHttpException && code == 403 && message.orEmpty().startsWith("voice_messages")

/**
 * Reads `error` (or, failing that, `message`) from a JSON error body; null for any other shape.
 */
private fun readErrorCode(body: String): String? = runCatching {
    val root = JsonParser.parseString(body)
    if (!root.isJsonObject) return@runCatching null
    val obj = root.asJsonObject
    listOf("error", "message", "detail")
        .firstNotNullOfOrNull { key ->
            obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
        }
}.getOrNull()
