/*
 * An Android foreground service that keeps a WebSocketPushEngine running while the shared host
 * config is present. onStartCommand promotes the service using the host-provided notification,
 * then creates one engine per service instance and starts it. onDestroy stops the engine and drops
 * it. The companion's reconcile asks the config, off the main thread, whether the provider should
 * run, then starts or stops the service to match. stopNow stops the service unconditionally.
 */
package ru.selnenor.push.core.websocket

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

public class WebSocketPushForegroundService : Service() {

    private var engine: WebSocketPushEngine? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = WebSocketPushRuntime.hostConfig
        // Without host config there is nothing to run, so the service stops itself and asks not to
        // be recreated.
        if (config == null) {
            Log.w(TAG, "event=ws_push_fgs_no_host_config")
            stopSelf()
            return START_NOT_STICKY
        }
        val startResult = runCatching {
            val notification = config.foregroundNotificationProvider(this)
            // From API 34 the foreground service type is passed explicitly; older levels use the
            // untyped overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        }
        val failure = startResult.exceptionOrNull()
        if (failure != null) {
            config.logSink?.warn("ws_push_fgs_start_failed", mapOf("type" to failure.javaClass.simpleName))
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands reuse the existing engine, so the start log fires only on first
        // creation, while start is still invoked on every command.
        val created = engine == null
        if (created) {
            engine = WebSocketPushEngine(this, config)
        }
        engine?.start()
        if (created) {
            config.logSink?.info("ws_push_fgs_started", emptyMap())
        }
        // START_STICKY lets the system recreate the service after killing it, and that restart
        // reads the host config again here.
        return START_STICKY
    }

    override fun onDestroy() {
        engine?.stop()
        engine = null
        WebSocketPushRuntime.hostConfig?.logSink?.info("ws_push_fgs_stopped", emptyMap())
        super.onDestroy()
    }

    public companion object {
        private const val TAG = "WsPushFgs"
        private const val NOTIFICATION_ID: Int = 7101
        private val reconcileScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        public fun reconcile(context: Context) {
            val app = context.applicationContext
            val config = WebSocketPushRuntime.hostConfig ?: return
            reconcileScope.launch {
                // A check that throws counts as disabled, which leads to stopping the service.
                val enabledNow = runCatching { config.shouldRunProvider() }.getOrDefault(false)
                if (enabledNow) {
                    val startResult = runCatching {
                        ContextCompat.startForegroundService(
                            app,
                            Intent(app, WebSocketPushForegroundService::class.java),
                        )
                    }
                    val failure = startResult.exceptionOrNull()
                    // Start failures are logged with stage "reconcile" and not rethrown, so the
                    // launched coroutine ends quietly.
                    if (failure != null) {
                        config.logSink?.warn(
                            "ws_push_fgs_start_failed",
                            mapOf("type" to failure.javaClass.simpleName, "stage" to "reconcile"),
                        )
                    }
                } else {
                    app.stopService(Intent(app, WebSocketPushForegroundService::class.java))
                }
            }
        }

        public fun stopNow(context: Context) {
            val app = context.applicationContext
            app.stopService(Intent(app, WebSocketPushForegroundService::class.java))
        }
    }
}
