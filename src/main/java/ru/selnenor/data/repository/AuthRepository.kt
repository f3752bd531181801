/*
 * Handles email sign-in: requesting a one-time code, verifying either that code or a magic-link
 * token, and then seeding the new session. Both verify paths go through applyTokensWithWarmSeed,
 * which stores tokens and email. completeWarmSeed then loads the profile, wipes local data if the
 * account changed, starts chat sync, prefetches rooms, children and contact requests in parallel,
 * and saves the user id last. Server and transport errors become AuthApiException kinds carried in
 * a failed Result. pendingSeed remembers a seed that failed after tokens were stored, so a later
 * verifyCode for the same email retries only the seed.
 */
package ru.selnenor.data.repository

import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import retrofit2.Response
import ru.selnenor.chat.core.prefetch.ChatPrefetchManager
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.sync.ChatSyncManager
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.model.SendCodeRequest
import ru.selnenor.data.model.VerifyCodeRequest
import ru.selnenor.data.model.VerifyMagicRequest
import ru.selnenor.data.session.AuthPrefetchHolder
import ru.selnenor.data.session.UserSessionWiper
import ru.selnenor.platform.core.logging.LogCollector

/**
 * All public methods return a Result, and the catch blocks shown turn an Exception into a failure
 * holding an AuthApiException.
 */
