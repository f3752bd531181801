/*
 * Backend stand-in (stubs/backend), not the product's server: chat folders.
 */
package ru.selnenor.stub.backend

/**
 * Chat folders, as the app's `ChatFolderApi` calls them, with its DTOs:
 * - `GET chat/folders` → `GetChatFoldersResponse {folders}` (by `order_index`);
 * - `POST chat/folders` `CreateChatFolderRequest {name, emoji, include_chat_ids, include_types}` →
 *   `ChatFolder`; 402 `premium_required` when a free user already has [FREE_FOLDERS];
 * - `PATCH chat/folders/{id}` `UpdateChatFolderRequest` (only given fields) → `ChatFolder`;
 * - `PUT chat/folders/reorder` `ReorderChatFoldersRequest {ordered_ids}` → `{folders}`;
 * - `DELETE chat/folders/{id}` → `{status}`.
 * Each change is sent to the owner as `folder_updated` (the folder), `folders_reordered`
 * (`{folders}`) or `folder_deleted` (`{id}`).
 */
class FolderRoutes(private val ctx: StubContext) : RouteGroup {
    private val store = ctx.store
    private val views = ctx.views
    private val hub = ctx.hub

    override fun register(router: Router) {
        router.get("chat/folders") { c -> Replies.json(views.folders(c.me.id)) }
        router.post("chat/folders") { c -> create(c) }
        router.patch("chat/folders/{folderId}") { c -> update(c) }
        router.put("chat/folders/reorder") { c -> reorder(c) }
        router.delete("chat/folders/{folderId}") { c ->
            val f = own(c)
            store.folders.remove(f.id)
            hub.emit(listOf(c.me.id), "folder_deleted", null) { JsonKit.obj("id" to f.id) }
            Replies.ok("status" to "deleted", "id" to f.id)
        }
    }

    private fun mine(userId: String) = store.folders.values.filter { it.userId == userId }

    private fun own(c: HttpCall): ChatFolderState =
        store.folders[c.path("folderId")]?.takeIf { it.userId == c.me.id } ?: throw ApiError(404, "folder_not_found")

    private fun create(c: HttpCall) = run {
        val count = mine(c.me.id).size
        if (count >= FREE_FOLDERS && !c.me.isPremium(store.now())) throw ApiError(402, "premium_required")
        if (count >= PREMIUM_FOLDERS) throw ApiError(409, "folder_limit")
        val f = ChatFolderState(store.newId(), c.me.id, name(c.required("name")), store.now())
        f.emoji = c.json.str("emoji")?.ifBlank { null }
        f.orderIndex = (mine(c.me.id).maxOfOrNull { it.orderIndex } ?: -1) + 1
        f.includeChatIds = c.json.strList("include_chat_ids") ?: emptyList()
        f.includeTypes = c.json.strList("include_types") ?: emptyList()
        store.folders[f.id] = f
        changed(f)
        Replies.json(views.folder(f))
    }

    private fun name(raw: String): String = raw.trim().takeIf { it.isNotEmpty() && it.length <= 32 } ?: throw ApiError(400, "invalid_name")

    private fun update(c: HttpCall) = run {
        val f = own(c)
        val j = c.json
        j.str("name")?.let { f.name = name(it) }
        if (j.has("emoji")) f.emoji = j.str("emoji")?.ifBlank { null }
        j.int("order_index")?.let { f.orderIndex = it }
        j.strList("include_chat_ids")?.let { f.includeChatIds = it }
        j.strList("include_types")?.let { f.includeTypes = it }
        f.updatedAt = store.now()
        changed(f)
        Replies.json(views.folder(f))
    }

    private fun reorder(c: HttpCall) = run {
        val ids = c.json.strList("ordered_ids") ?: throw ApiError(400, "missing_ordered_ids")
        val folders = mine(c.me.id)
        if (ids.toSet() != folders.map { it.id }.toSet()) throw ApiError(400, "ordered_ids_must_list_every_folder")
        val now = store.now()
        ids.forEachIndexed { i, id -> store.folders.getValue(id).apply { orderIndex = i; updatedAt = now } }
        val snapshot = views.folders(c.me.id)
        hub.emit(listOf(c.me.id), "folders_reordered", null) { snapshot }
        Replies.json(snapshot)
    }

    private fun changed(f: ChatFolderState) = hub.emit(listOf(f.userId), "folder_updated", null) { views.folder(f) }

    companion object {
        const val FREE_FOLDERS = 3
        const val PREMIUM_FOLDERS = 20
    }
}
