/*
 * Hilt view model for a chat partner's profile that only wires up BaseUserProfileViewModel. It
 * reads the partner id and URL-encoded name from saved navigation state and blocks to fetch the
 * signed-in user id. It also builds a voice player whose media requests get an access token, and
 * adapts the shared LogCollector to the base's logging callback.
 */
package ru.selnenor.ui.chats

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URLDecoder
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import ru.selnenor.chat.core.media.MediaReceiptSender
import ru.selnenor.chat.core.media.VoicePlayer
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.viewmodel.BaseUserProfileViewModel
import ru.selnenor.data.TokenManager
import ru.selnenor.data.media.videoMediaSourceFactory
import ru.selnenor.platform.core.logging.LogCollector

private const val TAG = "UserProfile"

/**
 * A missing userId gives an empty partnerId, and a null or failing id lookup gives an empty
 * myUserId. The log callback maps "w", "e" and "iNow" to their own methods and any other level to
 * info, with the http flag passed as "Y" or "N".
 */
@HiltViewModel
class UserProfileViewModel @Inject constructor(
    chatRepository: ChatRepository,
    private val tokenManager: TokenManager,
    mediaReceiptSender: MediaReceiptSender,
    private val log: LogCollector,
    @ApplicationContext context: Context,
    savedStateHandle: SavedStateHandle,
) : BaseUserProfileViewModel(
    chatRepository = chatRepository,
    partnerId = savedStateHandle.get<String>("userId") ?: "",
    partnerName = URLDecoder.decode(
        savedStateHandle.get<String>("name") ?: "", "UTF-8"
    ),
    // Named with their package: in a super call the base's private companion is an implicit
    // receiver, and the receiver forms it would pick compile to an accessor the base lacks.
    myUserId = kotlin.runCatching { runBlocking { tokenManager.getUserIdSync() } }.getOrNull() ?: "",
    voicePlayer = kotlin.run {
        // The token provider calls runBlocking, so it blocks whichever thread the player calls it
        // from.
        VoicePlayer(
            context = context,
            mediaSourceFactoryProvider = { context.videoMediaSourceFactory() },
            accessTokenProvider = { runBlocking { tokenManager.getAccessTokenSync() } },
        )
    },
    context = context,
    mediaReceiptSender = mediaReceiptSender,
    log = { level, msg, http ->
        val h = if (http) "Y" else "N"
        when (level) {
            "w" -> log.w(TAG, msg, h)
            "e" -> log.e(TAG, msg, h)
            "iNow" -> log.iNow(TAG, msg, h)
            else -> log.i(TAG, msg, h)
        }
    },
)
