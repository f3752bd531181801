/*
 * Sends a read receipt for downloaded media without blocking the caller: markReceived returns at
 * once and the HTTP call runs in a background IO coroutine. The shared id set does two jobs. It
 * blocks duplicate sends, and when a send fails the id is taken out so a later call can try again.
 */
package ru.selnenor.chat.core.media

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.selnenor.chat.core.auth.TokenProvider
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.sync.ChatBaseUrlProvider

/**
 * [MediaReceiptSender]: POST /chat/messages/{msg_id}/received с Bearer access-token.
 *
 * In-process набор отправленных id предотвращает повторные сетевые вызовы в одной сессии.
 * При отсутствии токена, ошибке ответа или исключении id из набора удаляется, чтобы
 * следующий вызов повторил отправку.
 */
class HttpMediaReceiptSender(
    private val okHttp: OkHttpClient,
    private val tokenProvider: TokenProvider,
    private val baseUrlProvider: ChatBaseUrlProvider,
    private val logger: ChatCoreLogger,
) : MediaReceiptSender {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sentInThisSession = ConcurrentHashMap.newKeySet<String>()

    override fun markReceived(messageId: String) {
        // The atomic add both checks and reserves the id, so concurrent calls for one id launch a
        // single request, and calls made while that request is still running are ignored.
        if (!sentInThisSession.add(messageId)) return
        scope.launch {
            val token = tokenProvider.accessToken
            if (token.isNullOrBlank()) {
                logger.w(TAG, "event=media_download_receipt_skip_no_token msg_id=$messageId")
                sentInThisSession.remove(messageId)
                return@launch
            }
            // Trimming the trailing slash means a base URL that ends in "/" still gives a single
            // slash before "chat".
            val url = baseUrlProvider.baseUrl().trimEnd('/') +
                "/chat/messages/$messageId/received"
            val request = Request.Builder()
                .url(url)
                .post(EMPTY_BODY)
                .header("Authorization", "Bearer $token")
                .build()
            try {
                // execute blocks, which is acceptable on Dispatchers.IO, and use closes the
                // response in both branches.
                okHttp.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        logger.i(TAG, "event=media_download_receipt_ok msg_id=$messageId code=${response.code}")
                    } else {
                        logger.w(TAG, "event=media_download_receipt_failed msg_id=$messageId code=${response.code}")
                        sentInThisSession.remove(messageId)
                    }
                }
            } catch (t: Throwable) {
                // Any throwable is caught, including network IO errors, so the coroutine ends
                // normally after the id is released.
                logger.w(TAG, "event=media_download_receipt_exception msg_id=$messageId type=${t.javaClass.simpleName} message=${t.message}")
                sentInThisSession.remove(messageId)
            }
        }
    }

    companion object {
        private const val TAG = "MediaReceiptSender"
        /**
         * OkHttp's post needs a non-null body, so an empty body with no media type is shared by
         * all requests.
         */
        private val EMPTY_BODY = ByteArray(0).toRequestBody(null, 0, 0)
    }
}
