/*
 * Backend stand-in (stubs/backend), not the product's server: the in-memory state.
 */
package ru.selnenor.stub.backend

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID

/**
 * Everything the stand-in knows, in memory. All reads and writes happen while holding [lock]
 * (the server takes it around every request, socket frame and sweep).
 */
class StubStore(val settings: StubSettings) {
    val lock = Any()
    private val random = SecureRandom()
    private var lastMillis = 0L

    val users = LinkedHashMap<String, UserAccount>()
    val sessionsByAccess = HashMap<String, AuthSession>()
    val sessionsByRefresh = HashMap<String, AuthSession>()
    val authCodes = HashMap<String, AuthCode>()
    val devices = LinkedHashMap<String, DeviceSession>()
    val rooms = LinkedHashMap<String, RoomState>()
    val messages = HashMap<String, StoredMessage>()
    val blobs = HashMap<String, MediaBlob>()
    val contacts = ArrayList<ContactEntry>()
    val contactRequests = LinkedHashMap<String, ContactRequestState>()
    /** child id to (guardian id to guardian role `admin`/`member`). */
    val guardians = HashMap<String, LinkedHashMap<String, String>>()
    val linkCodes = HashMap<String, LinkCode>()
    val folders = LinkedHashMap<String, ChatFolderState>()
    val scheduled = LinkedHashMap<String, ScheduledMessageState>()
    val calls = LinkedHashMap<String, CallSession>()
    val groupCalls = HashMap<String, GroupCallState>()
    val pushSubs = LinkedHashMap<String, PushSubscription>()
    val probes = HashMap<String, JsonObject>()
    val bots = LinkedHashMap<String, BotRecord>()
    val clientLogs = ArrayDeque<JsonObject>()

    /** The current time, strictly increasing by at least 1 ms per call (message order relies on it). */
    fun now(): Instant {
        var t = System.currentTimeMillis()
        if (t <= lastMillis) t = lastMillis + 1
        lastMillis = t
        return Instant.ofEpochMilli(t)
    }

    fun newId(): String = UUID.randomUUID().toString()

    fun randomHex(bytes: Int = 24): String {
        val b = ByteArray(bytes).also(random::nextBytes)
        return b.joinToString("") { "%02x".format(it) }
    }

    fun digits(n: Int): String = (1..n).joinToString("") { random.nextInt(10).toString() }

    fun user(id: String): UserAccount = users[id]?.takeIf { !it.deleted } ?: throw ApiError(404, "user_not_found")

    fun userByEmail(email: String): UserAccount? = users.values.firstOrNull { !it.deleted && it.email.equals(email, true) }

    fun userByUsername(username: String): UserAccount? {
        val u = username.removePrefix("@")
        return users.values.firstOrNull { !it.deleted && it.username.isNotEmpty() && it.username.equals(u, true) }
    }

    fun room(id: String): RoomState = rooms[id] ?: throw ApiError(404, "room_not_found")

    /** The caller's membership, or 404 when the room is unknown and 403 when not a member. */
    fun membership(roomId: String, userId: String): Pair<RoomState, RoomMember> {
        val room = room(roomId)
        val m = room.members[userId] ?: throw ApiError(403, "not_a_member")
        return room to m
    }

    fun message(id: String): StoredMessage = messages[id]?.takeIf { !it.deleted } ?: throw ApiError(404, "message_not_found")

    /** Issues a token pair for [user] on [deviceId] and records the device. */
    fun issueSession(user: UserAccount, deviceId: String): AuthSession {
        val now = now()
        val s = AuthSession(
            accessToken = "at_" + randomHex(),
            refreshToken = "rt_" + randomHex(),
            userId = user.id,
            deviceId = deviceId,
            accessExpiresAt = now.plusSeconds(settings.accessTokenTtlSeconds),
        )
        sessionsByAccess[s.accessToken] = s
        sessionsByRefresh[s.refreshToken] = s
        if (deviceId.isNotEmpty()) touchDevice(user.id, deviceId)
        return s
    }

    fun revokeSessions(userId: String, deviceId: String? = null): Int {
        val gone = sessionsByAccess.values.filter { it.userId == userId && (deviceId == null || it.deviceId == deviceId) }
        gone.forEach { sessionsByAccess.remove(it.accessToken); sessionsByRefresh.remove(it.refreshToken) }
        return gone.size
    }

    fun touchDevice(userId: String, deviceId: String): DeviceSession {
        val d = devices.getOrPut("$userId|$deviceId") { DeviceSession(userId, deviceId, now()) }
        d.lastSeenAt = now()
        return d
    }

    fun saveBlob(bytes: ByteArray, mime: String, fileName: String, ownerId: String): MediaBlob {
        val b = MediaBlob(newId(), bytes, mime, fileName, ownerId, now())
        blobs[b.id] = b
        return b
    }

    fun isContact(ownerId: String, otherId: String): Boolean = contacts.any { it.ownerId == ownerId && it.userId == otherId }

    /** True when [by] blocked [whom]. */
    fun isBlocked(by: String, whom: String): Boolean = users[by]?.blocked?.containsKey(whom) == true

    fun guardiansOf(childId: String): Map<String, String> = guardians[childId].orEmpty()

    fun childrenOf(parentId: String): List<UserAccount> =
        guardians.filterValues { parentId in it }.keys.mapNotNull { users[it]?.takeIf { u -> !u.deleted } }

    /**
     * Whether [owner]'s privacy in [category] lets [viewer] see or do it: a per-user exception
     * wins, then the value (`everybody`, `contacts`, `nobody`). Owners always see their own data and
     * guardians see their children's.
     */
    fun allows(owner: UserAccount, category: String, viewerId: String?): Boolean {
        if (viewerId == null) return false
        if (viewerId == owner.id || viewerId in guardiansOf(owner.id)) return true
        when (owner.privacyExceptions[category]?.get(viewerId)) {
            "always_allow" -> return true
            "never_allow" -> return false
        }
        return when (owner.privacy[category]) {
            "nobody" -> false
            "contacts" -> isContact(owner.id, viewerId)
            else -> true
        }
    }

    /** The private room of two users (or the `saved` room when they are the same user). */
    fun privateRoomOf(a: String, b: String): RoomState? = rooms.values.firstOrNull { r ->
        if (a == b) r.type == "saved" && r.members.keys == setOf(a)
        else r.type == "private" && r.members.keys == setOf(a, b)
    }

    /** Users sharing at least one room with [userId]. */
    fun peersOf(userId: String): Set<String> =
        rooms.values.filter { userId in it.members }.flatMap { it.members.keys }.toSet() - userId
}
