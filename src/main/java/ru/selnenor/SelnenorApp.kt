/*
 * Starts the app's process-wide services when Android creates the process, and acts as Coil's
 * image-loader factory. onCreate first does synchronous wiring: the RuStore and Google push
 * runtimes, the call UI host, the Telecom account, push message actions, retry jobs, the network
 * monitor and the WebSocket push runtime. Most of these sit in their own runCatching, so a failure
 * is logged and later steps still run. It then registers a process lifecycle observer and launches
 * independent coroutines on appScope for cache upkeep, migration, the chat sync stack and catalog
 * refreshes. Dependencies come from the Hilt singleton component through the nested EntryPoint
 * interfaces, and one nullable LogCollector is shared by most steps, with android.util.Log as the
 * fallback.
 */
package ru.selnenor

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import coil.ImageLoader
import coil.ImageLoaderFactory

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.HiltAndroidApp
import dagger.hilt.components.SingletonComponent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import ru.selnenor.appicon.AppIconManager
import ru.selnenor.call.ui.CallTelecomRegistrar
import ru.selnenor.call.ui.CallUiHost
import ru.selnenor.call.ui.CallUiRuntime
import ru.selnenor.chat.core.database.AppChatDatabase
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.folder.ChatFolderRepository
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.media.sweepChatMediaCache
import ru.selnenor.chat.core.migration.ChatCacheMigrator
import ru.selnenor.chat.core.prefetch.ChatPrefetchManager
import ru.selnenor.chat.core.premium.EmojiStatusRepository
import ru.selnenor.chat.core.premium.PremiumRepository
import ru.selnenor.chat.core.premium.WallpaperRepository
import ru.selnenor.chat.core.presence.ChatPresenceRegistry
import ru.selnenor.chat.core.sync.ChatSyncManager
import ru.selnenor.chat.core.sync.OutboxWorker
import ru.selnenor.data.BackendUrlSetting
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.push.ParentGooglePushCoordinator
import ru.selnenor.data.push.ParentPushContract
import ru.selnenor.data.push.ParentPushDispatcher
import ru.selnenor.data.push.ParentPushFailoverManager
import ru.selnenor.data.push.ParentPushPayloadHandler
import ru.selnenor.data.push.ParentRuStorePushCoordinator
import ru.selnenor.data.push.PushLogCollectorSink
import ru.selnenor.platform.core.connectivity.ConnectivityValidatedMonitor
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushLogSink
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.selection.PushTransportPreferenceStore
import ru.selnenor.push.core.selection.PushTransportSelection
import ru.selnenor.push.core.websocket.WebSocketPushForegroundService
import ru.selnenor.push.core.websocket.WebSocketPushHostConfig
import ru.selnenor.push.core.websocket.WebSocketPushRuntime
import ru.selnenor.push.core.worker.PushFcmRetryWorker
import ru.selnenor.push.core.worker.PushRetryJob
import ru.selnenor.worker.PushKeepAliveWorker

/**
 * Application class приложения.
 *
 * При старте процесса подключает push-транспорты (RuStore, FCM, WebSocket),
 * call UI host, Telecom PhoneAccount и запускает чат-стек
 * ([ChatSyncManager] + [OutboxWorker]) и фоновые cold-start обновления.
 */
@HiltAndroidApp
public class SelnenorApp : Hilt_SelnenorApp(), ImageLoaderFactory {

    /**
     * Singleton [ImageLoader] from the Hilt graph, resolved on demand via
     * `EntryPointAccessors` rather than field injection.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ImageLoaderEntryPoint {
        @Suppress("ktlint:standard:fun-keyword-spacing")
        fun imageLoader(): ImageLoader
    }

    /**
     * Coil's ImageLoaderFactory hook. Returning the graph's ImageLoader makes Coil's default
     * loader the same instance the Hilt graph provides.
     */
    override fun newImageLoader(): ImageLoader =
        EntryPointAccessors
            .fromApplication(this, ImageLoaderEntryPoint::class.java)
            .imageLoader()