class AuthRepository @Inject constructor(
    private val authApi: AuthApi,
    private val tokenManager: TokenManager,
    private val userSessionWiper: UserSessionWiper,
    private val chatRepository: ChatRepository,
    private val chatSyncManager: ChatSyncManager,
    private val chatPrefetchManager: ChatPrefetchManager,
    private val familyRepository: FamilyRepository,
    private val contactRepository: ContactRepository,
    private val authPrefetchHolder: AuthPrefetchHolder,
    private val log: LogCollector
) {
    /**
     * Holds what completeWarmSeed needs to run again without calling the verify endpoint a second
     * time.
     */
    private data class PendingSeed(val email: String, val needsOnboarding: Boolean)
    /**
     * Set on a retryable seed failure and cleared on full success, on a 401 or 403 from getMe, or
     * when verifyCode is called with a different email.
     */
    @Volatile private var pendingSeed: PendingSeed? = null

    // Переводит ошибочный Response сервера в наш AuthApiException с распознанным кодом;
    // тело вида { "error": "...", "retry_after_sec"?: N }.
    private fun authFailure(response: Response<*>): AuthApiException {
        // These defaults stay in place when there is no error body or it is not valid JSON.
        var code = ""
        var retryAfter = 0
        try {
            // A missing error body becomes an empty string, which JSONObject rejects, so control
            // falls into the catch with code still empty.
            val raw = response.errorBody()?.string().orEmpty()
            val json = JSONObject(raw)
            code = json.optString("error")
            retryAfter = json.optInt("retry_after_sec", 0)
        } catch (_: Exception) {
            // тело не распарсилось — оставляем code пустым, kind определится по HTTP-коду
        }
        // Body codes are checked before the HTTP status. A 429 whose body says invalid_code maps
        // to WRONG_CODE. A 429 with an unknown or unreadable body maps to RATE_LIMITED, and a 500
        // with no body maps to SERVER.
        val kind = when {
            code == "invalid_code" -> AuthApiException.Kind.WRONG_CODE
            code == "code_expired" || code == "code_not_found" -> AuthApiException.Kind.CODE_EXPIRED
            code == "too_many_attempts" -> AuthApiException.Kind.TOO_MANY_ATTEMPTS
            code == "rate_limited" || response.code() == 429 -> AuthApiException.Kind.RATE_LIMITED
            else -> AuthApiException.Kind.SERVER
        }
        // The message records both the HTTP status and the raw error string for the logs.
        return AuthApiException(kind, retryAfter, "http=${response.code()} error=$code")
    }

    // Транспортная ошибка (Retrofit бросил исключение): сеть vs сервер/прочее.
    private fun transportFailure(e: Exception): AuthApiException {
        // Timeouts and connection failures are IOException subclasses, so they count as
        // NO_NETWORK. Any other exception, such as a JSON conversion error, counts as SERVER.
        val kind = if (e is IOException) AuthApiException.Kind.NO_NETWORK else AuthApiException.Kind.SERVER
        return AuthApiException(kind, message = "${e.javaClass.simpleName}: ${e.message?.take(120)}")
    }

    /**
     * Only reports whether the server accepted the request; no local state changes.
     */
    suspend fun sendCode(email: String): Result<Unit> {
        return try {
            val response = authApi.sendCode(SendCodeRequest(email))
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                log.iNow(TAG, "event=send_code_http_error code=${response.code()}", "Y")
                Result.failure(authFailure(response))
            }
        } catch (e: Exception) {
            Result.failure(transportFailure(e))
        }
    }

    suspend fun verifyCode(email: String, code: String): Result<Unit> {
        val t0 = System.currentTimeMillis()
        // The field is read once into a local, so the email check and the retry use the same
        // snapshot.
        val cached = pendingSeed
        if (cached != null) {
            // On a retry the code argument is ignored and no verify request is made. The stored
            // tokens from the earlier attempt are reused and only the seed runs again.
            if (cached.email == email) {
                log.iNow(TAG, "event=verify_code_seed_retry email_prefix=${email.take(4)}", "Y")
                val prevUserId = tokenManager.previousUserId.first()
                return completeWarmSeed(cached.email, cached.needsOnboarding, "code", t0, prevUserId)
            } else {
                // A different email means a new sign-in, so the stale seed is dropped and full
                // verification runs.
                pendingSeed = null
            }
        }
        log.iNow(TAG, "event=verify_code_start email_prefix=${email.take(4)} build_marker=2026-07-16-u3-auth-r1", "Y")
        return try {
            val response = authApi.verifyCode(VerifyCodeRequest(email, code))
            log.iNow(TAG, "event=verify_code_api_done http=${response.code()} success=${response.isSuccessful} ms=${System.currentTimeMillis() - t0}", "Y")
            val body = response.body()
            // A 2xx with a null body also goes to authFailure. Its error body is empty and the
            // status is not 429, so it maps to SERVER.
            if (response.isSuccessful && body != null) {
                applyTokensWithWarmSeed(
                    accessToken = body.access_token,
                    refreshToken = body.refresh_token,
                    knownEmail = email,
                    needsOnboarding = body.needs_onboarding,
                    flow = "code",
                    t0 = t0
                )
            } else {
                log.iNow(TAG, "event=verify_code_http_error code=${response.code()}", "Y")
                Result.failure(authFailure(response))
            }
        } catch (e: Exception) {
            log.iNow(TAG, "event=verify_code_threw type=${e.javaClass.simpleName} message=${e.message?.take(120)}", "Y")
            Result.failure(transportFailure(e))
        }
    }

    /**
     * Unlike verifyCode, this path never checks pendingSeed and takes the email from the response
     * body rather than from the caller.
     */
    suspend fun verifyMagicLink(token: String): Result<Unit> {
        val t0 = System.currentTimeMillis()
        log.iNow(TAG, "event=verify_magic_start token_prefix=${token.take(8)}", "Y")
        return try {
            val response = authApi.verifyMagic(VerifyMagicRequest(token))
            log.iNow(TAG, "event=verify_magic_api_done http=${response.code()} success=${response.isSuccessful} ms=${System.currentTimeMillis() - t0}", "Y")
            val body = response.body()
            if (response.isSuccessful && body != null) {
                applyTokensWithWarmSeed(
                    accessToken = body.access_token,
                    refreshToken = body.refresh_token,
                    knownEmail = body.email,
                    needsOnboarding = body.needs_onboarding,
                    flow = "magic",
                    t0 = t0
                )
            } else {
                log.iNow(TAG, "event=verify_magic_http_error code=${response.code()}", "Y")
                Result.failure(authFailure(response))
            }
        } catch (e: Exception) {
            log.iNow(TAG, "event=verify_magic_threw type=${e.javaClass.simpleName} message=${e.message?.take(120)}", "Y")
            Result.failure(transportFailure(e))
        }
    }

    /**
     * previousUserId is read before anything is saved, so completeWarmSeed compares against the
     * account that was active before this sign-in.
     */
    private suspend fun applyTokensWithWarmSeed(accessToken: String, refreshToken: String, knownEmail: String, needsOnboarding: Boolean, flow: String, t0: Long): Result<Unit> {
        val prevUserId = tokenManager.previousUserId.first()
        log.iNow(TAG, "event=verify_${flow}_prev_user_snapshot prev=${prevUserId?.take(8) ?: "null"}", "Y")
        tokenManager.saveTokens(accessToken, refreshToken)
        tokenManager.saveEmail(knownEmail)
        log.iNow(TAG, "event=verify_${flow}_tokens_saved ms=${System.currentTimeMillis() - t0}", "Y")
        return completeWarmSeed(knownEmail, needsOnboarding, flow, t0, prevUserId)
    }

    /**
     * Order matters here. getMe must succeed before any wipe, sync or prefetch, and saveUserId
     * runs last, so a failure at any earlier step leaves the user id unsaved.
     */
    private suspend fun completeWarmSeed(knownEmail: String, needsOnboarding: Boolean, flow: String, t0: Long, prevUserId: String?): Result<Unit> {
        return try {
            val t1 = System.currentTimeMillis()
            val meResponse = authApi.getMe()
            log.iNow(TAG, "event=verify_${flow}_get_me_done http=${meResponse.code()} success=${meResponse.isSuccessful} ms=${System.currentTimeMillis() - t1}", "Y")
            val me = meResponse.body()
            if (!meResponse.isSuccessful || me == null) {
                // A 401 or 403 means the saved tokens were rejected, so a retry would fail the
                // same way and the seed is cleared. Any other status, such as a 500, keeps the
                // seed for a retry.
                pendingSeed = if (meResponse.code() == 401 || meResponse.code() == 403) null
                              else PendingSeed(knownEmail, needsOnboarding)
                log.iNow(TAG, "event=verify_${flow}_seed_failed http=${meResponse.code()} retryable=${pendingSeed != null}", "Y")
                return Result.failure(AuthApiException(AuthApiException.Kind.SEED_FAILED,
                    message = "getMe http=${meResponse.code()}"))
            }
            val newUserId = me.user_id
            // With prev abc and new xyz, the data is wiped. A null or blank prev, or prev equal to
            // new, skips the wipe.
            val needWipe = prevUserId != null && prevUserId.isNotBlank() && prevUserId != newUserId
            log.iNow(TAG, "event=verify_${flow}_user_decision new=${newUserId.take(8)} need_wipe=$needWipe", "Y")
            if (needWipe) {
                val tw = System.currentTimeMillis()
                // The !! holds because needWipe is true only when prevUserId is non-null. The
                // reason string carries the first 8 characters of each id.
                userSessionWiper.wipe("user_changed_${prevUserId!!.take(8)}_to_${newUserId.take(8)}")
                log.iNow(TAG, "event=verify_${flow}_wipe_done ms=${System.currentTimeMillis() - tw}", "Y")
            }
            chatSyncManager.start()
            log.iNow(TAG, "event=verify_${flow}_sync_started", "Y")
            // Параллельно прогреваем комнаты, детей и заявки до сохранения user_id;
            // сбой prefetch не прерывает вход.
            val prefetchStart = System.currentTimeMillis()
            // If any async call throws, coroutineScope cancels the other two, and the outer
            // runCatching turns this into a failure. All three results are then null. A call that
            // returns a failed Result leaves the other two intact.
            val prefetch = runCatching {
                coroutineScope {
                    val rooms = async { chatRepository.getRooms() }
                    val children = async { familyRepository.getChildren() }
                    val requests = async { contactRepository.getContactRequests() }
                    Triple(rooms.await(), children.await(), requests.await())
                }
            }
            // A null here, because the outer block failed, is logged as -1 and with an ok flag of
            // null.
            val roomsResult = prefetch.getOrNull()?.first
            val childrenResult = prefetch.getOrNull()?.second
            val requestsResult = prefetch.getOrNull()?.third
            val childrenSnapshot = childrenResult?.getOrNull()
            val requestsSnapshot = requestsResult?.getOrNull()
            // Null snapshots are stored as they are when a fetch failed.
            authPrefetchHolder.store(childrenSnapshot, requestsSnapshot)
            log.iNow(TAG, "event=verify_${flow}_prefetch_done " +
                "rooms=${roomsResult?.getOrNull()?.size ?: -1} " +
                "children=${childrenSnapshot?.size ?: -1} " +
                "requests=${requestsSnapshot?.let { it.incoming.size + it.outgoing.size } ?: -1} " +
                "rooms_ok=${roomsResult?.isSuccess} " +
                "children_ok=${childrenResult?.isSuccess} " +
                "requests_ok=${requestsResult?.isSuccess} " +
                "outer_ok=${prefetch.isSuccess} " +
                "ms=${System.currentTimeMillis() - prefetchStart}", "Y")
            // Прогреваем все комнаты; сбой постановки одной не мешает остальным.
            val roomIds = roomsResult?.getOrNull()?.map { it.id }.orEmpty()
            if (roomIds.isNotEmpty()) {
                // Each enqueue is wrapped on its own, so an exception for one room id does not
                // stop the rest.
                roomIds.forEach { runCatching { chatPrefetchManager.enqueue(it) } }
                log.iNow(TAG, "event=verify_${flow}_prefetch_all_rooms_enqueued count=${roomIds.size}", "Y")
            }
            // user_id сохраняем последним; pendingSeed сбрасывается только при полном успехе.
            tokenManager.setProfileOnboardingCompleted(!needsOnboarding)
            log.iNow(TAG, "event=verify_${flow}_profile_onboarding_flag needs=$needsOnboarding", "Y")
            tokenManager.saveUserId(newUserId)
            log.iNow(TAG, "event=verify_${flow}_user_id_saved new=${newUserId.take(8)} total_ms=${System.currentTimeMillis() - t0}", "Y")
            pendingSeed = null
            Result.success(Unit)
        } catch (e: Exception) {
            // Covers exceptions from getMe, the wipe, the sync start or the token writes. The seed
            // is kept in each case, so verifyCode with the same email can try again.
            pendingSeed = PendingSeed(knownEmail, needsOnboarding)
            log.iNow(TAG, "event=verify_${flow}_post_token_failed type=${e.javaClass.simpleName} message=${e.message?.take(120)}", "Y")
            Result.failure(
                if (e is IOException) transportFailure(e)
                else AuthApiException(AuthApiException.Kind.SEED_FAILED, message = e.message?.take(120))
            )
        }
    }

    /**
     * Tag used for every log line written by this repository.
     */
    companion object { private const val TAG = "AuthRepo" }
}
