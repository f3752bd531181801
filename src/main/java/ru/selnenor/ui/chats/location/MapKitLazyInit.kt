/*
 * Sets up Yandex MapKit once per process on first use: the key, the Russian locale, then
 * initialize with the application context. It logs how long this took, or the error's class and
 * message.
 */
package ru.selnenor.ui.chats.location

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.yandex.mapkit.MapKitFactory
import dagger.hilt.android.EntryPointAccessors
import ru.selnenor.SelnenorApp

/**
 * Ленивая инициализация MapKit (ключ, локаль, initialize) — пытается выполниться только один раз.
 */
internal object MapKitLazyInit {
    @Volatile private var attempted = false

    fun ensure(context: Context) {
        if (attempted) return
        // The flag is set before initializing, so a failed attempt is never retried.
        attempted = true
        val t0 = SystemClock.elapsedRealtime()
        runCatching {
            MapKitFactory.setApiKey("YOUR_MAPKIT_API_KEY")
            MapKitFactory.setLocale("ru_RU")
            MapKitFactory.initialize(context.applicationContext)
        }.onSuccess {
            // If the Hilt entry point can't supply the logger, the line goes to Logcat instead.
            val c = runCatching {
                EntryPointAccessors.fromApplication(
                    context.applicationContext,
                    SelnenorApp.AppLogEntryPoint::class.java,
                ).logCollector()
            }.getOrNull()
            // For example, a start at 1000 ms and success at 1250 ms logs duration_ms=250.
            val line = "event=mapkit_lazy_init duration_ms=${SystemClock.elapsedRealtime() - t0}"
            if (c != null) {
                c.iNow("LocationPicker", line, "Y")
            } else {
                Log.i("LocationPicker", line)
            }
        }.onFailure { e ->
            Log.w("LocationPicker", "event=mapkit_init_failed err=${e.javaClass.simpleName}:${e.message}")
        }
    }
}
