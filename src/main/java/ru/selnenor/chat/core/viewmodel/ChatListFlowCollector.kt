/*
 * Collects each emitted room list into the view model's UI state by merging it with the rooms
 * already shown, then writes diagnostic log lines about the result. State that must outlive one
 * emission lives in the Ref holders passed in by the caller: the emission counter, the one-shot
 * hydration flag and the previous top-three ids.
 */
package ru.selnenor.chat.core.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import ru.selnenor.chat.core.model.ChatRoom

/**
 * Прогон Flow rooms в UI state + первый hydration snapshot.
 */
internal class ChatListFlowCollector(
    private val emitSeq: Ref.IntRef,
    private val viewModel: BaseChatsViewModel,
    private val hydrationLogged: Ref.BooleanRef,
    private val prevTopOrder: Ref.ObjectRef<List<String>?>,
) : FlowCollector<List<ChatRoom>> {
    override suspend fun emit(list: List<ChatRoom>) {
        // The counter is bumped before logging, so the first emission logs seq=1.
        emitSeq.element++
        val existing = viewModel._uiState.value.rooms
        val wasEmpty = existing.isEmpty()
        // wasEmpty and existing are read before the state write, because afterwards rooms holds
        // the merged list.
        val merged = viewModel.mergeFlowWithState(existing, list)
        viewModel._uiState.value = viewModel._uiState.value.copy(
            rooms = merged,
        )

        viewModel.logBase("iNow",
            "event=chat_flow_emit vm=${viewModel.vmId} seq=${emitSeq.element} from_room=${list.size} existing_before=${existing.size} merged=${merged.size} was_empty=$wasEmpty pinned_count=${merged.count { it.pinnedOrder != null }} " +
            "from_ids=${list.take(5).joinToString(",") { it.id.take(6) + (it.pinnedOrder?.let { "#$it" } ?: "") }} " +
            "merged_ids=${merged.take(5).joinToString(",") { it.id.take(6) + (it.pinnedOrder?.let { "#$it" } ?: "") }}",
            true)

        // The hydration line fires at most once per flag: only on the first emission that turns
        // empty state into a non-empty list; empty lists leave the flag unset.
        if (!hydrationLogged.element && wasEmpty && list.isNotEmpty()) {
            hydrationLogged.element = true
            val withMembers = list.count { !it.members.isNullOrEmpty() }
            val elapsed = System.currentTimeMillis() - viewModel.coldStartAt
            viewModel.logBase("iNow",
                "event=chat_list_flow_hydrate vm=${viewModel.vmId} count=${list.size} with_members=$withMembers elapsed_ms=$elapsed",
                true)
        }

        val top3 = merged.take(3).map { room ->
            val name = room.name.ifEmpty { "?" }.take(8)
            val id6 = room.id.take(6)
            val lmTs = room.lastMessage?.createdAt?.take(19) ?: "-"
            "$id6:$name:ts=$lmTs"
        }
        val currentTop3Ids = merged.take(3).map { it.id }
        // On the first emission the previous order is null, so the summary logs with
        // order_shifted=false; later it logs only when the top three ids change, e.g. [a,b,c] to
        // [b,a,c].
        val orderChanged = prevTopOrder.element != null && prevTopOrder.element != currentTop3Ids
        if (orderChanged || prevTopOrder.element == null) {
            viewModel.logBase("i",
                "event=chat_list_flow_emit count=${merged.size} top=[${top3.joinToString(", ")}] order_shifted=$orderChanged")
        }
        // The ids are stored on every emission, so the next one always compares against this one.
        prevTopOrder.element = currentTop3Ids
    }
}
