/*
 * Decides when to show an autostart card on ColorOS-family devices and keeps a small state machine
 * in SharedPreferences. A push that starts a cold background process before any UI marks the state
 * verified. Exit-reason snapshots count swipe deaths and may reset the state to pending, stamping
 * an evidence time. isPromptDue reads the stored counters and hands them to the pure shouldPrompt,
 * while the dismiss and settings callbacks bump the prompt count and last-prompt time.
 * onAppUiStarted must run when UI starts, so that later pushes in the same process are not taken
 * as cold starts.
 */
package ru.selnenor.data.device

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import android.os.SystemClock
import ru.selnenor.platform.core.logging.LogCollector

/**
 * Подсказка включить автозапуск на устройствах семейства ColorOS (OPPO, realme, OnePlus).
 *
 * Состояние хранится в SharedPreferences: `verified` ставится, когда пуш поднял
 * холодный фоновый процесс; обратно в `pending` оно сбрасывается по причинам
 * завершения процесса из getHistoricalProcessExitReasons.
 */
object AutostartAdvisor {
    private const val TAG = "AutostartAdvisor"

    /**
     * Every key lives in this one private file, always opened through prefs() with the application
     * context.
     */
    private const val PREFS_NAME = "permission_checks"
    private const val KEY_STATE = "autostart_state"
    private const val KEY_SEEN_EXIT_AT = "autostart_seen_exit_at"
    private const val KEY_LAST_PROMPT_AT = "autostart_last_prompt_at"
    private const val KEY_PROMPT_COUNT = "autostart_prompt_count"
    private const val KEY_SWIPE_DEATHS = "autostart_swipe_deaths"

    /** Время, когда эвиденс последний раз взвёл повторный показ карточки. */
    private const val KEY_EVIDENCE_AT = "autostart_force_stop_at"
    /**
     * Pending is the default, notePushDelivered sets verified and onSettingsOpened sets acked.
     * Only verified blocks prompting, so acked still allows repeats.
     */
    private const val STATE_PENDING = "pending"
    private const val STATE_VERIFIED = "verified"
    private const val STATE_ACKED = "acked"

    /** Окно после старта процесса, в котором доставленный пуш считается холодным стартом. */
    private const val COLD_START_WINDOW_MS = 15_000L
    /**
     * Upper bound on entries requested from getHistoricalProcessExitReasons per snapshot.
     */
    private const val EXIT_HISTORY_DEPTH = 8

    /** Сколько swipe-смертей подряд взводят повторный показ. */
    private const val EVIDENCE_SWIPE_DEATHS = 3

    /**
     * 72 hours, that is 259,200,000 ms, as the minimum gap between prompts.
     */
    private const val PROMPT_FLOOR_MS = 72L * 60 * 60 * 1000

    /** Максимум показов карточки. */
    private const val MAX_PROMPTS = 3

    private val OPLUS_VENDORS = listOf("oppo", "realme", "oneplus", "oplus")

    /**
     * Computed once per process by lowercase substring match, so a manufacturer of "OnePlus"
     * matches "oneplus".
     */
    val isColorOsFamily: Boolean by lazy {
        val brand = Build.BRAND.orEmpty().lowercase()
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase()
        OPLUS_VENDORS.any { brand.contains(it) || manufacturer.contains(it) }
    }

    /**
     * Held in memory only, so every new process starts with false. It is volatile because it may
     * be written and read on different threads.
     */
    @Volatile
    private var appUiStarted = false
    fun onAppUiStarted() { appUiStarted = true }

    fun state(context: Context): String = prefs(context).getString(KEY_STATE, STATE_PENDING) ?: STATE_PENDING

    fun isVerified(context: Context): Boolean = isColorOsFamily && state(context) == STATE_VERIFIED

    /**
     * Returns false outside the ColorOS family, otherwise applies shouldPrompt to the stored
     * values and the wall-clock time.
     */
    fun isPromptDue(context: Context): Boolean {
        if (!isColorOsFamily) return false
        val p = prefs(context)
        return shouldPrompt(
            state = p.getString(KEY_STATE, STATE_PENDING) ?: STATE_PENDING,
            promptCount = p.getInt(KEY_PROMPT_COUNT, 0),
            lastPromptAt = p.getLong(KEY_LAST_PROMPT_AT, 0L),
            evidenceAt = p.getLong(KEY_EVIDENCE_AT, 0L),
            nowMs = System.currentTimeMillis(),
        )
    }

