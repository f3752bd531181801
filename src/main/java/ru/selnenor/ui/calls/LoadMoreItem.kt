package ru.selnenor.ui.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import ru.selnenor.data.calls.CallHistoryState

/** Хвост списка: подгрузка следующей страницы (явный класс вместо лямбды). */
internal class LoadMoreItem(
    private val viewModel: RecentCallsViewModel,
    private val state: State<CallHistoryState>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Эффект перезапускается при каждом изменении числа загруженных звонков.
        val count = state.value.calls.size
        // Keyed on the loaded count, this asks for the next page when the tail first composes and
        // again after each page grows the list. A load that adds nothing triggers no further
        // request.
        LaunchedEffect(count) { viewModel.loadMore() }
    }
}
