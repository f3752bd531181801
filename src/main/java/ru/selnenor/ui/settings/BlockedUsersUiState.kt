package ru.selnenor.ui.settings

import ru.selnenor.data.api.BlockedUserEntry
import ru.selnenor.data.model.ContactSummary

/**
 * isLoading starts true, so a freshly created state already shows loading before the first result.
 */
data class BlockedUsersUiState(
    val blocked: List<BlockedUserEntry> = emptyList(),
    val isLoading: Boolean = true,
    val loadFailed: Boolean = false,
    /** Кандидаты в picker «Заблокировать», отфильтрованные по [pickerQuery]. */
    val pickerResults: List<ContactSummary> = emptyList(),
    val pickerOpen: Boolean = false,
    /** Строка поиска в picker. */
    val pickerQuery: String = "",
    /** Идёт ли поиск кандидатов (фильтр локальный, поэтому только на время пересчёта). */
    val pickerIsSearching: Boolean = false,
    /** Последнее действие (block/unblock) не удалось. */
    val actionFailed: Boolean = false,
)