    /**
     * Решает, пора ли показать карточку. Повтор — только если после последнего
     * показа появился свежий эвиденс ([evidenceAt] > [lastPromptAt]) и прошло
     * не меньше [PROMPT_FLOOR_MS]. Не зависит от [isColorOsFamily].
     */
    internal fun shouldPrompt(
        state: String,
        promptCount: Int,
        lastPromptAt: Long,
        evidenceAt: Long,
        nowMs: Long,
    ): Boolean {
        if (state == STATE_VERIFIED) return false
        if (promptCount >= MAX_PROMPTS) return false
        // A first prompt needs no evidence. For example, lastPromptAt=1,000, evidenceAt=2,000 and
        // now=259,201,000 gives true, while one ms earlier gives false.
        if (lastPromptAt == 0L) return true
        if (evidenceAt <= lastPromptAt) return false
        return nowMs - lastPromptAt >= PROMPT_FLOOR_MS
    }

    /**
     * Only logs: the count grows only on dismissal or when settings are opened.
     */
    fun onPromptShown(context: Context, log: LogCollector) {
        val p = prefs(context)
        log.iNow(TAG,
            "event=autostart_card_shown state=${p.getString(KEY_STATE, STATE_PENDING)} count=${p.getInt(KEY_PROMPT_COUNT, 0)}",
            "Y")
    }

    fun onPromptDismissed(context: Context, log: LogCollector) {
        val p = prefs(context)
        // A dismissal counts toward MAX_PROMPTS and restarts the floor timer.
        val count = p.getInt(KEY_PROMPT_COUNT, 0) + 1
        p.edit().putInt(KEY_PROMPT_COUNT, count).putLong(KEY_LAST_PROMPT_AT, System.currentTimeMillis()).apply()
        log.iNow(TAG, "event=autostart_card_dismissed count=$count", "Y")
    }

    fun onSettingsOpened(context: Context, log: LogCollector) {
        val p = prefs(context)
        val count = p.getInt(KEY_PROMPT_COUNT, 0) + 1
        // Unlike verified, acked still lets shouldPrompt repeat once fresh evidence arrives.
        p.edit().putString(KEY_STATE, STATE_ACKED).putInt(KEY_PROMPT_COUNT, count)
            .putLong(KEY_LAST_PROMPT_AT, System.currentTimeMillis()).apply()
        log.iNow(TAG, "event=autostart_card_opened count=$count", "Y")
    }

    fun notePushDelivered(context: Context, log: LogCollector) {
        // A push that arrives after UI has started in this process is not a cold start.
        if (!isColorOsFamily || appUiStarted) return
        // Process age in elapsed realtime. A start at 100,000 with now at 110,000 gives 10,000 ms,
        // which falls inside the window.
        val coldStartUptime = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
        if (coldStartUptime > COLD_START_WINDOW_MS) return
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        // Lower importance values mean more foreground, so a visible process proves nothing about
        // autostart.
        if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return
        // Пуш поднял процесс в фоне без UI — автозапуск работает.
        val prefs = prefs(context)
        val wasVerified = prefs.getString(KEY_STATE, STATE_PENDING) == STATE_VERIFIED
        // The swipe counter resets on every confirmed cold start, but the state and the log change
        // only on the first transition.
        val editor = prefs.edit().putInt(KEY_SWIPE_DEATHS, 0)
        if (!wasVerified) editor.putString(KEY_STATE, STATE_VERIFIED)
        editor.apply()
        if (!wasVerified) {
            log.iNow(TAG, "event=autostart_verified uptime_ms=$coldStartUptime importance=${info.importance}", "Y")
        }
    }

