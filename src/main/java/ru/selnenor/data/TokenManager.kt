/*
 * Keeps the signed-in session and push registration data in the Preferences DataStore reached
 * through context.dataStore. Values are exposed as Flows of the whole preferences stream, and the
 * *Sync helpers take one snapshot with first(). Push data is stored in an unprefixed set plus one
 * prefixed set per transport (Google, RuStore, WebSocket), and all of them read one shared device
 * id key that getOrCreatePushDeviceId fills. refreshTokenSilently runs token refreshes one at a
 * time under a mutex, posts the refresh token with OkHttp, and stores the new pair through
 * saveTokens. The user id is also cached in memory, and only saveUserId and clearTokens keep that
 * cache in step with the store.
 */
package ru.selnenor.data

import android.content.Context
import android.provider.Settings
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.selnenor.data.model.RefreshTokenRequest
import ru.selnenor.data.model.TokenResponse
import ru.selnenor.data.sync.ParentChatBaseUrlProvider
import ru.selnenor.push.core.PushBootstrapConfig
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.model.PushBootstrapResponse

/**
 * One instance per Hilt singleton component, so the user id cache, lastRefreshState and
 * refreshMutex are shared by everyone who injects it.
 */
@Singleton
class TokenManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /** Кэш userId; актуален, когда [userIdCacheWarm] = true. */
    @Volatile
    private var cachedUserId: String? = null

    /**
     * Needed apart from cachedUserId because null is a valid cached answer: warm with null means
     * the store was read, or cleared, and holds no user id.
     */
    @Volatile
    private var userIdCacheWarm = false

    /**
     * Each Flow maps the full preferences stream, so it emits again whenever any key in the store
     * changes, not only its own key.
     */
    val accessToken: Flow<String?> = context.dataStore.data.map { it[ACCESS_TOKEN_KEY] }
    val refreshToken: Flow<String?> = context.dataStore.data.map { it[REFRESH_TOKEN_KEY] }
    val userId: Flow<String?> = context.dataStore.data.map { it[USER_ID_KEY] }
    val previousUserId: Flow<String?> = context.dataStore.data.map { it[PREVIOUS_USER_ID_KEY] }
    val email: Flow<String?> = context.dataStore.data.map { it[EMAIL_KEY] }
    /**
     * An unset key reads as false, so diagnostics stay off until
     * setPushConnectionDiagnosticsEnabled writes true.
     */
    val pushConnectionDiagnosticsEnabled: Flow<Boolean> = context.dataStore.data.map {
        it[PUSH_CONNECTION_DIAGNOSTICS_ENABLED_KEY] ?: false
    }

    /**
     * Показывать ли меню детей.
     *
     * null — значение ещё не сохранено.
     */
    val showChildrenMenu: Flow<Boolean?> = context.dataStore.data.map { it[SHOW_CHILDREN_MENU_KEY] }

    /** userId с кэшированием после первого чтения. */
    suspend fun getUserIdSync(): String? {
        // Once warm, the store is never read again. A write to USER_ID_KEY that goes around
        // saveUserId and clearTokens is not seen here until the process restarts.
        if (userIdCacheWarm) return cachedUserId
        val v = userId.first()
        cachedUserId = v
        userIdCacheWarm = true
        return v
    }

    /**
     * Each helper returns the value stored at the moment of the call; first() collects one
     * emission and then stops.
     */
    suspend fun getEmailSync(): String? = email.first()
    suspend fun getAccessTokenSync(): String? = accessToken.first()
    suspend fun isPushConnectionDiagnosticsEnabledSync(): Boolean = pushConnectionDiagnosticsEnabled.first()

    /**
     * Picks the id in order: the stored value, then ANDROID_ID, then "parent-" plus a random UUID.
     * The id is written back, so later calls return the same value. A stored blank string counts
     * as missing and is replaced.
     */
    suspend fun getOrCreatePushDeviceId(): String {
        val existing = context.dataStore.data.first()[PUSH_DEVICE_ID_KEY]
        if (!existing.isNullOrBlank()) return existing
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
        val created = androidId ?: ("parent-${UUID.randomUUID()}")
        context.dataStore.edit { it[PUSH_DEVICE_ID_KEY] = created }
        return created
    }

    /**
     * Reads the unprefixed set. It returns null when the subscription id, device id, app variant
     * or owner is missing, and also when the endpoint is null or blank. The per-transport getters
     * below reject only a missing endpoint. Platform, status and lastSeenAt fall back to
     * "android", "active" and "".
     */
    suspend fun getPushConfigSync(): StoredPushConfig? {
        val preferences = context.dataStore.data.first()
        val subscriptionId = preferences[PUSH_SUBSCRIPTION_ID_KEY] ?: return null
        val deviceId = preferences[PUSH_DEVICE_ID_KEY] ?: return null
        val appVariant = preferences[PUSH_APP_VARIANT_KEY] ?: return null
        val transport = preferences[PUSH_TRANSPORT_KEY] ?: PushTransport.GOOGLE.wireName
        val endpoint = preferences[PUSH_ENDPOINT_KEY]
        val ownerUserId = preferences[PUSH_OWNER_USER_ID_KEY] ?: return null
        if (endpoint.isNullOrBlank()) return null
        return StoredPushConfig(
            subscriptionId = subscriptionId,
            deviceId = deviceId,
            platform = preferences[PUSH_PLATFORM_KEY] ?: "android",
            appVariant = appVariant,
            transport = transport,
            endpoint = endpoint,
            metaJson = preferences[PUSH_META_JSON_KEY],
            status = preferences[PUSH_STATUS_KEY] ?: "active",
            lastSeenAt = preferences[PUSH_LAST_SEEN_AT_KEY] ?: "",
            ownerUserId = ownerUserId,
        )
    }

    suspend fun savePushConfig(response: PushBootstrapResponse, ownerUserId: String?) {
        context.dataStore.edit {
            // The device id key is shared: the Google, RuStore and WebSocket getters read their
            // device id from it too, so saving here changes the device id seen by every transport.
            // When ownerUserId is null the stored owner keeps its earlier value.
            val previousOwner = it[PUSH_OWNER_USER_ID_KEY]
            // Example: with ownerUserId null and a stored owner "u1", "u1" is passed on. With both
            // null, "" is passed and the next line removes the key, so getPushConfigSync returns
            // null afterwards for lack of an owner.
            it.savePushConfig(response, ownerUserId ?: previousOwner.orEmpty())
            if (ownerUserId == null && previousOwner == null) it.remove(PUSH_OWNER_USER_ID_KEY)
        }
    }

    /**
     * The whole config is written inside one edit call, so readers see either all of the old
     * values or all of the new ones.
     */
    suspend fun savePushCoreConfig(config: PushBootstrapConfig) {
        context.dataStore.edit { it.savePushCoreConfig(config) }
    }

    /**
     * All five required values must be present, or null is returned. The device id comes from the
     * shared key, not from a Google-prefixed one, and the transport falls back to the Google wire
     * name.
     */
    suspend fun getGooglePushConfigSync(): StoredPushConfig? {
        val preferences = context.dataStore.data.first()
        val subscriptionId = preferences[GOOGLE_PUSH_SUBSCRIPTION_ID_KEY] ?: return null
        val deviceId = preferences[PUSH_DEVICE_ID_KEY] ?: return null
        val endpoint = preferences[GOOGLE_PUSH_ENDPOINT_KEY] ?: return null
        val appVariant = preferences[GOOGLE_PUSH_APP_VARIANT_KEY] ?: return null
        val ownerUserId = preferences[GOOGLE_PUSH_OWNER_USER_ID_KEY] ?: return null
        return StoredPushConfig(
            subscriptionId = subscriptionId,
            deviceId = deviceId,
            platform = preferences[GOOGLE_PUSH_PLATFORM_KEY] ?: "android",
            appVariant = appVariant,
            transport = preferences[GOOGLE_PUSH_TRANSPORT_KEY] ?: PushTransport.GOOGLE.wireName,
            endpoint = endpoint,
            metaJson = preferences[GOOGLE_PUSH_META_JSON_KEY],
            status = preferences[GOOGLE_PUSH_STATUS_KEY] ?: "active",
            lastSeenAt = preferences[GOOGLE_PUSH_LAST_SEEN_AT_KEY] ?: "",
            ownerUserId = ownerUserId,
        )
    }

    suspend fun saveGooglePushCoreConfig(config: PushBootstrapConfig) {
        context.dataStore.edit { it.saveGooglePushCoreConfig(config) }
    }

    /**
     * Removes the nine Google-prefixed keys in one edit but leaves PUSH_DEVICE_ID_KEY alone, so
     * the device id survives and is read again by the next Google registration and by the other
     * transports.
     */
    suspend fun clearGooglePushConfig() {
        context.dataStore.edit {
            it.remove(GOOGLE_PUSH_SUBSCRIPTION_ID_KEY)
            it.remove(GOOGLE_PUSH_PLATFORM_KEY)
            it.remove(GOOGLE_PUSH_APP_VARIANT_KEY)
            it.remove(GOOGLE_PUSH_TRANSPORT_KEY)
            it.remove(GOOGLE_PUSH_ENDPOINT_KEY)
            it.remove(GOOGLE_PUSH_META_JSON_KEY)
            it.remove(GOOGLE_PUSH_STATUS_KEY)
            it.remove(GOOGLE_PUSH_LAST_SEEN_AT_KEY)
            it.remove(GOOGLE_PUSH_OWNER_USER_ID_KEY)
        }
    }

    /**
     * Built the same way as the Google getter, but from the RuStore-prefixed keys and with the
     * RuStore wire name as the default transport.
     */
    suspend fun getRuStorePushConfigSync(): StoredPushConfig? {
        val preferences = context.dataStore.data.first()
        val subscriptionId = preferences[RUSTORE_PUSH_SUBSCRIPTION_ID_KEY] ?: return null
        val deviceId = preferences[PUSH_DEVICE_ID_KEY] ?: return null
        val endpoint = preferences[RUSTORE_PUSH_ENDPOINT_KEY] ?: return null
        val appVariant = preferences[RUSTORE_PUSH_APP_VARIANT_KEY] ?: return null
        val ownerUserId = preferences[RUSTORE_PUSH_OWNER_USER_ID_KEY] ?: return null
        return StoredPushConfig(
            subscriptionId = subscriptionId,
            deviceId = deviceId,
            platform = preferences[RUSTORE_PUSH_PLATFORM_KEY] ?: "android",
            appVariant = appVariant,
            transport = preferences[RUSTORE_PUSH_TRANSPORT_KEY] ?: PushTransport.RUSTORE.wireName,
            endpoint = endpoint,
            metaJson = preferences[RUSTORE_PUSH_META_JSON_KEY],
            status = preferences[RUSTORE_PUSH_STATUS_KEY] ?: "active",
            lastSeenAt = preferences[RUSTORE_PUSH_LAST_SEEN_AT_KEY] ?: "",
            ownerUserId = ownerUserId,
        )
    }

    suspend fun saveRuStorePushCoreConfig(config: PushBootstrapConfig) {
        context.dataStore.edit { it.saveRuStorePushCoreConfig(config) }
    }

    /**
     * Like clearGooglePushConfig: the shared device id and the other transports' sets are kept.
     */
    suspend fun clearRuStorePushConfig() {
        context.dataStore.edit {
            it.remove(RUSTORE_PUSH_SUBSCRIPTION_ID_KEY)
            it.remove(RUSTORE_PUSH_PLATFORM_KEY)
            it.remove(RUSTORE_PUSH_APP_VARIANT_KEY)
            it.remove(RUSTORE_PUSH_TRANSPORT_KEY)
            it.remove(RUSTORE_PUSH_ENDPOINT_KEY)
            it.remove(RUSTORE_PUSH_META_JSON_KEY)
            it.remove(RUSTORE_PUSH_STATUS_KEY)
            it.remove(RUSTORE_PUSH_LAST_SEEN_AT_KEY)
            it.remove(RUSTORE_PUSH_OWNER_USER_ID_KEY)
        }
    }

    /**
     * Built the same way as the Google getter, but from the WS-prefixed keys and with the
     * WebSocket wire name as the default transport.
     */
    suspend fun getWebSocketPushConfigSync(): StoredPushConfig? {
        val preferences = context.dataStore.data.first()
        val subscriptionId = preferences[WS_PUSH_SUBSCRIPTION_ID_KEY] ?: return null
        val deviceId = preferences[PUSH_DEVICE_ID_KEY] ?: return null
        val endpoint = preferences[WS_PUSH_ENDPOINT_KEY] ?: return null
        val appVariant = preferences[WS_PUSH_APP_VARIANT_KEY] ?: return null
        val ownerUserId = preferences[WS_PUSH_OWNER_USER_ID_KEY] ?: return null
        return StoredPushConfig(
            subscriptionId = subscriptionId,
            deviceId = deviceId,
            platform = preferences[WS_PUSH_PLATFORM_KEY] ?: "android",
            appVariant = appVariant,
            transport = preferences[WS_PUSH_TRANSPORT_KEY] ?: PushTransport.WEBSOCKET.wireName,
            endpoint = endpoint,
            metaJson = preferences[WS_PUSH_META_JSON_KEY],
            status = preferences[WS_PUSH_STATUS_KEY] ?: "active",
            lastSeenAt = preferences[WS_PUSH_LAST_SEEN_AT_KEY] ?: "",
            ownerUserId = ownerUserId,
        )
    }

    suspend fun saveWebSocketPushCoreConfig(config: PushBootstrapConfig) {
        context.dataStore.edit { it.saveWebSocketPushCoreConfig(config) }
    }

    suspend fun clearWebSocketPushConfig() {
        context.dataStore.edit {
            it.remove(WS_PUSH_SUBSCRIPTION_ID_KEY)
            it.remove(WS_PUSH_PLATFORM_KEY)
            it.remove(WS_PUSH_APP_VARIANT_KEY)
            it.remove(WS_PUSH_TRANSPORT_KEY)
            it.remove(WS_PUSH_ENDPOINT_KEY)
            it.remove(WS_PUSH_META_JSON_KEY)
            it.remove(WS_PUSH_STATUS_KEY)
            it.remove(WS_PUSH_LAST_SEEN_AT_KEY)
            it.remove(WS_PUSH_OWNER_USER_ID_KEY)
        }
    }

    /**
     * Clears only the unprefixed set; the per-transport sets and the device id are untouched.
     */
    suspend fun clearPushConfig() {
        context.dataStore.edit {
            it.remove(PUSH_SUBSCRIPTION_ID_KEY)
            it.remove(PUSH_PLATFORM_KEY)
            it.remove(PUSH_APP_VARIANT_KEY)
            it.remove(PUSH_TRANSPORT_KEY)
            it.remove(PUSH_ENDPOINT_KEY)
            it.remove(PUSH_META_JSON_KEY)
            it.remove(PUSH_STATUS_KEY)
            it.remove(PUSH_LAST_SEEN_AT_KEY)
            it.remove(PUSH_OWNER_USER_ID_KEY)
        }
    }

    suspend fun setPushConnectionDiagnosticsEnabled(enabled: Boolean) {
        context.dataStore.edit { it[PUSH_CONNECTION_DIAGNOSTICS_ENABLED_KEY] = enabled }
    }

    /**
     * Once written, the flag never reads as null again through showChildrenMenu; no method here
     * removes the key.
     */
    suspend fun setShowChildrenMenu(enabled: Boolean) {
        context.dataStore.edit { it[SHOW_CHILDREN_MENU_KEY] = enabled }
    }

    /**
     * Both tokens are written in one edit, so no reader can see a new access token paired with the
     * old refresh token.
     */
    suspend fun saveTokens(accessToken: String, refreshToken: String) {
        context.dataStore.edit {
            it[ACCESS_TOKEN_KEY] = accessToken
            it[REFRESH_TOKEN_KEY] = refreshToken
        }
    }

    suspend fun saveEmail(email: String) {
        context.dataStore.edit { it[EMAIL_KEY] = email }
    }

    suspend fun saveUserId(userId: String) = withContext(NonCancellable) {
        // The cache is updated only after the write completes. If edit throws, the cache keeps its
        // previous state. Neither is cut off by a cancelled caller: the write itself can end the
        // magic-link screen that runs the sign-in.
        context.dataStore.edit { it[USER_ID_KEY] = userId }
        cachedUserId = userId
        userIdCacheWarm = true
    }

    /** Outcome of the last [refreshTokenSilently]; null before the first one. */
    @Volatile
    var lastRefreshState: RefreshState? = null
        private set

    /**
     * Guards the read-compare-request-save sequence, so at most one refresh request is in flight
     * from this instance.
     */
    private val refreshMutex = Mutex()

    /**
     * Trades the stored refresh token for new tokens (POST auth/refresh) and saves them. Calls
     * run one at a time; a call that waited while another refreshed returns true at once when the
     * refresh token changed meanwhile. Returns false on any failure, with [lastRefreshState]
     * telling why; the tokens are left for the caller to clear.
     */
    suspend fun refreshTokenSilently(): Boolean {
        // Read before waiting for the lock. Example: calls A and B both see "r1"; A refreshes and
        // stores "r2"; B then finds "r2" != "r1" and returns true without sending a request.
        val seen = refreshToken.first()
        return refreshMutex.withLock {
            val current = refreshToken.first()
            // Covers tokens cleared while this call waited, for example by clearTokens; no request
            // is sent.
            if (current.isNullOrBlank()) {
                lastRefreshState = RefreshState.Unauthenticated
                return@withLock false
            }
            if (current != seen) return@withLock true
            // trimEnd removes every trailing slash before the path is added, so the bases "x/api"
            // and "x/api//" both give "x/api/auth/refresh".
            val request = Request.Builder()
                .url(ParentChatBaseUrlProvider().baseUrl().trimEnd('/') + "/auth/refresh")
                .post(Gson().toJson(RefreshTokenRequest(current)).toRequestBody("application/json".toMediaType()))
                .build()
            val state = try {
                withContext(Dispatchers.IO) {
                    // use closes the response on every path. The body is parsed only for a
                    // successful status, and unparseable JSON becomes null. The String? casts
                    // reject fields that Gson left null despite the non-null Kotlin types.
                    // Example: a 200 with an empty JSON object gives Failed("http_200").
                    OkHttpClient().newCall(request).execute().use { response ->
                        val tokens = response.body?.string()
                            ?.takeIf { response.isSuccessful }
                            ?.let { runCatching { Gson().fromJson(it, TokenResponse::class.java) }.getOrNull() }
                            ?.takeIf { (it.access_token as String?) != null && (it.refresh_token as String?) != null }
                        when {
                            tokens != null -> {
                                // Saved while the mutex is still held, so a waiting call sees the
                                // new refresh token and takes the early true return.
                                saveTokens(tokens.access_token, tokens.refresh_token)
                                RefreshState.Refreshed
                            }
                            // Only these two codes mark the session as revoked; any other failure,
                            // including 5xx, becomes Failed with its code.
                            response.code == 401 || response.code == 403 -> RefreshState.SessionRevoked
                            else -> RefreshState.Failed("http_${response.code}")
                        }
                    }
                }
            } catch (e: IOException) {
                // Only IOException is mapped. Example: a socket timeout gives
                // Failed("SocketTimeoutException"). Any other exception propagates and leaves
                // lastRefreshState as it was.
                RefreshState.Failed(e.javaClass.simpleName)
            }
            lastRefreshState = state
            // True only for Refreshed; SessionRevoked, Unauthenticated and Failed all return
            // false.
            state == RefreshState.Refreshed
        }
    }

    /**
     * The endpoint of the chosen transport's registration (each transport's store keeps its own),
     * or null when no transport is chosen or it has none stored.
     */
    suspend fun getPushToken(): String? {
        // Any selection that is not Selected leaves transport null, so the result is null without
        // any push config being read.
        val selection = ru.selnenor.data.push.ParentPushTransportPreferenceStore(context).getSelection()
        val transport = (selection as? ru.selnenor.push.core.selection.PushTransportSelection.Selected)?.transport
        return when (transport) {
            PushTransport.GOOGLE -> getGooglePushConfigSync()
            PushTransport.RUSTORE -> getRuStorePushConfigSync()
            PushTransport.WEBSOCKET -> getWebSocketPushConfigSync()
            null -> null
        }?.endpoint
    }

    /**
     * Removes only the session keys. PREVIOUS_USER_ID_KEY, all push sets, the device id and the UI
     * flags stay in the store.
     */
    suspend fun clearTokens() {
        context.dataStore.edit {
            it.remove(ACCESS_TOKEN_KEY)
            it.remove(REFRESH_TOKEN_KEY)
            it.remove(USER_ID_KEY)
            it.remove(EMAIL_KEY)
        }
        cachedUserId = null
        // The cache is set warm with null, so getUserIdSync answers null without reading the store
        // until saveUserId runs.
        userIdCacheWarm = true
    }

    /** Флаг онбординга профиля. */
    val profileOnboardingCompleted: Flow<Boolean?> = context.dataStore.data.map { it[PROFILE_ONBOARDING_COMPLETED_KEY] }

    /**
     * Stores an explicit true or false; the flow reads null only while this has never been called.
     */
    suspend fun setProfileOnboardingCompleted(completed: Boolean) {
        context.dataStore.edit { it[PROFILE_ONBOARDING_COMPLETED_KEY] = completed }
    }

    // ─── Welcome tour ────────────────────────────────────────────────────────────

    /** null = ещё не проверено, true = тур уже показан */
    val welcomeShown: Flow<Boolean?> = context.dataStore.data.map { it[WELCOME_SHOWN_KEY] }

    /**
     * Only ever writes true. Nothing in this class removes the key, so the tour counts as shown
     * for good.
     */
    suspend fun setWelcomeShown() {
        context.dataStore.edit { it[WELCOME_SHOWN_KEY] = true }
    }

    /**
     * The string names are the keys in the store: renaming one makes values saved under the old
     * name unreadable. They are internal, so other code in the module can read and write the same
     * entries.
     */
    companion object {
        internal val ACCESS_TOKEN_KEY = stringPreferencesKey("access_token")
        internal val REFRESH_TOKEN_KEY = stringPreferencesKey("refresh_token")
        internal val EMAIL_KEY = stringPreferencesKey("user_email")
        internal val USER_ID_KEY = stringPreferencesKey("user_id")
        /**
         * Read through previousUserId; no method in this class writes this key.
         */
        internal val PREVIOUS_USER_ID_KEY = stringPreferencesKey("previous_user_id")
        /**
         * Shared by the unprefixed set and all three transport sets. The clear methods leave it in
         * place, and getOrCreatePushDeviceId creates it when it is missing.
         */
        internal val PUSH_DEVICE_ID_KEY = stringPreferencesKey("push_device_id")
        internal val PUSH_SUBSCRIPTION_ID_KEY = stringPreferencesKey("push_subscription_id")
        internal val PUSH_PLATFORM_KEY = stringPreferencesKey("push_platform")
        internal val PUSH_APP_VARIANT_KEY = stringPreferencesKey("push_app_variant")
        internal val PUSH_TRANSPORT_KEY = stringPreferencesKey("push_transport")
        internal val PUSH_ENDPOINT_KEY = stringPreferencesKey("push_endpoint")
        internal val PUSH_META_JSON_KEY = stringPreferencesKey("push_meta_json")
        internal val PUSH_STATUS_KEY = stringPreferencesKey("push_status")
        internal val PUSH_LAST_SEEN_AT_KEY = stringPreferencesKey("push_last_seen_at")
        internal val PUSH_OWNER_USER_ID_KEY = stringPreferencesKey("push_owner_user_id")
        internal val GOOGLE_PUSH_SUBSCRIPTION_ID_KEY = stringPreferencesKey("google_push_subscription_id")
        internal val GOOGLE_PUSH_PLATFORM_KEY = stringPreferencesKey("google_push_platform")
        internal val GOOGLE_PUSH_APP_VARIANT_KEY = stringPreferencesKey("google_push_app_variant")
        internal val GOOGLE_PUSH_TRANSPORT_KEY = stringPreferencesKey("google_push_transport")
        internal val GOOGLE_PUSH_ENDPOINT_KEY = stringPreferencesKey("google_push_endpoint")
        internal val GOOGLE_PUSH_META_JSON_KEY = stringPreferencesKey("google_push_meta_json")
        internal val GOOGLE_PUSH_STATUS_KEY = stringPreferencesKey("google_push_status")
        internal val GOOGLE_PUSH_LAST_SEEN_AT_KEY = stringPreferencesKey("google_push_last_seen_at")
        internal val GOOGLE_PUSH_OWNER_USER_ID_KEY = stringPreferencesKey("google_push_owner_user_id")
        internal val RUSTORE_PUSH_SUBSCRIPTION_ID_KEY = stringPreferencesKey("rustore_push_subscription_id")
        internal val RUSTORE_PUSH_PLATFORM_KEY = stringPreferencesKey("rustore_push_platform")
        internal val RUSTORE_PUSH_APP_VARIANT_KEY = stringPreferencesKey("rustore_push_app_variant")
        internal val RUSTORE_PUSH_TRANSPORT_KEY = stringPreferencesKey("rustore_push_transport")
        internal val RUSTORE_PUSH_ENDPOINT_KEY = stringPreferencesKey("rustore_push_endpoint")
        internal val RUSTORE_PUSH_META_JSON_KEY = stringPreferencesKey("rustore_push_meta_json")
        internal val RUSTORE_PUSH_STATUS_KEY = stringPreferencesKey("rustore_push_status")
        internal val RUSTORE_PUSH_LAST_SEEN_AT_KEY = stringPreferencesKey("rustore_push_last_seen_at")
        internal val RUSTORE_PUSH_OWNER_USER_ID_KEY = stringPreferencesKey("rustore_push_owner_user_id")
        internal val WS_PUSH_SUBSCRIPTION_ID_KEY = stringPreferencesKey("ws_push_subscription_id")
        internal val WS_PUSH_PLATFORM_KEY = stringPreferencesKey("ws_push_platform")
        internal val WS_PUSH_APP_VARIANT_KEY = stringPreferencesKey("ws_push_app_variant")
        internal val WS_PUSH_TRANSPORT_KEY = stringPreferencesKey("ws_push_transport")
        internal val WS_PUSH_ENDPOINT_KEY = stringPreferencesKey("ws_push_endpoint")
        internal val WS_PUSH_META_JSON_KEY = stringPreferencesKey("ws_push_meta_json")
        internal val WS_PUSH_STATUS_KEY = stringPreferencesKey("ws_push_status")
        internal val WS_PUSH_LAST_SEEN_AT_KEY = stringPreferencesKey("ws_push_last_seen_at")
        internal val WS_PUSH_OWNER_USER_ID_KEY = stringPreferencesKey("ws_push_owner_user_id")
        /**
         * The four boolean flags use booleanPreferencesKey; every other key holds a string.
         */
        internal val PUSH_CONNECTION_DIAGNOSTICS_ENABLED_KEY = booleanPreferencesKey("push_connection_diagnostics_enabled")
        internal val SHOW_CHILDREN_MENU_KEY = booleanPreferencesKey("show_children_menu")
        internal val PROFILE_ONBOARDING_COMPLETED_KEY = booleanPreferencesKey("profile_onboarding_completed")
        internal val WELCOME_SHOWN_KEY = booleanPreferencesKey("welcome_shown")
    }
}
