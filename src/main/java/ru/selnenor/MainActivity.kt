/*
 * Hosts the app's single Compose screen and turns launch and re-delivered intents into snapshot
 * state that the UI reads to decide what to open first. onCreate holds a splash until SplashGate
 * reports ready, with a 2.5 s failsafe. It parses the intent through handleIntent, picks the
 * screen the splash waits for from what that parse wrote, and loads theme, locale and chat text
 * size before setContent. handleIntent tries a sign-in link, then an incoming call, a missed-call
 * callback and a group-call join, each of which ends the parse. Contact and guardian flags and a
 * chat room are checked after those and can combine. Consumed extras are removed from the intent
 * so a second read does not replay them. Lifecycle callbacks log visibility, refresh the
 * permission snapshot and refresh push registration, and the public helpers open system or vendor
 * settings screens, falling back to the app details screen.
 */
package ru.selnenor

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.selnenor.call.ui.IncomingCallRingService
import ru.selnenor.chat.ui.util.LocalChatTextScale
import ru.selnenor.data.ContactInboxState
import ru.selnenor.data.ThemeMode
import ru.selnenor.data.ThemePreferences
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.api.DevicesApi
import ru.selnenor.data.device.AutostartAdvisor
import ru.selnenor.data.push.ParentPushDispatcher
import ru.selnenor.data.repository.AuthRepository
import ru.selnenor.data.session.UserSessionWiper
import ru.selnenor.data.update.StoreUpdateGateway
import ru.selnenor.permissions.AppPermission
import ru.selnenor.permissions.AppPermissions
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.selection.PushTransportPreferenceStore
import ru.selnenor.ui.chats.ChatTextSizePrefs
import ru.selnenor.ui.i18n.AppLocales
import ru.selnenor.ui.splash.SplashGate
import ru.selnenor.ui.theme.SelnenorTheme
import java.util.Locale
import javax.inject.Inject

