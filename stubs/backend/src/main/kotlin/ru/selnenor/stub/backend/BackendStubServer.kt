/*
 * Backend stand-in (stubs/backend), not the product's server: the HTTP + WebSocket server.
 */
package ru.selnenor.stub.backend

import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * A working stand-in for the app's backend on one port (OkHttp MockWebServer with a routing
 * dispatcher), all state in memory. It serves the app's Retrofit API relative to the app's base
 * URL, plus:
 *
 * - sockets: `GET /chat/ws` (chat sync socket; `?presence=off` is the call signalling socket,
 *   `?room_id=` or `GET /chat/rooms/{roomId}/ws` the per-chat socket), Bearer header or `?token=`;
 *   `GET /{topic}/ws` the ntfy-style WebSocket push relay ([PushRelay]);
 * - token refresh `POST auth/refresh {refresh_token}` (Retrofit and the raw authenticator alike);
 * - chat folders: `GET chat/folders` → `{folders}`, `POST chat/folders` (`CreateChatFolderRequest`
 *   → `ChatFolder`, 402 beyond the free limit), `PATCH chat/folders/{id}` (`UpdateChatFolderRequest`
 *   → `ChatFolder`), `PUT chat/folders/reorder` (`{ordered_ids}` → `{folders}`),
 *   `DELETE chat/folders/{id}`;
 * - media: `GET chat/messages/{id}/media`, `.../media-thumb` and `GET media/{blobId}` with HTTP
 *   Range; `GET gif/files/{id}.gif` for the generated GIFs;
 * - run helpers under `/_stub/`: `GET /_stub/codes?email=` (the mailed sign-in code and magic-link
 *   token), `POST /_stub/family/link-child` (what the child app would do with a linking code),
 *   `POST /_stub/bot/{token}/send` and `GET /_stub/bot/{token}/updates` (a bot's side).
 *
 * Missing or unknown Bearer tokens get 401 on authenticated paths; `X-Device-Id` names the device.
 * Start with [start] (port 0 picks a free one) and end with [stop]; [main] runs it from
 * [StubSettings.fromEnvironment] until the process ends.
 */
class BackendStubServer(val settings: StubSettings = StubSettings()) {
    val context = StubContext(settings)
    private val store get() = context.store
    private val server = MockWebServer()
    private val router = Router()
    private val sweeper = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "backend-stub-sweeper").apply { isDaemon = true } }
    private var ticks = 0L

    init {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        listOf(
            AuthRoutes(context),
            ProfileRoutes(context),
            RoomRoutes(context),
            MessageRoutes(context),
            MediaRoutes(context),
            ContactRoutes(context),
            FamilyRoutes(context),
            CallRoutes(context),
            PushRoutes(context),
            FolderRoutes(context),
            BotRoutes(context),
            SyncRoutes(context),
            StubRoutes(context),
        ).forEach { it.register(router) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
    }

    val port: Int get() = server.port

    /** The server's URL with [path] appended (the app's base URL is `url()`). */
    fun url(path: String = ""): String = "http://${settings.host}:$port/" + path.trimStart('/')

    fun start(): BackendStubServer {
        server.start(InetAddress.getByName(settings.host), settings.port)
        sweeper.scheduleWithFixedDelay(::sweep, 1, 1, TimeUnit.SECONDS)
        StubLog.event("backend_stub_started", "url" to url(), "stun_url" to settings.stunUrl, "livekit_url" to settings.livekitUrl)
        return this
    }

    fun stop() {
        sweeper.shutdownNow()
        synchronized(store.lock) { context.hub.sockets.toList().forEach { it.close(1001, "server stopping") } }
        server.shutdown()
        StubLog.event("backend_stub_stopped", "port" to port)
    }

    private fun sweep() {
        try {
            synchronized(store.lock) {
                val now = store.now()
                context.engine.sweep(now)
                context.calls.sweep(now)
                context.hub.dropUnopened(30)
                if (++ticks % 45 == 0L) context.relay.keepalive()
            }
        } catch (t: Throwable) {
            StubLog.event("sweep_failed", "error" to t.toString())
        }
    }

    private fun handle(request: RecordedRequest): MockResponse {
        // MockWebServer keeps every request for takeRequest(); drop them so a long run stays small.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val t0 = System.nanoTime()
        val url = request.requestUrl ?: return Replies.error(400, "bad_request")
        val method = request.method ?: "GET"
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        var userId: String? = null
        val response = try {
            synchronized(store.lock) {
                val session = authenticate(request, url)
                userId = session?.userId
                route(request, method, url, segments, session)
            }
        } catch (e: ApiError) {
            Replies.error(e.status, e.code, e.message ?: e.code)
        } catch (e: Exception) {
            StubLog.event("http_failed", "method" to method, "path" to url.encodedPath, "error" to e.toString())
            Replies.error(500, "internal_error", e.toString())
        }
        val status = response.status.split(' ').getOrNull(1) ?: ""
        StubLog.event("http", "method" to method, "path" to url.encodedPath, "status" to status, "user_id" to userId, "ms" to (System.nanoTime() - t0) / 1_000_000)
        return response
    }

    private fun authenticate(request: RecordedRequest, url: HttpUrl): AuthSession? {
        val header = request.getHeader("Authorization")?.trim().orEmpty()
        val token = header.removePrefix("Bearer").trim().ifEmpty { url.queryParameter("token") ?: url.queryParameter("access_token") ?: "" }
        if (token.isEmpty()) return null
        val s = store.sessionsByAccess[token] ?: return null
        if (s.accessExpiresAt.isBefore(store.now()) || store.users[s.userId]?.deleted != false) return null
        return s
    }

    private fun route(request: RecordedRequest, method: String, url: HttpUrl, segments: List<String>, session: AuthSession?): MockResponse {
        val user = session?.let { store.users[it.userId] }
        val deviceId = request.getHeader("X-Device-Id")?.trim().orEmpty()
            .ifEmpty { url.queryParameter("device_id").orEmpty() }.ifEmpty { session?.deviceId.orEmpty() }
        if (user != null && deviceId.isNotEmpty()) store.touchDevice(user.id, deviceId)

        if (request.getHeader("Upgrade")?.equals("websocket", ignoreCase = true) == true) {
            return upgrade(url, segments, user, deviceId)
        }
        val first = segments.firstOrNull()
        if (first != null && first !in API_ROOTS && PushRelay.TOPIC.matches(first)) {
            return relayHttp(method, url, segments, request)
        }
        val (route, params) = router.match(method, segments)
            ?: return if (router.knowsPath(segments)) Replies.error(405, "method_not_allowed") else Replies.error(404, "not_found")
        if (route.auth && user == null) return Replies.error(401, "unauthorized")
        val call = HttpCall(method, url, request.headers, request.body.readByteArray(), params, session, user)
        return route.handler(call)
    }

    private fun upgrade(url: HttpUrl, segments: List<String>, user: UserAccount?, deviceId: String): MockResponse {
        if (segments.size == 2 && segments[1] == "ws" && segments[0] !in API_ROOTS && PushRelay.TOPIC.matches(segments[0])) {
            return context.relay.upgrade(segments[0], url.queryParameter("since"))
        }
        val roomId = when {
            segments == listOf("chat", "ws") -> url.queryParameter("room_id")
            segments.size == 4 && segments[0] == "chat" && segments[1] == "rooms" && segments[3] == "ws" -> segments[2]
            else -> return Replies.error(404, "not_found")
        }
        if (user == null) return Replies.error(401, "unauthorized")
        if (roomId != null) store.membership(roomId, user.id)
        val presenceOff = url.queryParameter("presence") == "off"
        val socket = context.hub.attach(user.id, deviceId, roomId, presenceOff)
        return MockResponse().withWebSocketUpgrade(ChatSocketListener(context, socket))
    }

    private fun relayHttp(method: String, url: HttpUrl, segments: List<String>, request: RecordedRequest): MockResponse {
        val topic = segments[0]
        return when {
            segments.size == 1 && (method == "POST" || method == "PUT") ->
                Replies.json(context.relay.publish(topic, request.body.readUtf8(), request.getHeader("Title")))
            segments.size == 2 && segments[1] == "json" && method == "GET" -> {
                val lines = context.relay.cached(topic, url.queryParameter("since") ?: "all").joinToString("\n") { JsonKit.toText(it) }
                MockResponse().setHeader("Content-Type", "application/x-ndjson").setBody(if (lines.isEmpty()) "" else lines + "\n")
            }
            else -> Replies.error(404, "not_found")
        }
    }

    companion object {
        /** First path segments of the API; any other single segment is a push-relay topic. */
        val API_ROOTS = setOf(
            "auth", "me", "chat", "sync", "family", "contacts", "guardians", "api", "call", "devices",
            "logs", "premium", "gif", "users", "push", "media", "_stub",
        )

        /** Runs the stand-in with [StubSettings.fromEnvironment] until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = BackendStubServer(StubSettings.fromEnvironment()).start()
            val done = CountDownLatch(1)
            Runtime.getRuntime().addShutdownHook(Thread { server.stop(); done.countDown() })
            done.await()
        }
    }
}