    /**
     * Process-wide scope for start-up and background work.
     */
    private val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * super.onCreate() has to come first. The Hilt-generated base class sets up the singleton
     * component, and every EntryPointAccessors lookup below reads from that component.
     */
    override fun onCreate() {
        super.onCreate()

        // Log entry-point is nullable: if the Hilt graph can't be reached here,
        // lifecycle logging is skipped instead of failing the start-up.
        val appLog =
            runCatching {
                // The lookup happens once. The resulting collector, or null, is captured by the
                // lifecycle observer and by the coroutines below, so with null every appLog?. call
                // in this class is a no-op.
                EntryPointAccessors.fromApplication(
                    this,
                    AppLogEntryPoint::class.java,
                )
            }.getOrNull()?.logCollector()
        // The pid in this line changes with every new process, which lets log readers tell
        // separate cold starts apart.
        appLog?.iNow(
            "AppLifecycle",
            "event=app_on_create pid=${android.os.Process.myPid()} " +
                "build_marker=2026-08-01-missedreply-r1",
            "Y",
        )

        // RuStore push runtime, timed for the lifecycle log.
        val rustoreInitStart = SystemClock.elapsedRealtime()
        // This call is not inside runCatching. Its boolean result is only logged as ok=. The ms=
        // value is a difference of elapsedRealtime, which is monotonic: a start of 1000 and an end
        // of 1042 log ms=42.
        val rustoreRuntimeOk = ParentRuStorePushCoordinator.ensureRuntimeInitialized(this, appLog)
        appLog?.iNow(
            "AppLifecycle",
            "event=rustore_runtime_init_on_app_create ok=$rustoreRuntimeOk " +
                "ms=${SystemClock.elapsedRealtime() - rustoreInitStart}",
            "Y",
        )

        // Install the CallUiHost used by the call UI.
        runCatching {
            // If install throws, the failure is logged through appLog?.e. When appLog is null,
            // that expression is null and the elvis falls through to Log.w. When appLog is
            // present, e returns Unit, so Log.w is skipped.
            val host = EntryPointAccessors.fromApplication(this, CallUiEntryPoint::class.java).callUiHost()
            CallUiRuntime.install(host)
        }.onFailure { error ->
            appLog?.e(
                "SelnenorApp",
                "event=call_ui_host_install_failed err=${error.javaClass.simpleName}:${error.message}",
                "Y",
            ) ?: Log.w(
                "SelnenorApp",
                "event=call_ui_host_install_failed err=${error.javaClass.simpleName}:${error.message}",
            )
        }
        // Telecom self-managed PhoneAccount registration at app start.
        runCatching {
            // The self-managed account is labelled with the app_name string. Success is logged
            // through appLog, but failure goes only to Log.w.
            val registered = CallTelecomRegistrar.registerSelfManagedAccount(this, getString(R.string.app_name))
            appLog?.iNow(
                "SelnenorApp",
                "event=telecom_phone_account_registered registered=$registered",
                "Y",
            )
        }.onFailure { error ->
            Log.w(
                "SelnenorApp",
                "event=telecom_phone_account_register_failed err=${error.javaClass.simpleName}:${error.message}",
            )
        }

        // Takes only the context, with no timing or log. It sits outside runCatching, so an
        // exception here leaves onCreate before any later step runs.
        ParentGooglePushCoordinator.ensureRuntimeInitialized(this)
        // Install the push message actions.
        runCatching {
            // Wrapped separately, so a failure here does not stop the retry and WebSocket wiring
            // that follows. Failure is logged with the same appLog-or-Log.w fallback as the call
            // UI host.
            ParentPushPayloadHandler.installMessageActions(this)
        }.onFailure { error ->
            appLog?.e(
                "SelnenorApp",
                "event=push_message_actions_install_failed err=${error.javaClass.simpleName}:${error.message}",
                "Y",
            ) ?: Log.w(
                "SelnenorApp",
                "event=push_message_actions_install_failed err=${error.javaClass.simpleName}:${error.message}",
            )
        }

        // FCM and RuStore retry jobs: re-register only once a transport has been chosen.
        runCatching {
            // A single entry point serves both retry jobs. The anonymous objects capture it, so
            // each tryRegisterNow asks it again for tokenManager, authApi and logCollector.
            val retryEntryPoint = EntryPointAccessors.fromApplication(this, PushRetryEntryPoint::class.java)
            // One sink, tagged PushFcmRetry, is set on PushFcmRetryWorker. That worker also holds
            // the RuStore job below.
            PushFcmRetryWorker.setLogSink(
                PushLogCollectorSink("PushFcmRetry", retryEntryPoint.logCollector()),
            )
            PushFcmRetryWorker.setRetryJob(object : PushRetryJob {
                override suspend fun tryRegisterNow(): Boolean {
                    // Until a transport has been chosen, the job returns true straight away,
                    // without calling the coordinator or the network.
                    if (!ParentPushDispatcher.isTransportChosen(applicationContext)) {
                        return true
                    }
                    // Otherwise the result is exactly what the Google coordinator's
                    // ensureRegistered returns.
                    return ParentGooglePushCoordinator.ensureRegistered(
                        context = applicationContext,
                        tokenManager = retryEntryPoint.tokenManager(),
                        authApi = retryEntryPoint.authApi(),
                        log = retryEntryPoint.logCollector(),
                    )
                }
            })
            // Same gate and dependencies as the FCM job, but registration goes through the RuStore
            // coordinator.
            PushFcmRetryWorker.setRuStoreRetryJob(object : PushRetryJob {
                override suspend fun tryRegisterNow(): Boolean {
                    if (!ParentPushDispatcher.isTransportChosen(applicationContext)) {
                        return true
                    }
                    return ParentRuStorePushCoordinator.ensureRegistered(
                        context = applicationContext,
                        tokenManager = retryEntryPoint.tokenManager(),
                        authApi = retryEntryPoint.authApi(),
                        log = retryEntryPoint.logCollector(),
                    )
                }
            })
        }.onFailure { error ->
            Log.w(
                "SelnenorApp",
                "event=push_retry_job_wire_failed err=${error.javaClass.simpleName}:${error.message}",
            )
        }

        // On every validated network, re-register the selected push transport.
        runCatching {
            // A second, independent lookup of PushRetryEntryPoint. A failure here only skips the
            // network monitor wiring.
            val retryEntryPoint = EntryPointAccessors.fromApplication(this, PushRetryEntryPoint::class.java)
            // Prime the userId cache.
            appScope.launch {
                // Fire-and-forget on appScope. The returned value is discarded, and nothing orders
                // it against the monitor registration below.
                retryEntryPoint.tokenManager().getUserIdSync()
            }
            @Suppress("ktlint:standard:max-line-length")
            val networkMonitor =
                ConnectivityValidatedMonitor(applicationContext) {
                    // Each validated-network callback launches its own coroutine. Callbacks that
                    // arrive close together can therefore run ensureRegisteredForSelected at the
                    // same time.
                    appScope.launch {
                        // Not logged in — nothing to register.
                        if (retryEntryPoint.tokenManager().getAccessTokenSync() == null) {
                            return@launch
                        }
                        // Registration follows the transport recorded in the preference store
                        // rather than a fixed one, so the same callback serves FCM, RuStore or
                        // WebSocket selections.
                        ParentPushDispatcher.ensureRegisteredForSelected(
                            context = applicationContext,
                            tokenManager = retryEntryPoint.tokenManager(),
                            authApi = retryEntryPoint.authApi(),
                            log = retryEntryPoint.logCollector(),
                            preferenceStore = retryEntryPoint.pushTransportPreferenceStore(),
                        )
                    }
                }
            // The monitor is held only by this local. Nothing in this class unregisters it.
            networkMonitor.register()
        }.onFailure { error ->
            Log.w(
                "SelnenorApp",
                "event=push_network_monitor_wire_failed err=${error.javaClass.simpleName}:${error.message}",
            )
        }

        // WebSocket push runtime: host config, then reconcile the foreground
        // service against the current selection.
        runCatching {
            // A third lookup of the same entry point, used by the WebSocket runtime wiring.
            val retryEntryPoint = EntryPointAccessors.fromApplication(this, PushRetryEntryPoint::class.java)
            // WebSocket payloads go through the same ParentPushPayloadHandler as the other
            // transports, tagged WEBSOCKET. activeRoomId is read inside the lambda, so each
            // delivery sees its value at that moment, not its value at start-up.
            val onPush: (android.content.Context, String) -> Unit = { ctx, json ->
                ParentPushPayloadHandler.handle(
                    ctx,
                    json,
                    transport = PushTransport.WEBSOCKET,
                    activeRoomId = ParentPushContract.activeRoomId,
                )
            }
            // A bound reference to the private builder below, so the runtime can create the
            // foreground notification whenever it needs one.
            val buildNotification: (android.content.Context) ->
            android.app.Notification = ::buildWsPushForegroundNotification

            // WebSocket counts as selected only for a logged-in user whose
            // explicit transport selection is WEBSOCKET.
            @Suppress("ktlint:standard:max-line-length")
            val isWebSocketSelected: suspend () -> Boolean = {
                if (retryEntryPoint.tokenManager().getAccessTokenSync() == null) {
                    // A missing access token returns false before the preference store is read.
                    // With a token, a selection that is not Selected casts to null, and
                    // null?.transport is unequal to WEBSOCKET, so that also gives false. Only
                    // Selected(WEBSOCKET) gives true.
                    false
                } else {
                    (retryEntryPoint.pushTransportPreferenceStore().getSelection() as? PushTransportSelection.Selected)
                        ?.transport == PushTransport.WEBSOCKET
                }
            }
            // The topic is the endpoint from the stored WebSocket push config, and null when no
            // config is stored.
            val currentEndpoint: suspend () -> String? = {
                retryEntryPoint.tokenManager().getWebSocketPushConfigSync()?.endpoint
            }

            // Runtime log lines carry the WsPush tag in LogCollector.
            val sink: PushLogSink =
                PushLogCollectorSink("WsPush", retryEntryPoint.logCollector())
            // baseUrl comes from BackendUrlSetting.resolve with a default passed in. The providers
            // are lambdas, so selection, topic and notification are evaluated when the runtime
            // calls them, not here.
            val retiredSelfHostedConfig =
                WebSocketPushHostConfig(
                    baseUrl = BackendUrlSetting.resolve("https://upush.push-relay.example"),
                    payloadHandler = onPush,
                    foregroundNotificationProvider = buildNotification,
                    shouldRunProvider = isWebSocketSelected,
                    topicProvider = currentEndpoint,
                    logSink = sink,
                )
            // The runtime is configured before reconcile is asked to bring the foreground service
            // in line with the current selection.
            WebSocketPushRuntime.configure(retiredSelfHostedConfig)
            WebSocketPushForegroundService.reconcile(this)
        }.onFailure { error ->
            Log.w(
                "SelnenorApp",
                "event=ws_push_runtime_wire_failed err=${error.javaClass.simpleName}:${error.message}",
            )
        }

        Log.d("SelnenorApp", "onCreate — cancelling legacy push keep-alive/watchdog")

        // Process-wide foreground/background tracking: drives the presence
        // foreground flag, checks the selected push transport and kicks a
        // chat catch-up on every foreground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                // ProcessLifecycleOwner calls this when the first activity of the process starts,
                // not once per activity.
                override fun onStart(owner: LifecycleOwner) {
                    ChatPresenceRegistry.setAppForeground(true)
                    appLog?.iNow("AppLifecycle", "event=app_foreground")
                    // The failover check runs directly on the lifecycle callback thread. Only the
                    // catch-up below is moved onto appScope.
                    runCatching {
                        val entry =
                            EntryPointAccessors.fromApplication(this@SelnenorApp, PushRetryEntryPoint::class.java)
                        ParentPushFailoverManager.ensureSelectedTransportAlive(
                            context = applicationContext,
                            tokenManager = entry.tokenManager(),
                            authApi = entry.authApi(),
                            log = entry.logCollector(),
                            preferenceStore = entry.pushTransportPreferenceStore(),
                        )
                    }.onFailure { error ->
                        Log.w(
                            "SelnenorApp",
                            "event=push_availability_gate_wire_failed err=${error.javaClass.simpleName}:${error.message}",
                        )
                    }
                    // Every return to the foreground triggers a catch-up, with the reason
                    // app_foreground.
                    appScope.launch {
                        runCatching {
                            EntryPointAccessors
                                .fromApplication(
                                    this@SelnenorApp,
                                    SyncEntryPoint::class.java,
                                ).chatSyncManager()
                                .kickCatchup("app_foreground")
                        }.onFailure { error ->
                            // Best-effort: a failed catch-up is only logged.
                            Log.w(
                                "SelnenorApp",
                                "event=foreground_catchup_failed err=${error.javaClass.simpleName}:${error.message}",
                            )
                        }
                    }
                }

                // ProcessLifecycleOwner sends this with a short delay after the last activity
                // stops, so a configuration change does not flip the presence flag. No push or
                // sync work happens on background.
                override fun onStop(owner: LifecycleOwner) {
                    ChatPresenceRegistry.setAppForeground(false)
                    appLog?.iNow("AppLifecycle", "event=app_background")
                }
            },
        )

        // Cancel the legacy push keep-alive worker.
        appScope.launch {
            // The Result is discarded, so a failed cancel leaves no trace.
            runCatching { PushKeepAliveWorker.cancel(this@SelnenorApp) }
        }

        // Reconcile the launcher alias via AppIconManager.
        appScope.launch {
            // A throw is treated the same as no change: getOrDefault(false) suppresses both the
            // log line and any error report.
            val restored =
                runCatching {
                    AppIconManager.reconcileLauncherAlias(this@SelnenorApp)
                }.getOrDefault(false)
            if (restored) {
                appLog?.iNow("AppIcon", "event=launcher_alias_restored", "Y")
            }
        }

        // Size-bounded sweep of the chat media disk cache, cap 1 GiB.
        appScope.launch(Dispatchers.IO) {
            // The cap passed below is 1024 × 1024 × 1024 bytes. The freed count is logged in whole
            // KiB by integer division, so 3_000_000 freed logs freed_kb=2929. Nothing is logged
            // when freed is 0.
            runCatching {
                val freed =
                    sweepChatMediaCache(
                        this@SelnenorApp,
                        1_073_741_824L,
                    )
                if (freed > 0) {
                    appLog?.iNow("AppLifecycle", "event=chat_media_sweep freed_kb=${freed / 1024}", "Y")
                }
            }.onFailure { Log.w("SelnenorApp", "event=chat_media_sweep_failed err=${it.javaClass.simpleName}") }
        }

        // Chat cache migration, see [ChatCacheMigrator].
        appScope.launch {
            runCatching {
                // The migration runs in its own coroutine. Nothing orders it against the sync
                // stack start below, which is launched separately.
                runChatCacheMigration()
            }.onFailure { error ->
                Log.w(
                    "SelnenorApp",
                    "event=chat_cache_migration_failed err=${error.javaClass.simpleName}:${error.message}",
                )
            }
        }

        // Chat stack: sync manager and outbox.
        appScope.launch {
            runCatching {
                // Inside this coroutine, the sync manager starts before the outbox. If
                // chatSyncManager().start() throws, outboxWorker().start() is never reached.
                val e = EntryPointAccessors.fromApplication(this@SelnenorApp, SyncEntryPoint::class.java)
                e.chatSyncManager().start()
                e.outboxWorker().start()
            }.onFailure { error ->
                Log.w(
                    "SelnenorApp",
                    "event=sync_stack_start_failed err=${error.javaClass.simpleName}:" +
                        error.message,
                )
            }
        }

        // Premium cold-start refresh.
        appScope.launch {
            // Independent of the sync stack. A failed refresh is only logged, and nothing retries
            // it here.
            runCatching {
                EntryPointAccessors
                    .fromApplication(
                        this@SelnenorApp,
                        PremiumEntryPoint::class.java,
                    ).premiumRepository()
                    .refresh()
            }.onFailure { error ->
                Log.w(
                    "SelnenorApp",
                    "event=premium_cold_refresh_failed err=${error.javaClass.simpleName}:" +
                        error.message,
                )
            }
        }

        // Emoji status catalog: cache first, then server.
        appScope.launch {
            runCatching {
                val entry =
                    EntryPointAccessors
                        .fromApplication(
                            this@SelnenorApp,
                            PremiumEntryPoint::class.java,
                        )
                val repo = entry.emojiStatusRepository()
                // hydrate runs before refresh in the same coroutine. If hydrate throws, refresh is
                // skipped for this start.
                repo.hydrate()
                repo.refresh()
            }.onFailure { error ->
                Log.w(
                    "SelnenorApp",
                    "event=emoji_status_cold_refresh_failed err=${error.javaClass.simpleName}:" +
                        error.message,
                )
            }
        }

        // Wallpaper catalog: cache first, then server.
        appScope.launch {
            runCatching {
                val entry =
                    EntryPointAccessors
                        .fromApplication(
                            this@SelnenorApp,
                            WallpaperEntryPoint::class.java,
                        )
                val repo = entry.wallpaperRepository()
                // Same order as the emoji status catalog: when hydrate throws, the wallpaper
                // refresh is skipped.
                repo.hydrate()
                repo.refresh()
            }.onFailure { error ->
                Log.w(
                    "SelnenorApp",
                    "event=wallpaper_cold_refresh_failed err=${error.javaClass.simpleName}:" +
                        error.message,
                )
            }
        }

        // Chat folders cold-start refresh.
        appScope.launch {
            runCatching {
                // A single refresh attempt. Failure is logged and not retried here.
                EntryPointAccessors
                    .fromApplication(this@SelnenorApp, ChatFolderEntryPoint::class.java)
                    .chatFolderRepository()
                    .refresh()
            }.onFailure { error ->
                Log.w(
                    "SelnenorApp",
                    "event=folder_cold_refresh_failed err=${error.javaClass.simpleName}:${error.message}",
                )
            }
        }

        // Chat prefetch: start the manager and prime it from the cache.
        val prefetchStart = SystemClock.elapsedRealtime()
        // prefetchStart is taken on the calling thread before the launch. The logged
        // after_app_create_ms therefore includes the dispatch wait plus the start and
        // primeFromCache time.
        appScope.launch {
            runCatching {
                val entry =
                    EntryPointAccessors.fromApplication(this@SelnenorApp, PrefetchEntryPoint::class.java)
                val manager = entry.chatPrefetchManager()
                // start runs before primeFromCache. If start throws, no priming happens and
                // neither does the log line.
                manager.start()
                manager.primeFromCache(10)
                appLog?.iNow(
                    "AppLifecycle",
                    "event=app_prefetch_kicked_off after_app_create_ms=${SystemClock.elapsedRealtime() - prefetchStart}",
                )
            }.onFailure { e ->
                Log.w("SelnenorApp", "event=prefetch_start_failed err=${e.javaClass.simpleName}:${e.message}")
            }
        }
    }

    /**
     * Runs [ru.selnenor.chat.core.migration.ChatCacheMigrator] with the parent config.
     */
    private suspend fun runChatCacheMigration() {
        // Builds the migrator from the three chat-core dependencies and waits for migrate. Any
        // exception propagates to the runCatching in onCreate.
        val app = this
        val e =
            EntryPointAccessors.fromApplication(
                app,
                ChatMigrationEntryPoint::class.java,
            )
        ChatCacheMigrator(
            context = app,
            writer = e.messageWriter(),
            db = e.appChatDatabase(),
            logger = e.chatCoreLogger(),
            config = ChatCacheMigrator.Config.PARENT,
        ).migrate()
    }

    /**
     * WS-push foreground-service notification on the `selnenor_ws_push` channel.
     */
    private fun buildWsPushForegroundNotification(context: Context): android.app.Notification {
        // getSystemService can return null. In that case the channel is not created, but the
        // notification is still built below.
        val nm = context.getSystemService(NotificationManager::class.java)
        val channel =
            NotificationChannel(
                "selnenor_ws_push",
                "Фоновое соединение",
                // min: без звука и без headsup.
                NotificationManager.IMPORTANCE_MIN,
            )
        // For a channel ID that already exists, the platform does not reapply sound or vibration
        // settings. Changes to these lines take effect only on a fresh install or with a new
        // channel ID.
        channel.setShowBadge(false)
        channel.setSound(null, null)
        channel.enableVibration(false)
        nm?.createNotificationChannel(channel)

        // The channel ID has to match the string above. setOngoing keeps the notification from
        // being swiped away, and PRIORITY_MIN matches the channel's minimum importance where
        // per-notification priority is used.
        return NotificationCompat.Builder(context, "selnenor_ws_push")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Всемье")
            .setContentText("Соединение для уведомлений активно")
            .setOngoing(true)
            .setShowWhen(false)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Looked up once at the top of onCreate. The lookup is inside runCatching, so a missing
     * binding turns into a null appLog.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AppLogEntryPoint {
        fun logCollector(): LogCollector
    }

    /**
     * Used only to install the CallUiHost into CallUiRuntime.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface CallUiEntryPoint {
        fun callUiHost(): CallUiHost
    }

    /**
     * Serves the cold-start refresh of chat folders.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ChatFolderEntryPoint {
        fun chatFolderRepository(): ChatFolderRepository
    }

    /**
     * Hilt EntryPoint для chat-cache migration wire-up. See
     * [ru.selnenor.chat.core.migration.ChatCacheMigrator].
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ChatMigrationEntryPoint {
        fun appChatDatabase(): AppChatDatabase

        fun chatCoreLogger(): ChatCoreLogger

        fun messageWriter(): MessageWriter
    }

    /**
     * Supplies the prefetch manager that is started and primed at start-up.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PrefetchEntryPoint {
        fun chatPrefetchManager(): ChatPrefetchManager
    }

    /**
     * Shared by the premium refresh and the emoji status catalog coroutines. Each coroutine does
     * its own lookup.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PremiumEntryPoint {
        fun emojiStatusRepository(): EmojiStatusRepository

        fun premiumRepository(): PremiumRepository
    }

    /**
     * Looked up separately by the retry jobs, the network monitor, the WebSocket runtime, and each
     * foreground onStart.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PushRetryEntryPoint {
        fun authApi(): AuthApi

        fun logCollector(): LogCollector

        fun pushTransportPreferenceStore(): PushTransportPreferenceStore

        fun tokenManager(): TokenManager
    }

    /**
     * Used both for the start-up launch of the sync stack and for the catch-up on every
     * foreground.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface SyncEntryPoint {
        fun chatSyncManager(): ChatSyncManager

        fun outboxWorker(): OutboxWorker
    }

    /**
     * Serves the wallpaper catalog hydrate-then-refresh at start-up.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface WallpaperEntryPoint {
        fun wallpaperRepository(): WallpaperRepository
    }
}
