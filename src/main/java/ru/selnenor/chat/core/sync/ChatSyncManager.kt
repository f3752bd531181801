package ru.selnenor.chat.core.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.model.UploadProgressEvent
import ru.selnenor.chat.core.model.WSPresencePayload
import ru.selnenor.chat.core.model.WSTypingPayload
import ru.selnenor.chat.core.presence.ChatPresenceRegistry

/**
 * Holds at most one chat WebSocket. It reconnects with backoff, runs catchup on open, on triggers
 * and periodically, and routes incoming frames to flows or the dispatcher.
 */
class ChatSyncManager(
  private val context: Context,
  private val authProvider: ChatWebSocketAuthProvider,
  private val baseUrlProvider: ChatBaseUrlProvider,
  private val dispatcher: SyncEventDispatcher,
  private val syncRepository: SyncRepository,
  private val okHttpClient: OkHttpClient,
  private val gson: Gson = Gson(),
  private val logger: ChatCoreLogger = ChatCoreLogger.AndroidLogger
) {
  companion object {
    private const val TAG = "ChatSyncMgr"
    private const val INITIAL_BACKOFF_MS = 1_000L
    private const val MAX_BACKOFF_MS = 30_000L
    private const val CLIENT_STOP_CODE = 1000

    /**
     * OkHttp `pingInterval` для WS-клиента (в секундах). OkHttp отправляет
     * control-frame PING каждые `pingInterval`.
     */
    private const val WS_PING_INTERVAL_SEC = 30L

    /**
     * Окно коалесцинга catchup-триггеров ([runCatchupCoalesced]): триггеры,
     * пришедшие в это окно, сливаются в один прогон catchup.
     */
    private const val CATCHUP_COALESCE_WINDOW_MS = 250L

    /**
     * Максимум проходов catchup за один коалесцированный батч
     * ([runCatchupCoalesced]). Ограничивает повторные прогоны, если триггеры
     * продолжают приходить во время самого catchup.
     */
    private const val MAX_COALESCED_PASSES = 3

    /**
     * Интервал safety-net catchup-опроса, пока приложение на переднем плане
     * и WS подключён.
     */
    private const val SAFETY_NET_INTERVAL_MS = 15_000L
  }

  /**
   * Connecting covers both an open in progress and the wait for a reconnect after a missing token.
   */
  sealed class State {
    object Connected : State()
    object Connecting : State()
    object Disconnected : State()
  }

  // Scope переживёт любой конкретный WS-сокет — нужен для жизни backoff/reconnect корутин.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * Клиент для WebSocket-соединения с ping-keepalive. Создаётся лениво от
   * переданного `okHttpClient`, чтобы не трогать шаренный клиент.
   */
  private val wsClient: OkHttpClient by lazy {
    // newBuilder keeps the shared pools and dispatcher; pingInterval applies only to this copy.
    okHttpClient.newBuilder()
      .pingInterval(WS_PING_INTERVAL_SEC, TimeUnit.SECONDS)
      .build()
  }

  private val _state = MutableStateFlow<State>(State.Disconnected)
  val state: StateFlow<State> = _state.asStateFlow()

  private val _typingEvents = MutableSharedFlow<WSTypingPayload>(extraBufferCapacity = 16)
  val typingEvents: SharedFlow<WSTypingPayload> = _typingEvents.asSharedFlow()

  private val _presenceEvents = MutableSharedFlow<WSPresencePayload>(extraBufferCapacity = 16)
  val presenceEvents: SharedFlow<WSPresencePayload> = _presenceEvents.asSharedFlow()

  /**
   * Эфемерные события прогресса загрузки ([UploadProgressEvent]), как
   * [typingEvents]: в диспатчер не идут. События без `clientId` отбрасываются.
   */
  private val _uploadProgressEvents =
    MutableSharedFlow<UploadProgressEvent>(extraBufferCapacity = 32)
  val uploadProgressEvents: SharedFlow<UploadProgressEvent> = _uploadProgressEvents.asSharedFlow()

  /**
   * WS-фреймы с типом, который не обрабатывается в [routeFrame] и не уходит
   * в dispatcher: такие фреймы целиком отдаются подписчикам этого потока.
   * Replay 0 — подписчики получают только фреймы, пришедшие при подписке.
   */
  private val _rawFrames = MutableSharedFlow<JsonObject>(extraBufferCapacity = 32)
  val rawFrames: SharedFlow<JsonObject> = _rawFrames.asSharedFlow()

  /**
   * Событие сброса курсора дельты ([SyncRepository.LoopResult.Reset]):
   * причина и новая базовая последовательность.
   */
  data class ResetEvent(val cause: String?, val newBaselineSeq: Long)

  private val _resetEvents = MutableSharedFlow<ResetEvent>(extraBufferCapacity = 4)
  val resetEvents: SharedFlow<ResetEvent> = _resetEvents.asSharedFlow()

  /**
   * Поток id новых комнат, экспонируемый диспетчером.
   */
  val newRoomDiscovered: SharedFlow<String> get() = dispatcher.newRoomDiscovered

  /**
   * Set on each connect and cleared on failure, close or stop.
   */
  @Volatile private var webSocket: WebSocket? = null
  /**
   * Отложенный reconnect-джоб: отменяется при новом планировании,
   * в [forceReconnect] и в `stop()`.
   */
  @Volatile private var reconnectJob: Job? = null
  /**
   * Network-callback — слушает изменения сети. На каждом `onAvailable`
   * вызывается [forceReconnect]. Регистрируется в `start()`, снимается в `stop()`.
   */
  @Volatile private var networkCallback: ConnectivityManager.NetworkCallback? = null
  /**
   * Safety-net catchup-тикер — периодический catchup, пока приложение на
   * переднем плане и WS подключён. Стартует в `start()`, снимается в `stop()`.
   */
  @Volatile private var safetyNetJob: Job? = null
  @Volatile private var started = false
  @Volatile private var backoffMs: Long = INITIAL_BACKOFF_MS
  /**
   * Поколение сокета: меняется при каждом новом сокете и в `stop()`.
   */
  private val socketGeneration = AtomicLong(0L)

  /**
   * Очередь входящих WS-фреймов: onMessage только кладёт строку в [frameQueue],
   * а разбор/маршрутизация (`routeFrame`) идёт последовательным consumer-ом в
   * [scope]. Так порядок фреймов сохраняется, а разбор не блокирует поток
   * чтения OkHttp.
   */
  private val frameQueue = Channel<String>(capacity = Channel.UNLIMITED)

  /**
   * Mutex + флаг для коалесцирования catchup-триггеров, см. [runCatchupCoalesced].
   */
  private val catchupMutex = Mutex()
  private val catchupPending = AtomicBoolean(false)

  /**
   * Последовательный приёмник WS-фреймов: consume → parse+route по порядку.
   */
  init {
    // This is the single consumer for the manager's lifetime. Frames are routed one at a time in
    // arrival order, and the loop ends only when scope is cancelled.
    scope.launch {
      for (frame in frameQueue) {
        try {
          routeFrame(frame)
        } catch (t: Throwable) {
          // Один битый фрейм не должен убить consumer — иначе встанет вся доставка.
          logger.w(TAG, "event=chat_sync_frame_route_failed type=${t.javaClass.simpleName} message=${t.message}")
        }
      }
    }
  }

  /**
   * start, stop and forceReconnect share this instance's monitor, so they never interleave.
   */
  @Synchronized
  fun start() {
    if (started) {
      logger.i(TAG, "event=chat_sync_start_skip reason=already_started")
      return
    }
    started = true
    registerNetworkCallback()
    logger.i(TAG, "event=chat_sync_started")
    // start() returns before the socket opens; state moves to Connecting inside connect().
    scope.launch { connect() }
    startSafetyNetCatchup()
  }

  /**
   * Цикл safety-net catchup-опроса (см. [SAFETY_NET_INTERVAL_MS]).
   * Завязан на `started` — джоб сам завершается, когда менеджер остановлен.
   * Tick выполняется только когда app на переднем плане и `_state` — Connected.
   */
  private fun startSafetyNetCatchup() {
    safetyNetJob?.cancel()
    safetyNetJob = scope.launch {
      // The loop re-checks started after each 15 s sleep, so it also ends if stop() runs without
      // cancelling it.
      while (started) {
        delay(SAFETY_NET_INTERVAL_MS)
        if (!started) return@launch
        if (!ChatPresenceRegistry.isAppForeground()) continue
        // Ticks are skipped while not connected; the reconnect path runs its own catchup in
        // onOpen.
        if (_state.value !is State.Connected) continue
        try {
          val token = runCatching { authProvider.accessToken() }.getOrNull() ?: continue
          if (token.isBlank()) continue
          // Без device_id catchup не выполняется (runCatchup его пропускает).
          val deviceId = runCatching { authProvider.deviceId() }.getOrNull()
          if (deviceId.isNullOrBlank()) continue
          // Normalises the prefix: "abc" becomes "Bearer abc", while "Bearer abc" is kept as is.
          val bearer = if (token.startsWith("Bearer ")) token else "Bearer $token"
          runCatchupCoalesced(deviceId, bearer, "safety_net")
        } catch (t: Throwable) {
          logger.w(TAG, "event=chat_sync_safety_net_catchup_failed type=${t.javaClass.simpleName} message=${t.message}")
        }
      }
    }
  }

  @Synchronized
  fun stop() {
    if (!started) return
    started = false
    socketGeneration.incrementAndGet()
    unregisterNetworkCallback()
    reconnectJob?.cancel()
    reconnectJob = null
    safetyNetJob?.cancel()
    safetyNetJob = null
    // The socket is unregistered before close, so the presence registry stops sending on it.
    webSocket?.let {
      ChatPresenceRegistry.unregisterSocket(it)
      it.close(CLIENT_STOP_CODE, "manager stopped")
    }
    webSocket = null
    _state.value = State.Disconnected
    // The next start() begins again from a 1 s backoff.
    backoffMs = INITIAL_BACKOFF_MS
    logger.i(TAG, "event=chat_sync_stopped")
  }

  /**
   * Регистрирует `NetworkCallback` — слушатель изменений сети. На каждом
   * `onAvailable` вызывает `forceReconnect("network_available")`.
   */
  private fun registerNetworkCallback() {
    if (networkCallback != null) return
    val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: run {
        logger.w(TAG, "event=chat_sync_network_callback_skip reason=cm_missing")
        return
      }
    val request = NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      .build()
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        logger.i(TAG, "event=chat_sync_network_available")
        forceReconnect("network_available")
      }
      override fun onLost(network: Network) {
        logger.i(TAG, "event=chat_sync_network_lost")
      }
    }
    try {
      cm.registerNetworkCallback(request, callback)
      // The callback is stored only after a successful register, so unregister is never called
      // with one that was not registered.
      networkCallback = callback
    } catch (t: Throwable) {
      logger.w(TAG, "event=chat_sync_network_callback_register_failed type=${t.javaClass.simpleName} message=${t.message}")
    }
  }

  private fun unregisterNetworkCallback() {
    val cb = networkCallback ?: return
    // The field is cleared first, so a later registerNetworkCallback proceeds even if unregister
    // fails.
    networkCallback = null
    val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: return
    try {
      cm.unregisterNetworkCallback(cb)
    } catch (_: Throwable) {
      // Ошибку снятия колбэка игнорируем.
    }
  }

  /**
   * Немедленный reconnect из состояния Disconnected: отменяет отложенный
   * reconnect-джоб, сбрасывает backoff в 1 сек и запускает новый `connect()`.
   * Если соединение уже есть или устанавливается — ничего не делает.
   */
  @Synchronized
  private fun forceReconnect(reason: String) {
    if (!started) return
    // Only Disconnected triggers a connect. Network callbacks during Connecting or Connected must
    // not open a second socket.
    if (_state.value !is State.Disconnected) {
      // Соединение уже есть или устанавливается — не трогаем.
      logger.i(TAG, "event=chat_sync_force_reconnect_skip reason=$reason state=${_state.value::class.simpleName}")
      return
    }
    // Cancels the delayed attempt so it cannot run connect() again after this immediate one.
    reconnectJob?.cancel()
    reconnectJob = null
    backoffMs = INITIAL_BACKOFF_MS

    logger.i(TAG, "event=chat_sync_force_reconnect reason=$reason")
    scope.launch { connect() }
  }

  /**
   * Публичный hook для catchup: если менеджер не запущен — запускает его;
   * при открытом WS запускает catchup поверх текущего соединения; иначе
   * вызывает [forceReconnect].
   */
  fun kickCatchup(reason: String) {
    logger.i(TAG, "event=chat_sync_kick_catchup reason=$reason state=${_state.value.javaClass.simpleName} started=$started")
    if (!started) {
      // When starting, the reason is not forwarded; the catchup comes from onOpen of the new
      // socket.
      start()
      return
    }
    if (_state.value is State.Connected) {
      scope.launch {
        val token = runCatching { authProvider.accessToken() }.getOrNull() ?: return@launch
        if (token.isBlank()) return@launch
        // Без device_id catchup не выполняется — см. safety-net тикер.
        val deviceId = runCatching { authProvider.deviceId() }.getOrNull().orEmpty()
        if (deviceId.isBlank()) return@launch
        val bearer = if (token.startsWith("Bearer ")) token else "Bearer $token"
        runCatchupCoalesced(deviceId, bearer, reason)
      }
    } else {
      forceReconnect(reason)
    }
  }

  /**
   * Коалесцированный catchup:
   *
   *   tryLock успешен → мы единственный активный catchup; ждём короткое окно
   *   [CATCHUP_COALESCE_WINDOW_MS], потом runCatchup. После прогона проверяем
   *   флаг `catchupPending`; если за это время пришёл новый триггер, прогоняем
   *   ещё раз, но не больше [MAX_COALESCED_PASSES] проходов. Затем мьютекс
   *   отпускается.
   *
   *   tryLock fail → другой catchup уже идёт: ставим `catchupPending=true`,
   *   владелец лока прогонит ещё один проход. Возвращаемся немедленно.
   */
  internal suspend fun runCatchupCoalesced(deviceId: String, bearer: String, trigger: String) {
    // tryLock rather than lock, so concurrent triggers return at once instead of queueing up full
    // catchup runs behind the mutex.
    if (!catchupMutex.tryLock()) {
      catchupPending.set(true)
      logger.i(TAG, "event=chat_sync_catchup_coalesced trigger=$trigger")
      return
    }
    try {
      var pass = 0
      do {
        // The flag is cleared before the window, so a trigger arriving during the delay or during
        // runCatchup asks for one more pass.
        catchupPending.set(false)
        pass++
        // Короткое окно даёт параллельным триггерам успеть выставить флаг
        // до запуска catchup.
        delay(CATCHUP_COALESCE_WINDOW_MS)
        runCatchup(deviceId, bearer)
      } while (catchupPending.get() && pass < MAX_COALESCED_PASSES)
      if (pass > 1) {
        logger.i(TAG, "event=chat_sync_catchup_passes passes=$pass trigger=$trigger")
      }
    } finally {
      // Unlocking in finally also covers cancellation during delay. A mutex left locked would turn
      // every later trigger into a flag set with no pass.
      catchupMutex.unlock()
    }
  }

  private suspend fun runCatchup(deviceId: String, bearer: String) {
    if (deviceId.isBlank()) {
      logger.i(TAG, "event=chat_sync_catchup_skip reason=empty_device_id")
      return
    }
    try {
      when (val result = syncRepository.runDifferenceLoop(deviceId, bearer)) {
        is SyncRepository.LoopResult.Reset -> {
          logger.w(TAG, "event=chat_sync_catchup_reset cause=${result.cause ?: ""} new_baseline_seq=${result.newBaselineSeq}")
          // tryEmit with a buffer of 4; a reset that finds the buffer full is lost.
          _resetEvents.tryEmit(ResetEvent(result.cause, result.newBaselineSeq))
        }
        is SyncRepository.LoopResult.Caught -> {
          logger.i(TAG, "event=chat_sync_catchup_done events=${result.totalEvents} iterations=${result.iterations} final_seq=${result.finalSeq}")
        }
        is SyncRepository.LoopResult.Failed -> {
          logger.w(TAG, "event=chat_sync_catchup_loop_failed iterations=${result.iterations} type=${result.cause.javaClass.simpleName} message=${result.cause.message}")
        }
      }
    } catch (t: Throwable) {
      logger.e(TAG, "event=chat_sync_catchup_failed type=${t.javaClass.simpleName} message=${t.message}")
    }
  }

  /**
   * Returns once the socket is requested; the outcome arrives later in the listener callbacks.
   */
  internal suspend fun connect() {
    if (!started) return
    _state.value = State.Connecting

    val token = try {
      authProvider.accessToken()
    } catch (t: Throwable) {
      if (t is CancellationException) throw t
      logger.w(TAG, "event=chat_sync_connect_token_failed type=${t.javaClass.simpleName} message=${t.message}")
      null
    }
    // A missing token is retried with backoff. State stays Connecting until that attempt, so
    // forceReconnect skips during the wait.
    if (token.isNullOrBlank()) {
      logger.w(TAG, "event=chat_sync_connect_skip reason=no_access_token")
      scheduleReconnect("no_access_token")
      return
    }

    // device_id нужен для catchup (diff loop) и передаётся query-параметром WS.
    val deviceId: String = try {
      authProvider.deviceId()
    } catch (t: Throwable) {
      logger.w(TAG, "event=chat_sync_connect_device_id_failed err=${t.javaClass.simpleName}")
      ""
    }

    val base = baseUrlProvider.baseUrl()
      .trimEnd('/')
      .replace("https://", "wss://")
      .replace("http://", "ws://")
    val wsBase = "$base/chat/ws"
    // device_id идёт в query, токен — в заголовке Authorization.
    val url = buildString {
      append(wsBase)
      if (!deviceId.isNullOrBlank()) {
        // If the base already carries a query, the parameter is appended with '&'.
        append(if (wsBase.contains('?')) "&" else "?")
        append("device_id=")
        // Form encoding: reserved characters become %XX escapes and a space becomes '+'.
        append(URLEncoder.encode(deviceId, "UTF-8"))
      }
    }
    val request = Request.Builder()
      .url(url)
      .header("Authorization", if (token.startsWith("Bearer ")) token else "Bearer $token")
      .build()

    // Bearer-префикс нормализуем для catchup из listener'а.
    val bearer = if (token.startsWith("Bearer ")) token else "Bearer $token"

    val generation = socketGeneration.incrementAndGet()
    // На wsClient (с pingInterval) — ранний детект тихих разрывов соединения.
    webSocket = wsClient.newWebSocket(request, object : WebSocketListener() {
      override fun onOpen(ws: WebSocket, response: Response) {
        // A successful open resets backoff so the next drop retries after 1 s.
        backoffMs = INITIAL_BACKOFF_MS
        _state.value = State.Connected
        logger.i(TAG, "event=chat_sync_ws_connected code=${response.code} device_id_known=${!deviceId.isNullOrBlank()}")
        // Регистрируем сокет в [ChatPresenceRegistry] вместе с callback-ом
        // отправки `presence_state`. Снимаем в onFailure/onClosed, чтобы не
        // накапливать мёртвые сокеты.
        ChatPresenceRegistry.registerSocket(ws) { active ->
          sendPresenceState(ws, active)
        }
        // Catchup после reconnect: подтягиваем события, накопившиеся во время
        // отключения. Через коалесцирующий entry-point, чтобы параллельные
        // триггеры не запустили catchup дважды.
        scope.launch { runCatchupCoalesced(deviceId, bearer, "ws_open") }
      }

      // Ставит фрейм в упорядоченную очередь; consumer разберёт его последовательно.
      override fun onMessage(ws: WebSocket, text: String) {
        // The channel is unlimited and never closed here, so trySend does not fail on capacity.
        // Frames are neither dropped nor reordered, and the OkHttp reader thread never suspends.
        frameQueue.trySend(text)
      }

      override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
        ChatPresenceRegistry.unregisterSocket(ws)
        logger.e(TAG, "event=chat_sync_ws_failure type=${t.javaClass.simpleName} message=${t.message} response_code=${response?.code ?: -1}")
        if (generation != socketGeneration.get()) return
        _state.value = State.Disconnected
        webSocket = null
        scheduleReconnect(t.javaClass.simpleName)
      }

      override fun onClosed(ws: WebSocket, code: Int, reason: String) {
        ChatPresenceRegistry.unregisterSocket(ws)
        logger.i(TAG, "event=chat_sync_ws_closed code=$code reason=$reason")
        if (generation != socketGeneration.get()) return
        _state.value = State.Disconnected
        webSocket = null
        // Если мы явно остановили — state сохранится Disconnected.
        if (started) scheduleReconnect("closed_code_$code")
      }
    })
  }

  internal fun scheduleReconnect(reason: String) {
    if (!started) return
    // Only one delayed reconnect may be pending; a newer schedule replaces the older one.
    reconnectJob?.cancel()
    val delayMs = backoffMs
    // The delay used is the value before doubling, so retries wait 1, 2, 4, 8, 16, 30, 30…
    // seconds. 16_000 doubled to 32_000 is capped to 30_000.
    backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
    logger.i(TAG, "event=chat_sync_reconnect_scheduled delay_ms=$delayMs next_backoff_ms=$backoffMs reason=$reason")
    reconnectJob = scope.launch {
      delay(delayMs)
      if (started) connect()
    }
  }

  /**
   * Шлёт серверу `{type:"presence_state", payload:{active:...}}` напрямую через
   * [WebSocket.send]. Если сокет уже закрыт, `send` вернёт false — это только
   * логируется.
   */
  internal fun sendPresenceState(ws: WebSocket, active: Boolean) {
    val frame = JsonObject()
    frame.addProperty("type", "presence_state")
    val payload = JsonObject()
    payload.addProperty("active", active)
    frame.add("payload", payload)
    val text = gson.toJson(frame)
    val sent = ws.send(text)
    if (sent) {
      logger.i(TAG, "event=chat_sync_presence_state_sent active=$active")
    } else {
      logger.w(TAG, "event=chat_sync_presence_state_send_failed active=$active")
    }
  }

  /**
   * Маршрутизирует один фрейм по типу (`type` + `payload`). Вызывается только
   * из последовательного consumer-а [frameQueue], поэтому типизированные flow
   * и диспатч идут в порядке прихода фреймов.
   */
  private suspend fun routeFrame(text: String) {
    val root = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull()
    if (root == null) {
      logger.w(TAG, "event=chat_sync_frame_parse_failed len=${text.length}")
      return
    }
    // A missing type becomes "". A non-primitive type such as {} makes asString throw, which the
    // consumer loop catches and logs.
    val type = root.get("type")?.asString ?: ""
    if (type.isEmpty()) {
      logger.w(TAG, "event=chat_sync_frame_no_type")
      return
    }
    val payload = root.get("payload")

    // These types return before the dispatcher and rawFrames checks, so presence_state never
    // reaches rawFrames subscribers.
    when (type) {
      "typing" -> {
        val typing = runCatching { gson.fromJson(payload, WSTypingPayload::class.java) }.getOrNull()
        // tryEmit never suspends. With no subscriber the event is discarded; with a full buffer of
        // 16 it returns false and the event is lost.
        if (typing != null) _typingEvents.tryEmit(typing)
        return
      }
      "presence" -> {
        val presence = runCatching { gson.fromJson(payload, WSPresencePayload::class.java) }.getOrNull()
        if (presence != null) _presenceEvents.tryEmit(presence)
        return
      }
      "presence_state" -> {
        // Собственный исходящий тип (см. [sendPresenceState]) — молча игнорируем.
        return
      }
      "upload_progress" -> {
        // Эфемерное событие, как typing: в диспатчер не идёт.
        val progress = runCatching { gson.fromJson(payload, UploadProgressEvent::class.java) }.getOrNull()
        if (progress != null && progress.clientId.isNotEmpty()) {
          _uploadProgressEvents.tryEmit(progress)
        }
        return
      }
    }

    // room_id берём из payload, если это JSON-объект.
    val roomId = payload?.takeIf { it.isJsonObject }?.asJsonObject?.get("room_id")?.asString

    if (isChatRoomEvent(type)) {
      // WS frames carry no sequence number here; every dispatched frame gets seq 0.
      dispatcher.dispatch(
        SyncApi.SyncEvent(
          event_id = 0L,
          event_type = type,
          room_id = roomId,
          payload = payload
        )
      )
    } else {
      // Прочие типы отдаются подписчикам [rawFrames] целиком.
      _rawFrames.emit(root)
    }
  }

  private fun isChatRoomEvent(type: String): Boolean {
    // Listed types go to the dispatcher; any other unhandled type goes to rawFrames. Adding a type
    // here moves it from rawFrames to the dispatcher.
    return type == "message" ||
      type == "message_status" ||
      type == "subscription_changed" ||
      type == "chat_pin_changed" ||
      type == "room_updated" ||
      type == "read_receipt_visibility" ||
      type == "reaction" ||
      type == "reaction_view" ||
      type == "folder_updated" ||
      type == "folder_deleted" ||
      type == "folders_reordered" ||
      type == "messages_deleted" ||
      type == "room_cleared" ||
      type == "room_accept_state_changed" ||
      type == "wallpaper_changed" ||
      type == "user_emoji_status_changed" ||
      type == "member_added" ||
      type == "member_removed" ||
      type == "voice_transcribed" ||
      type == "message_translated" ||
      type == "scheduled_message_updated" ||
      type == "scheduled_message_cancelled" ||
      type == "scheduled_message_added" ||
      type == "child_linked" ||
      type == "session_revoked"
  }
}