// MainActivity.start / MainActivity.end: Кратко - Точка входа в UI приложения и глобальный обработчик intent deep-link.
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Set by Hilt field injection; reading any of these before injection has run throws
     * UninitializedPropertyAccessException, since they are lateinit.
     */
    @Inject lateinit var authRepository: AuthRepository
    @Inject lateinit var authApi: AuthApi
    @Inject lateinit var tokenManager: TokenManager
    @Inject lateinit var logCollector: LogCollector
    @Inject lateinit var devicesApi: DevicesApi
    @Inject lateinit var contactInboxState: ContactInboxState
    @Inject lateinit var pushTransportPreferenceStore: PushTransportPreferenceStore
    @Inject lateinit var userSessionWiper: UserSessionWiper

    /**
     * Bound to this activity by attach in onCreate and released by detach in onDestroy; onStop
     * tells it about backgrounding only when the stop is not part of a configuration change.
     */
    private val storeUpdateGateway = StoreUpdateGateway()

    /**
     * Pending navigation targets written by handleIntent and read by the Compose tree; as snapshot
     * state, each write recomposes the readers. When the intent omits them, title becomes "" and
     * source becomes "push".
     */
    val pendingChatRoomId = mutableStateOf<String?>(null)
    val pendingChatTitle = mutableStateOf<String?>(null)
    val pendingChatSource = mutableStateOf<String?>(null)
    val pendingCall = mutableStateOf<PendingCallData?>(null)
    val pendingGroupCall = mutableStateOf<PendingGroupCallData?>(null)
    val pendingCallback = mutableStateOf<PendingCallbackData?>(null)
    /** Запрос открыть контакты из уведомления. */
    val pendingOpenContacts = mutableStateOf(false)
    /**
     * Sign-in token taken from a link; when it is non-null during onCreate, the splash waits for
     * the Auth screen instead of the chats list.
     */
    val pendingMagicToken = mutableStateOf<String?>(null)
    val magicLinkError = mutableStateOf<String?>(null)
    /**
     * Starts at DEFAULT and is overwritten from ThemePreferences in onCreate before setContent, so
     * the first composed frame already uses the stored mode.
     */
    val themeMode = mutableStateOf(ThemeMode.DEFAULT)

    /**
     * Permission and device flags rewritten only by updatePermissionStates. The popup and
     * lock-screen flags start true rather than false until the first check replaces them.
     */
    val hasBatteryOptimization = mutableStateOf(false)
    val hasNotificationPermission = mutableStateOf(false)
    val hasFullScreenIntentPermission = mutableStateOf(false)
    val isXiaomiDevice = mutableStateOf(false)
    val hasBackgroundPopupPermission = mutableStateOf(true)
    val hasShowWhenLockedPermission = mutableStateOf(true)
    val isColorOsDevice = mutableStateOf(false)
    val needsAutostartPrompt = mutableStateOf(false)
    val isAutostartVerified = mutableStateOf(false)

    /**
     * Lazily opened private preferences holding the flag that the notification dialog was launched
     * at least once; requestNotificationAccess uses it to tell a first request from a permanent
     * denial.
     */
    private val permissionPrefs by lazy {
        getSharedPreferences("permission_checks", MODE_PRIVATE)
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is STARTED. The callback logs the answer and re-reads all permission flags so the
     * UI reflects it.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        // MainActivity.events.notification_permission_result
        // Кратко: Логируем фактический результат системного запроса разрешения уведомлений.
        logCollector.iNow("MainActivity", "event=main_activity_notification_permission_result granted=$granted")
        updatePermissionStates(source = "notification_permission_result")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // MainActivity.events.cold_start_ready_telemetry
        // Кратко: Измеряет время до фактического снятия splash и пишет это в NOW-лог.
        val coldStartAt = System.currentTimeMillis()
        // installSplashScreen must run before super.onCreate; the keep condition is polled, so the
        // splash stays up exactly while SplashGate.ready is false.
        val splash = installSplashScreen()
        splash.setKeepOnScreenCondition { !SplashGate.ready.value }
        super.onCreate(savedInstanceState)
        // Logs the elapsed time whenever ready becomes true; collect does not finish on its own,
        // so this coroutine lives until lifecycleScope is cancelled.
        lifecycleScope.launch {
            SplashGate.ready.collect { value ->
                if (value) {
                    logCollector.iNow("MainActivity", "event=cold_start_splash_ready elapsed_ms=${System.currentTimeMillis() - coldStartAt}")
                }
            }
        }
        // Failsafe release: if no screen has reported ready after 2500 ms, readiness is marked
        // with the Failsafe source so the splash cannot stay forever. A screen ready at 1800 ms
        // makes this branch a no-op.
        lifecycleScope.launch {
            delay(2500L)
            if (!SplashGate.ready.value) {
                logCollector.iNow("MainActivity", "event=cold_start_splash_failsafe_release elapsed_ms=${System.currentTimeMillis() - coldStartAt}")
                SplashGate.mark(SplashGate.Source.Failsafe)
            }
        }
        // Стартуем сбор логов
        logCollector.start()
        // MainActivity.events.on_create_start
        // Кратко: Фиксируем старт экрана и краткий признак, был ли передан deep-link данные в intent.
        logCollector.iNow(
            "MainActivity",
            "event=main_activity_on_create_start " +
                "action=${intent?.action ?: "none"} " +
                "data_present=${intent?.data != null}"
        )
        AutostartAdvisor.onAppUiStarted()
        // The exit-reason snapshot runs on the IO dispatcher so it does not block the main thread
        // during start-up, and only when AutostartAdvisor.isColorOsFamily is true.
        if (AutostartAdvisor.isColorOsFamily) {
            lifecycleScope.launch(Dispatchers.IO) {
                AutostartAdvisor.snapshotExitReasons(this@MainActivity, logCollector)
            }
        }

        storeUpdateGateway.attach(this, logCollector)
        // Both calls must come before SplashGate.setAwaiting, because the awaited screen is chosen
        // from the pending values handleIntent has just written.
        updatePermissionStates(source = "on_create")
        handleIntent(intent)
        // Splash ждёт готовности того экрана, который откроется первым.
        SplashGate.setAwaiting(
            when {
                // A sign-in link sets only pendingMagicToken, since handleIntent returns right
                // after it, so Auth is awaited. A chat notification sets pendingChatRoomId and
                // ChatDetail is awaited. Anything else, a call intent included, waits for
                // ChatsList.
                pendingMagicToken.value != null -> SplashGate.Source.Auth
                pendingChatRoomId.value != null -> SplashGate.Source.ChatDetail
                else -> SplashGate.Source.ChatsList
            },
        )

        // The same instance is passed to MainContent below, so the stored mode read here and later
        // writes share one object.
        val themePrefs = ThemePreferences(this, logCollector)
        themeMode.value = themePrefs.getThemeMode()

        // Позволяем контенту рисоваться под системными панелями.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Гидратим выбор языка и размера шрифта чатов до первого кадра.
        AppLocales.init(this)
        // Locale and text scale are read before setContent so the first frame is not drawn with
        // defaults and then redrawn.
        ChatTextSizePrefs.hydrate(this)

        setContent {
            // Reading themeMode.value inside composition subscribes the tree, so a later change of
            // themeMode recomposes everything under the new theme.
            SelnenorTheme(mode = themeMode.value) {
                // Message text in chats follows the size chosen in settings.
                CompositionLocalProvider(LocalChatTextScale provides ChatTextSizePrefs.scale) {
                    MainContent(
                        mainActivity = this@MainActivity,
                        themePreferences = themePrefs
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // MainActivity.events.visibility_resumed
        // Кратко: Отмечает возврат приложения на экран и пересчитывает состояние системных разрешений.
        logCollector.iNow("MainActivity", "event=main_activity_visibility state=resumed changing_config=$isChangingConfigurations")
        // Permission flags are read at once and again after 500 ms, giving a state that settles
        // just after resume a second chance to show. Both snapshots log at debug level because the
        // source is not on_create.
        updatePermissionStates(source = "on_resume")
        lifecycleScope.launch {
            delay(500)
            updatePermissionStates(source = "on_resume_delayed")
        }
        // The stored token is read synchronously on the IO dispatcher; push registration is
        // refreshed only when a token exists, so a signed-out user registers nothing here.
        lifecycleScope.launch(Dispatchers.IO) {
            val token = tokenManager.getAccessTokenSync()
            if (token != null) {
                logCollector.iNow("MainActivity", "event=main_activity_push_registration_refresh_on_resume")
                ParentPushDispatcher.ensureRegisteredForSelected(
                    applicationContext,
                    tokenManager,
                    authApi,
                    logCollector,
                    pushTransportPreferenceStore,
                    false,
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // MainActivity.events.visibility_paused
        // Кратко: Отмечает уход приложения на фон/паузу и не трогает runtime.
        logCollector.iNow("MainActivity", "event=main_activity_visibility state=paused changing_config=$isChangingConfigurations")
    }

    override fun onStart() {
        super.onStart()
        logCollector.iNow("MainActivity", "event=main_activity_visibility state=started")
    }

    override fun onStop() {
        super.onStop()
        logCollector.iNow(
            "MainActivity",
            "event=main_activity_visibility state=stopped changing_config=$isChangingConfigurations",
        )
        // During rotation and similar configuration changes the activity is stopped and recreated
        // at once, so only a real stop counts as going to the background.
        if (!isChangingConfigurations) {
            storeUpdateGateway.onBackgrounded()
        }
    }

    override fun onDestroy() {
        // MainActivity.events.destroyed_telemetry
        // Кратко: Фиксирует реальное завершение экрана для диагностики тихих выкидываний.
        logCollector.iNow(
            "MainActivity",
            "event=main_activity_visibility state=destroyed changing_config=$isChangingConfigurations finishing=$isFinishing"
        )
        // The gateway is released before super.onDestroy, while the activity is still a valid
        // Context.
        storeUpdateGateway.detach()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent, so later readers such as
        // onChatRoomLaunch see this one. handleIntent runs first, then NavigationHolder receives
        // the link data.
        setIntent(intent)
        handleIntent(intent)
        // A chat link while the app is open goes where the cold start hands it once signed in.
        NavigationHolder.processPendingChatLink(this, intent.data)
    }

    // MainActivity.deep_link.start / MainActivity.deep_link.end: Кратко - Разбор intent и передача маршрута в верхний UI.
    private fun handleIntent(intent: Intent?) {
        // Only an ACTION_VIEW https link to the app's own host with a path starting with
        // /auth/login is treated as sign-in. Such a link always ends the parse, with or without a
        // token. Any other link falls through to the extras checks below.
        if (intent?.action == Intent.ACTION_VIEW) {
            val data = intent.data
            if (data != null && data.scheme == "https" && data.host == "messenger.example") {
                val path = data.path
                if (path != null && path.startsWith("/auth/login")) {
                    val token = data.getQueryParameter("t")
                    // A non-blank t parameter becomes pendingMagicToken, and intent.data is
                    // cleared so a recreated activity does not sign in again. A link with t
                    // missing or empty only logs a warning.
                    if (!token.isNullOrBlank()) {
                        logCollector.iNow(
                            "MainActivity",
                            "event=main_activity_magic_link_intent len=${token.length}",
                        )
                        pendingMagicToken.value = token
                        intent.data = null
                        return
                    } else {
                        logCollector.w("MainActivity", "event=main_activity_magic_link_intent_no_token uri=$data")
                        return
                    }
                }
            }
        }

        // Incoming call, recognised by a non-null call id. Missing fields default to an empty
        // caller id and room, the name "Звонок" and type "audio".
        val incomingCallId = intent?.getStringExtra("extra_call_id")
        if (incomingCallId != null) {
            logCollector.iNow("MainActivity", "event=main_activity_incoming_call_intent call_id=$incomingCallId")
            // Разблокируем экран для входящего звонка
            (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
                .requestDismissKeyguard(this, null)
            // Убираем уведомление о входящем звонке.
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(7001)
            // The extras are removed after copying so a recreated activity re-reading the same
            // intent does not open the call again.
            pendingCall.value = PendingCallData(
                callId = incomingCallId,
                callerId = intent.getStringExtra("extra_caller_id") ?: "",
                callerName = intent.getStringExtra("extra_caller_name") ?: "Звонок",
                callType = intent.getStringExtra("extra_call_type") ?: "audio",
                roomId = intent.getStringExtra("extra_call_room_id") ?: ""
            )
            intent.removeExtra("extra_call_id")
            intent.removeExtra("extra_caller_id")
            intent.removeExtra("extra_caller_name")
            intent.removeExtra("extra_call_type")
            intent.removeExtra("extra_call_room_id")
            return
        }

        // Missed-call callback, ignored when the peer id is blank, whereas the incoming-call id
        // above only needs to be non-null. A notification id of 0 means none was sent, so nothing
        // is cancelled.
        val missedCallbackPeerId = intent
            ?.getStringExtra("extra_callback_peer_id")
        if (!missedCallbackPeerId.isNullOrBlank()) {
            val notificationId = intent
                .getIntExtra("extra_missed_call_notification_id", 0)
            logCollector.iNow(
                "MainActivity",
                "event=main_activity_missed_callback_intent peer=$missedCallbackPeerId missed_notification_id=$notificationId"
            )
            if (notificationId != 0) {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(notificationId)
            }
            pendingCallback.value = PendingCallbackData(
                peerId = missedCallbackPeerId,
                peerName = intent.getStringExtra("extra_callback_peer_name") ?: "",
                callType = intent.getStringExtra("extra_callback_call_type") ?: "audio",
                roomId = intent.getStringExtra("extra_callback_room_id") ?: "",
            )
            intent.removeExtra("extra_callback_peer_id")
            intent.removeExtra("extra_callback_peer_name")
            intent.removeExtra("extra_callback_call_type")
            intent.removeExtra("extra_callback_room_id")
            intent.removeExtra("extra_missed_call_notification_id")
            return
        }

        // Group-call join. A blank call id is passed to IncomingCallRingService.stop as null and
        // stored in PendingGroupCallData as "". The type defaults to "audio".
        val groupCallRoomId = intent?.getStringExtra("extra_group_call_room_id")
        if (groupCallRoomId != null) {
            val callId = intent.getStringExtra("extra_group_call_id").orEmpty()
            logCollector.iNow(
                "MainActivity",
                "event=main_activity_group_call_join_intent call_id=$callId room_id=$groupCallRoomId"
            )
            (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
                .requestDismissKeyguard(this, null)
            // Останавливаем звонок рингтона и убираем уведомление группового звонка.
            IncomingCallRingService.stop(
                context = this,
                callId = callId.ifBlank { null },
            )
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(7201)
            pendingGroupCall.value = PendingGroupCallData(
                callId = callId,
                roomId = groupCallRoomId,
                roomTitle = intent.getStringExtra("extra_group_call_room_title").orEmpty(),
                callType = intent.getStringExtra("extra_group_call_type") ?: "audio",
            )
            intent.removeExtra("extra_group_call_id")
            intent.removeExtra("extra_group_call_room_id")
            intent.removeExtra("extra_group_call_room_title")
            intent.removeExtra("extra_group_call_type")
            return
        }

        // Unlike the call branches, the contacts and guardian branches do not return, so one
        // intent may also carry a chat room handled below.
        if (intent?.getBooleanExtra("extra_open_contacts", false) == true) {
            val requestId = intent.getStringExtra("extra_contact_request_id")
            logCollector.iNow(
                "MainActivity",
                "event=main_activity_contact_requests_intent request_id=${requestId ?: "none"}",
            )
            pendingOpenContacts.value = true
            intent.removeExtra("extra_open_contacts")
            intent.removeExtra("extra_contact_request_id")
        }

        // Guardian approvals go straight to contactInboxState with the request id, which may be
        // null, instead of through a pending field here.
        if (intent?.getBooleanExtra("extra_open_guardian_approvals", false) == true) {
            val requestId = intent.getStringExtra("extra_guardian_request_id")
            logCollector.iNow(
                "MainActivity",
                "event=main_activity_guardian_approvals_intent request_id=${requestId ?: "none"}",
            )
            contactInboxState.openGuardianApprovalsFromNotification(requestId)
            intent.removeExtra("extra_open_guardian_approvals")
            intent.removeExtra("extra_guardian_request_id")
        }

        // Читаем extras из intent (работает и для самого первого запуска, и для onNewIntent)
        val roomId = intent?.getStringExtra("extra_chat_room_id")
        val roomName = intent?.getStringExtra("extra_chat_room_name")
        val openSource = intent?.getStringExtra("extra_open_source")

        // A chat room id alone is enough; a missing name becomes "" and a missing source becomes
        // "push", the same default used in the log line.
        if (roomId != null) {
            logCollector.iNow(
                "MainActivity",
                "event=main_activity_chat_deeplink room_id=$roomId has_room_name=${!roomName.isNullOrEmpty()} source=${openSource ?: "push"}",
            )
            pendingChatRoomId.value = roomId
            pendingChatTitle.value = roomName ?: ""
            pendingChatSource.value = openSource ?: "push"
            // Очищаем extras после чтения
            intent?.removeExtra("extra_chat_room_id")
            intent?.removeExtra("extra_chat_room_name")
            intent?.removeExtra("extra_open_source")

            // Убираем уведомление о пропущенном звонке
            val missedNotificationId = intent?.getIntExtra("extra_missed_call_notification_id", 0) ?: 0
            if (missedNotificationId != 0) {
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(missedNotificationId)
                intent?.removeExtra("extra_missed_call_notification_id")
            }
        }
    }
    // MainActivity.deep_link.end

    /**
     * Called by the main shell right after it has opened a chat from a deep link or a
     * notification. The link is dropped from the intent and from [NavigationHolder], so a
     * recreation or a second sign-in does not open the same chat again.
     */
    fun onChatRoomLaunch(context: Context) {
        // hadLink is read before the data is cleared so the log shows whether a link was consumed;
        // context is used only for the package name in that log.
        val hadLink = intent?.data != null
        if (hadLink) intent?.data = null
        NavigationHolder.consumePendingChat()
        logCollector.iNow(
            "MainActivity",
            "event=main_activity_chat_room_launched had_link=$hadLink package=${context.packageName}",
        )
    }

    /**
     * Обновляет состояния разрешений
     */
    fun updatePermissionStates(source: String = "unknown") {
        // Every flag is recomputed on each call, whatever the source. Only the on_create snapshot
        // is logged at info with a tag picked by the vendor-family flag; every other source logs
        // at debug.
        isXiaomiDevice.value = AppPermissions.isXiaomiBrand

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // True means the app is exempt from battery optimisation, even though the field name
        // suggests the opposite.
        hasBatteryOptimization.value = powerManager.isIgnoringBatteryOptimizations(packageName)
        val deviceIdleMode = powerManager.isDeviceIdleMode
        val interactive = powerManager.isInteractive

        hasNotificationPermission.value = AppPermissions.hasNotifications(this)
        hasFullScreenIntentPermission.value = AppPermissions.hasFullScreenIntent(this)
        hasBackgroundPopupPermission.value = AppPermissions.hasMiuiBackgroundPopup(this)
        hasShowWhenLockedPermission.value = AppPermissions.hasMiuiLockScreen(this)
        isColorOsDevice.value = AutostartAdvisor.isColorOsFamily
        needsAutostartPrompt.value = AutostartAdvisor.isPromptDue(this)
        isAutostartVerified.value = AutostartAdvisor.isVerified(this)

        val level = if (source == "on_create") "info" else "debug"
        // Vendor autostart details are queried only on the matching device family and logged as
        // "n/a" elsewhere, so the snapshot keeps the same keys on every device.
        val autostartState = if (isColorOsDevice.value) AutostartAdvisor.state(this) else "n/a"
        val miuiAutostart = if (isXiaomiDevice.value) {
            AppPermissions.isGranted(this, AppPermission.AUTOSTART).toString()
        } else {
            "n/a"
        }
        // Brand and manufacturer are lowercased with Locale.ROOT so the logged value does not
        // depend on the device language.
        val snapshot = "event=permission_snapshot source=$source " +
            "sdk=${Build.VERSION.SDK_INT} " +
            "brand=${(Build.BRAND ?: "").lowercase(Locale.ROOT)} " +
            "manufacturer=${(Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)} " +
            "model=${Build.MODEL ?: ""} " +
            "has_notifications=${hasNotificationPermission.value} " +
            "has_full_screen_intent=${hasFullScreenIntentPermission.value} " +
            "has_battery_opt_exempt=${hasBatteryOptimization.value} " +
            "doze_mode=$deviceIdleMode " +
            "interactive=$interactive " +
            "is_xiaomi=${isXiaomiDevice.value} " +
            "has_background_popup=${hasBackgroundPopupPermission.value} " +
            "has_show_when_locked=${hasShowWhenLockedPermission.value} " +
            "miui_autostart=$miuiAutostart " +
            "is_coloros=${isColorOsDevice.value} " +
            "autostart_state=$autostartState " +
            "autostart_prompt_due=${needsAutostartPrompt.value}"
        if (level == "info") {
            val tag = if (isColorOsDevice.value) {
                "Y"
            } else {
                "N"
            }
            logCollector.i("MainActivity", snapshot, tag)
        } else {
            logCollector.d("MainActivity", snapshot)
        }
    }

    // ========== Вспомогательные методы ==========

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
        // this. The flag is saved before the dialog opens, so it is set even if the user dismisses
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionPrefs.edit()
                    .putBoolean("notification_prompt_requested", true)
                    .apply()
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Decision on API 33+: when the permission is missing and was requested before, no rationale
     * means the system will no longer show the dialog, so app notification settings open.
     * Otherwise the dialog is launched. On a first call the flag is false, so the dialog appears.
     */
    fun requestNotificationAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val isGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!isGranted) {
                val wasRequested = permissionPrefs.getBoolean(
                    "notification_prompt_requested",
                    false
                )
                val shouldShowRationale = shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS
                )
                if (wasRequested && !shouldShowRationale) {
                    requestNotificationSettings()
                } else {
                    requestNotificationPermission()
                }
                return
            }
        }
        // Reached when the runtime permission is granted or below API 33; notification settings
        // open only if AppPermissions still reports notifications unavailable.
        if (!AppPermissions.hasNotifications(this)) {
            requestNotificationSettings()
        }
    }

    /**
     * Открывает настройки разрешений MIUI, иначе App Info с подсказкой
     */
    fun openMiuiPermissionSettings(hintRes: Int = R.string.miui_hint_popup) {
        // MainActivity.miui_permission.start / MainActivity.miui_permission.end: Кратко - Открытие/переход к экрану системных разрешений Android.
        // MainActivity.events.miui_permission_editor_primary_target
        // Кратко: Сначала пробуем явный PermissionsEditorActivity из com.miui.securitycenter.
        val primary = Intent("miui.intent.action.APP_PERM_EDITOR").apply {
            // First attempt targets an explicit settings activity by package and class, passing
            // this app's package as the extra.
            setClassName(
                "com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity",
            )
            putExtra("extra_pkgname", packageName)
        }
        // Any exception from startActivity, such as ActivityNotFoundException when the component
        // is absent, moves on to the next attempt instead of failing.
        try {
            startActivity(primary)
            // ok=success — интент принят PermissionsEditorActivity.
            logCollector.iNow(
                "MainActivity",
                "event=main_activity_open_miui_permission_settings_success target=editor",
            )
            return
        } catch (primaryError: Exception) {
            logCollector.d(
                "MainActivity",
                "event=main_activity_open_miui_permission_settings_editor_miss type=${primaryError.javaClass.simpleName}",
            )
        }

        // Second attempt lets the system resolve the same action to any activity in the default
        // category.
        val implicit = Intent("miui.intent.action.APP_PERM_EDITOR").apply {
            putExtra("extra_pkgname", packageName)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        try {
            startActivity(implicit)
            // ok=success — Fallback через implicit-intent DEFAULT-категорию отработал.
            logCollector.iNow(
                "MainActivity",
                "event=main_activity_open_miui_permission_settings_success target=implicit",
            )
            return
        } catch (implicitError: Exception) {
            // Last resort: the app details screen opens and the hint toast is shown even if that
            // screen also failed to open.
            openAppInfo()
            val hint = getString(hintRes)
            Toast.makeText(this, hint, Toast.LENGTH_LONG).show()
            // ok=failed — Обе попытки MIUI-редактора недоступны, падаем на системный экран App Info.
            logCollector.w(
                "MainActivity",
                "event=main_activity_open_miui_permission_settings_fallback " +
                    "type=${implicitError.javaClass.simpleName} message=${implicitError.message}",
            )
        }
    }

    /** Открывает экран автозапуска ColorOS, иначе системный App Info. */
    fun openAutostartSettings() {
        // Candidates are tried in list order and the first one that starts wins; AutostartAdvisor
        // is told settings were opened only when some screen actually started.
        for (component in COLOROS_AUTOSTART_COMPONENTS) {
            try {
                startActivity(Intent().setComponent(component))
                AutostartAdvisor.onSettingsOpened(this, logCollector)
                Toast.makeText(this, getString(R.string.coloros_hint_autostart_list), Toast.LENGTH_LONG).show()
                logCollector.iNow(
                    "MainActivity",
                    "event=main_activity_open_autostart_success target=${component.className}",
                    "Y",
                )
                return
            } catch (e: Exception) {
                logCollector.d(
                    "MainActivity",
                    "event=main_activity_open_autostart_miss " +
                        "target=${component.className} type=${e.javaClass.simpleName}",
                )
            }
        }
        // When no candidate starts, the app details screen is the fallback; if that also fails,
        // only an error is logged and no hint is shown.
        if (openAppInfo()) {
            AutostartAdvisor.onSettingsOpened(this, logCollector)
            Toast.makeText(this, getString(R.string.coloros_hint_autostart_app_info), Toast.LENGTH_LONG).show()
            logCollector.iNow(
                "MainActivity",
                "event=main_activity_open_autostart_fallback target=app_info",
                "Y",
            )
            return
        }
        logCollector.e(
            "MainActivity",
            "event=main_activity_open_autostart_failed reason=no_screen_opened",
            "Y",
        )
    }

    /**
     * Returns true only when startActivity did not throw; callers use this to decide whether to
     * show a hint or record that settings were opened.
     */
    fun openAppInfo(): Boolean {
        // MainActivity.miui_permission.start / MainActivity.miui_permission.end: Кратко - Открытие/переход к экрану системных разрешений Android.
        return try {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )
            )
            // ok=success — Системный AppInfo-экран открыт; неудача вылетит как исключение ниже.
            logCollector.iNow("MainActivity", "event=main_activity_open_app_info_success")
            true
        } catch (e: Exception) {
            logCollector.e(
                "MainActivity",
                "event=main_activity_open_app_info_failed type=${e.javaClass.simpleName} message=${e.message}",
            )
            false
        }
    }

    fun openMiuiAutostartSettings() {
        // MainActivity.miui_permission.start / MainActivity.miui_permission.end: Кратко - Открытие/переход к экрану системных разрешений Android.
        val intent = Intent().setComponent(
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
        )
        // The same hint is shown on both paths, but on the fallback path only when the app details
        // screen really opened.
        try {
            startActivity(intent)
            Toast.makeText(this, getString(R.string.miui_hint_autostart), Toast.LENGTH_LONG).show()
            // ok=success — MIUI AutoStart-экран открыт успешно.
            logCollector.iNow("MainActivity", "event=main_activity_open_miui_autostart_success", "Y")
        } catch (e: Exception) {
            // fallback=app_info — Прямой intent отвергнут, падаем на системный AppInfo-экран с подсказкой.
            logCollector.w(
                "MainActivity",
                "event=main_activity_open_miui_autostart_fallback type=${e.javaClass.simpleName}",
            )
            if (openAppInfo()) {
                Toast.makeText(this, getString(R.string.miui_hint_autostart), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The full-screen-intent settings action exists only from API 34, so earlier versions return
     * without doing anything; on failure the app details screen is opened instead.
     */
    fun requestFullScreenIntentPermission() {
        // MainActivity.miui_permission.start / MainActivity.miui_permission.end: Кратко - Открытие/переход к экрану системных разрешений Android.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:$packageName")
            )
            startActivity(intent)
            // ok=success — Системный экран full-screen-intent открыт.
            logCollector.iNow("MainActivity", "event=main_activity_open_full_screen_settings_success")
        } catch (e: Exception) {
            logCollector.e(
                "MainActivity",
                "event=main_activity_open_full_screen_settings_failed type=${e.javaClass.simpleName} message=${e.message}",
            )
            openAppInfo()
        }
    }

    /**
     * The app is identified by EXTRA_APP_PACKAGE; unlike the other openers, a failure here opens
     * no fallback screen and is only logged.
     */
    fun requestNotificationSettings() {
        // MainActivity.miui_permission.start / MainActivity.miui_permission.end: Кратко - Открытие/переход к экрану системных разрешений Android.
        try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            }
            startActivity(intent)
            // ok=success — Системный экран уведомлений приложения открыт.
            logCollector.iNow("MainActivity", "event=main_activity_open_notification_settings_success")
        } catch (e: Exception) {
            logCollector.e(
                "MainActivity",
                "event=main_activity_open_notification_settings_failed type=${e.javaClass.simpleName} message=${e.message}",
            )
        }
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}

/**
 * Candidate autostart-manager screens in different security apps, in the order
 * openAutostartSettings tries them; putting an entry earlier makes it preferred.
 */
private val COLOROS_AUTOSTART_COMPONENTS = listOf(
    ComponentName(
        "com.android.coloros.safecenter",
        "com.android.coloros.safecenter.permission.startup.FakeActivity",
    ),
    ComponentName(
        "com.coloros.safecenter",
        "com.coloros.safecenter.permission.startup.StartupAppListActivity",
    ),
    ComponentName(
        "com.coloros.safecenter",
        "com.coloros.safecenter.startupapp.StartupAppListActivity",
    ),
    ComponentName(
        "com.oneplus.security",
        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
    ),
)