    fun snapshotExitReasons(context: Context, log: LogCollector) {
        // getHistoricalProcessExitReasons needs API 30.
        if (!isColorOsFamily || Build.VERSION.SDK_INT < 30) return
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        // A failing system call is treated the same as an empty history.
        val exits = runCatching {
            am.getHistoricalProcessExitReasons(context.packageName, 0, EXIT_HISTORY_DEPTH)
        }.getOrNull().orEmpty()
        val prefs = prefs(context)
        val seenAt = prefs.getLong(KEY_SEEN_EXIT_AT, 0L)
        if (exits.isEmpty()) {
            // Seeds the seen mark, so a later snapshot with entries is not treated as the
            // baseline.
            if (seenAt == 0L) {
                prefs.edit().putLong(KEY_SEEN_EXIT_AT, System.currentTimeMillis()).apply()
            }
            return
        }
        val fresh = exits.filter { it.timestamp > seenAt }
        if (fresh.isEmpty()) return
        // This entry only feeds the log line.
        val worst = fresh.first()
        val maxTimestamp = fresh.maxOf { it.timestamp }
        // Первый снимок только запоминает историю, эвиденсом не считается.
        val baseline = seenAt == 0L
        val sawOStop = fresh.any { it.description?.contains("o-stop", true) == true }
        // Swipe из Recents: USER_REQUESTED с описанием "remove task".
        val sawUserKill = fresh.any {
            it.reason == ApplicationExitInfo.REASON_USER_REQUESTED &&
                it.description?.contains("remove task", true) == true
        }
        val evidence = evaluateExitEvidence(
            priorSwipeDeaths = prefs.getInt(KEY_SWIPE_DEATHS, 0),
            sawUserKill = sawUserKill,
            sawOStop = sawOStop,
            baseline = baseline,
            verified = prefs.getString(KEY_STATE, STATE_PENDING) == STATE_VERIFIED,
        )
        val editor = prefs.edit()
            .putLong(KEY_SEEN_EXIT_AT, minOf(maxTimestamp, System.currentTimeMillis()))
            .putInt(KEY_SWIPE_DEATHS, evidence.swipeDeaths)
        // Arming resets the state to pending and stamps the evidence time, which allows a repeat
        // after the floor.
        if (evidence.armed) {
            editor.putLong(KEY_EVIDENCE_AT, System.currentTimeMillis())
            editor.putString(KEY_STATE, STATE_PENDING)
        }
        editor.apply()
        log.iNow(TAG,
            "event=exit_info_snapshot reason=${worst.reason} status=${worst.status} importance=${worst.importance} " +
                "fresh=${fresh.size} baseline=$baseline user_kill=$sawUserKill o_stop=$sawOStop " +
                "swipe_deaths=${evidence.swipeDeaths} armed=${evidence.armed} desc=${sanitize(worst.description)}",
            "Y")
    }

    /**
     * Чистое решение по сигналам из истории завершений: новый счётчик
     * swipe-смертей и нужно ли взвести повторный показ (со сбросом в pending).
     * [baseline] пропускает весь эвиденс; o-stop взводит сразу; swipe-смерти
     * взводят по достижении [EVIDENCE_SWIPE_DEATHS].
     */
    internal fun evaluateExitEvidence(
        priorSwipeDeaths: Int,
        sawUserKill: Boolean,
        sawOStop: Boolean,
        baseline: Boolean,
        verified: Boolean,
    ): ExitEvidence {
        // Baseline comes first, so the first snapshot never arms, even with o-stop.
        if (baseline) return ExitEvidence(priorSwipeDeaths, false)
        // o-stop arms even when the state is verified.
        if (sawOStop) return ExitEvidence(0, true)
        // When verified, swipe deaths are cleared rather than counted.
        if (verified) return ExitEvidence(0, false)
        if (!sawUserKill) return ExitEvidence(priorSwipeDeaths, false)
        // Several swipes within one snapshot count as one. Prior 2 gives 3, which yields (0,
        // true), while prior 1 yields (2, false).
        val accumulated = priorSwipeDeaths + 1
        return if (accumulated >= EVIDENCE_SWIPE_DEATHS) {
            ExitEvidence(0, true)
        } else {
            ExitEvidence(accumulated, false)
        }
    }

    data class ExitEvidence(val swipeDeaths: Int, val armed: Boolean)

    /**
     * Cuts the description to 60 characters and turns whitespace runs into underscores, so it
     * stays one token in the key=value log. Null becomes "none".
     */
    private fun sanitize(raw: String?): String =
        raw?.take(60)?.replace("\\s+".toRegex(), "_") ?: "none"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
