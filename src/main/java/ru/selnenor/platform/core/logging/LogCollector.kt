package ru.selnenor.platform.core.logging

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Общий коллектор логов: батчит записи, периодически отправляет
 * через переданный [transport].
 *
 * Включает crash-handler (uncaught exception), fallback-файл
 * `pending_crash.log` и recovery при следующем запуске.
 */
class LogCollector(
    private val transport: LogTransport,
    appContext: Context,
    private val appLabel: String,
    /**
     * Необязательный флаг готовности канала доставки. Если возвращает false,
     * [flush] не вызывает [transport] и не трогает очередь: записи остаются
     * в памяти до следующего цикла. По умолчанию канал всегда готов.
     */
    private val isReady: () -> Boolean = { true },
) {
    companion object {
        private const val TAG = "LogCollector"

        /** Максимальная длина stack trace (в символах), сохраняемого в журнал/fallback. */
        private const val MAX_CRASH_BYTES = 6_000

        /** Таймаут best-effort flush логов внутри crash handler. */
        private const val CRASH_FLUSH_TIMEOUT_MS = 3_000L

        /** Имя fallback-файла последнего необработанного исключения в cacheDir ([appContext]). */
        private const val CRASH_FALLBACK_FILENAME = "pending_crash.log"
    }

    /**
     * applicationContext, не Activity/Service-контекст: коллектор не должен
     * удерживать экран.
     */
    private val appContext = appContext.applicationContext

    private val queue = ConcurrentLinkedQueue<LogEntry>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var flushJob: Job? = null
    @Volatile
    private var pendingFlushJob: Job? = null
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"

    // Мьютекс, чтобы параллельные вызовы flush не отправляли одни и те же записи дважды.
    private val flushMutex = Mutex()

    /**
     * Запустить сбор логов: первый flush через 3 с и далее каждые 30 с.
     * Повторный вызов при активном flushJob ничего не делает; crash handler
     * устанавливается только один раз.
     */
    fun start() {
        installCrashHandler()
        if (flushJob?.isActive == true) return
        flushJob = scope.launch {
            // Recovered crashes are enqueued first, so they go out in the first batch 3 s later,
            // ahead of the "started" entry.
            recoverPendingCrash()
            enqueue("info", TAG, "$appLabel LogCollector started (platform_core), device=$deviceInfo")
            delay(3_000)
            flush()
            while (isActive) {
                delay(30_000)
                flush()
            }
        }
    }

    // ── Debug-запись: logcat, при sendToServer == "Y" ещё и очередь ─────────
    fun d(tag: String, message: String, sendToServer: String = "N") {
        android.util.Log.d(tag, message)
        // Only the exact string "Y" enqueues; "y" or "yes" logs to logcat only.
        if (sendToServer == "Y") {
            enqueue("debug", tag, message)
        }
    }

    // ── Info-запись: logcat, при sendToServer == "Y" ещё и очередь ──────────
    fun i(tag: String, message: String, sendToServer: String = "N") {
        android.util.Log.i(tag, message)
        if (sendToServer == "Y") {
            enqueue("info", tag, message)
        }
    }

    // ── Info-запись: logcat + очередь + отложенный flush через 5 с ──────────
    fun iNow(tag: String, message: String, sendToServer: String = "N") {
        android.util.Log.i(tag, message)
        if (sendToServer == "Y") {
            enqueue("info", tag, message)
            scheduleFlush(5_000)
        }
    }

    // ── Warn-запись: logcat + очередь + отложенный flush через 2 с ───────────
    fun w(tag: String, message: String, sendToServer: String = "N") {
        android.util.Log.w(tag, message)
        if (sendToServer == "Y") {
            enqueue("warn", tag, message)
            scheduleFlush(2_000)
        }
    }

    // ── Error-запись: logcat + очередь + немедленный flush ───────────────────
    fun e(tag: String, message: String, sendToServer: String = "N") {
        android.util.Log.e(tag, message)
        if (sendToServer == "Y") {
            enqueue("error", tag, message)
            // Each error launches its own flush. Concurrent ones run one after another under
            // flushMutex.
            flushNow()   // немедленный flush, не ждём цикла 30с
        }
    }

    /** Принудительно отправить логи прямо сейчас. */
    fun flushNow() { scope.launch { flush() } }

    /**
     * Добавить запись в очередь БЕЗ записи в logcat и БЕЗ триггера отправки.
     */
    fun enqueueOnly(level: String, tag: String, message: String) {
        enqueue(level, tag, message)
    }

    /** Запустить отложенный flush через [delayMs] мс (если ещё не запланирован). */
    private fun scheduleFlush(delayMs: Long) {
        // A request made while another is still pending is ignored and does not shorten the wait.
        // For example, w() (2 s) right after iNow() (5 s) is sent only when the 5 s job fires.
        if (pendingFlushJob?.isActive == true) return
        pendingFlushJob = scope.launch {
            delay(delayMs)
            flush()
        }
    }

    private fun enqueue(level: String, tag: String, message: String) {
        queue.add(
            LogEntry(
                level = level,
                tag = tag,
                message = message,
                device_info = deviceInfo,
                timestamp = synchronized(dateFormat) { dateFormat.format(Date()) },
            )
        )
        // Очередь ограничена 500 записями: самые старые отбрасываются.
        while (queue.size > 500) queue.poll()
    }

    internal suspend fun flush() {
        // Вызовы flush выполняются последовательно под мьютексом. Контракт:
        //  - За один вызов отправляется не больше 200 записей.
        //  - При неуспешном send пачка возвращается в очередь, только если
        //    в ней меньше 300 записей.
        //  - Пока канал не готов, выходим, не вызывая transport и не трогая очередь.
        flushMutex.withLock {
            // Checked under the lock. While not ready, nothing is sent and the 500 cap in enqueue
            // keeps dropping the oldest entries.
            if (!isReady()) {
                android.util.Log.w(TAG, "flush: transport not ready, skipping (queue=${queue.size})")
                return@withLock
            }

            if (queue.isEmpty()) return@withLock

            val batch = mutableListOf<LogEntry>()
            // At most 200 per call. A full queue of 500 on the 30 s cycle needs three cycles,
            // unless other triggers fire.
            while (batch.size < 200) { val entry = queue.poll() ?: break; batch.add(entry) }
            if (batch.isEmpty()) return@withLock

            try {
                val success = transport.send(batch)
                if (success) {
                    android.util.Log.i(TAG, "Flushed ${batch.size} logs OK")
                } else {
                    android.util.Log.e(TAG, "Flush failed: transport rejected batch")
                    // Re-added entries go to the tail, after anything enqueued during send. With
                    // at most 299 waiting, adding 200 gives at most 499, still under the 500 cap,
                    // which add() here does not enforce.
                    if (queue.size < 300) batch.forEach { queue.add(it) }
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Flush error: ${e.javaClass.simpleName}: ${e.message}")
                if (queue.size < 300) batch.forEach { queue.add(it) }
            }
        }
    }

    /**
     * Остановить коллектор и отправить оставшиеся логи.
     */
    fun stop() {
        flushJob?.cancel()
        pendingFlushJob?.cancel()
        // The scope itself is not cancelled, so this flush still runs, but it sends only one batch
        // of up to 200. A later start() launches a new cycle.
        scope.launch { flush() }
    }

    // ── Безопасность падений ─────────────────────────────────────────────────
    // Необработанное исключение не глотаем: логируем его и передаём прежнему
    // обработчику, а если его нет, завершаем процесс.

    /**
     * Гарантирует, что crash handler устанавливается этим коллектором только один раз.
     */
    private val crashHandlerInstalled = AtomicBoolean(false)

    private fun installCrashHandler() {
        // compareAndSet makes repeated or concurrent start() calls install the handler once.
        // Otherwise it would wrap itself as its own "previous" and log each crash twice.
        if (!crashHandlerInstalled.compareAndSet(false, true)) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                handleUncaughtException(thread, throwable)
            } catch (_: Throwable) {
                // Сам handler не должен перебрасывать: глотаем и всё равно
                // идём к прежнему обработчику ниже.
            }
            // Всегда форвардим прежнему обработчику, если он есть.
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            } else {
                // Прежнего обработчика нет: завершаем процесс.
                android.os.Process.killProcess(android.os.Process.myPid())
                // Runs only if killProcess did not end the process.
                System.exit(10)
            }
        }
    }

    /**
     * Пишет краш в logcat, очередь и fallback-файл, затем делает
     * best-effort flush с таймаутом.
     */
    private fun handleUncaughtException(thread: Thread, throwable: Throwable) {
        val stackTrace = StringWriter().use { sw ->
            PrintWriter(sw).use { pw -> throwable.printStackTrace(pw) }
            sw.toString()
        }.let { full ->
            if (full.length > MAX_CRASH_BYTES) full.substring(0, MAX_CRASH_BYTES) + "…[truncated]"
            else full
        }
        val message = buildString {
            append("event=uncaught_crash thread=")
            append(thread.name)
            append(" type=")
            append(throwable.javaClass.name)
            append(" message=")
            // Caps the exception message at 200 characters, keeping the line size bounded by the
            // stack limit.
            append((throwable.message ?: "").take(200))
            append(" stack=")
            append(stackTrace)
        }

        android.util.Log.e("UncaughtCrash", message)
        // The file is written before the queue and flush, so a copy survives if the process dies
        // or the send fails.
        writeCrashFallback(message)
        enqueue("error", "UncaughtCrash", message)

        // Best-effort flush в потоке краша: runBlocking с жёстким таймаутом,
        // чтобы прежний обработчик гарантированно получил управление.
        runBlocking {
            withTimeoutOrNull(CRASH_FLUSH_TIMEOUT_MS) { flush() }
        }
    }

    private fun crashFallbackFile() = File(appContext.cacheDir, CRASH_FALLBACK_FILENAME)

    /**
     * Локальная копия краша на случай, если отправка не успеет. Одна строка
     * на краш; ошибки записи только логируются.
     */
    private fun writeCrashFallback(message: String) {
        try {
            // Newlines become spaces so each crash is one line. A tab separates the timestamp, and
            // recoverPendingCrash relies on both.
            val ts = synchronized(dateFormat) { dateFormat.format(Date()) }
            crashFallbackFile().appendText("$ts\t${message.replace('\n', ' ')}\n")
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "writeCrashFallback failed: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * Переносит строки crash-fallback предыдущего запуска в очередь и удаляет
     * файл. Вызывается из [start] перед первым [flush].
     */
    private fun recoverPendingCrash() {
        val file = crashFallbackFile()
        if (!file.exists()) return
        try {
            file.readLines().forEach { line ->
                if (line.isBlank()) return@forEach
                // Drops the timestamp before the first tab. A line without a tab is kept whole.
                val payload = line.substringAfter('\t', line)
                enqueue("error", "UncaughtCrash", "event=recovered_from_fallback $payload")
            }
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "recoverPendingCrash failed: ${t.javaClass.simpleName}: ${t.message}")
        } finally {
            // Deleting in finally removes the file even if reading failed partway, so those lines
            // are not retried on the next start.
            runCatching { file.delete() }
        }
    }

}
