/*
 * Erases local per-user data on the IO dispatcher. It stops chat sync, clears every table of the
 * chat Room database, resets the profile and call-history repositories, then clears two
 * SharedPreferences files. Each step runs in its own runCatching, so a failing step is logged with
 * its exception class and the later steps still run. Start and end are logged together with the
 * given reason.
 */
package ru.selnenor.data.session

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selnenor.chat.core.database.AppChatDatabase
import ru.selnenor.chat.core.sync.ChatSyncManager
import ru.selnenor.data.calls.CallHistoryRepository
import ru.selnenor.data.profile.ProfileRepository
import ru.selnenor.platform.core.logging.LogCollector

@Singleton
class UserSessionWiper @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appChatDb: AppChatDatabase,
    private val chatSyncManager: ChatSyncManager,
    private val profileRepository: ProfileRepository,
    private val callHistoryRepository: CallHistoryRepository,
    private val log: LogCollector,
) {

    /**
     * Runs on IO because Room's clearAllTables blocks and refuses to run on the main thread.
     */
    suspend fun wipe(reason: String) = withContext(Dispatchers.IO) {
        log.iNow(TAG, "event=user_session_wipe_start reason=$reason")
        // Sync is stopped before any data is cleared. If stopping fails, the failure is only
        // logged and the wipe continues.
        runCatching { chatSyncManager.stop() }.onFailure {
            log.w(TAG, "event=user_session_wipe_ws_stop_failed err=${it::class.java.simpleName}")
        }
        // Only this step logs at error level and includes the exception message.
        runCatching { appChatDb.clearAllTables() }.onFailure {
            log.e(
                TAG,
                "event=user_session_wipe_room_failed err=${it::class.java.simpleName} message=${it.message}",
            )
        }
        runCatching { profileRepository.reset() }.onFailure {
            log.w(TAG, "event=user_session_wipe_profile_failed err=${it::class.java.simpleName}")
        }
        runCatching { callHistoryRepository.reset() }.onFailure {
            log.w(TAG, "event=user_session_wipe_call_history_failed err=${it::class.java.simpleName}")
        }
        for (name in SHARED_PREFS_TO_CLEAR) {
            runCatching {
                context
                    .getSharedPreferences(name, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()
            }.onFailure {
                log.w(TAG, "event=user_session_wipe_prefs_failed name=$name err=${it::class.java.simpleName}")
            }
        }
        log.iNow(TAG, "event=user_session_wipe_done")
    }

    companion object {
        private const val TAG = "SessionWiper"
        /**
         * Only these two preference files are cleared; any other preferences stay untouched.
         */
        private val SHARED_PREFS_TO_CLEAR = listOf("offline_cache", "contact_cache")
    }
}
