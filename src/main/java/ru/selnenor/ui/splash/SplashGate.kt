package ru.selnenor.ui.splash

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Гейт отображения splash-screen.
 *
 * [ready] — флаг на процесс: после первого подходящего [mark] становится
 * `true` и больше не сбрасывается. [mark] срабатывает для безусловных
 * источников ([Source.Failsafe], [Source.Auth], [Source.Onboarding]) или
 * для источника, заданного через [setAwaiting]; повторные вызовы после
 * выставления флага игнорируются.
 */
object SplashGate {

    /** Что именно стало первым содержимым. */
    enum class Source { ChatsList, ChatDetail, Auth, Onboarding, Failsafe }

    private val _ready = MutableStateFlow(false)

    /** Только для чтения: снаружи flow не изменяется. */
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    /** Uptime-millis момента первого успешного [mark]. `0L` до первого вызова. */
    @Volatile var releasedAtUptimeMs: Long = 0L
        private set

    /** Источник первого успешного [mark]. `null` до первого вызова. */
    @Volatile var releasedBy: Source? = null
        private set

    /**
     * Ожидаемый источник: кроме безусловных, только он выставляет [ready].
     * По умолчанию [Source.ChatsList].
     */
    @Volatile private var awaiting: Source = Source.ChatsList

    /** Устанавливает ожидаемый источник для следующего [mark]. */
    fun setAwaiting(source: Source) { awaiting = source }

    /**
     * Устанавливает [ready] = `true`, если уже не поставлено, И (`source ==`
     * [awaiting] ИЛИ `source` входит в безусловные: [Source.Failsafe],
     * [Source.Auth], [Source.Onboarding]). [releasedBy] и [releasedAtUptimeMs]
     * записываются до выставления [_ready].
     */
    fun mark(source: Source) {
        // Later marks return here, so releasedBy and releasedAtUptimeMs keep the first release.
        if (_ready.value) return
        // Awaiting only filters ChatsList and ChatDetail: with awaiting set to ChatDetail,
        // mark(ChatsList) is ignored.
        when (source) {
            // Безусловные: ошибка/auth/onboarding.
            Source.Failsafe, Source.Auth, Source.Onboarding -> Unit
            // Условный: только ожидаемый экран.
            else -> if (source != awaiting) return
        }
        // Set before _ready, so code reacting to ready already sees the source and time.
        releasedBy = source
        // The uptime clock excludes deep sleep. Compare this only with other
        // SystemClock.uptimeMillis values.
        releasedAtUptimeMs = SystemClock.uptimeMillis()
        _ready.value = true
    }
}
