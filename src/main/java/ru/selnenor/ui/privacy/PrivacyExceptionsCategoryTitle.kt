/*
 * Shows the title of the current privacy category, taken from the shared UI state. Reading
 * state.value during composition makes the title recompose whenever that state changes.
 */
package ru.selnenor.ui.privacy

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import ru.selnenor.ui.theme.AppColors

internal class PrivacyExceptionsCategoryTitle(
    private val colors: AppColors,
    private val state: State<PrivacyExceptionsUiState>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Text(
        text = categoryTitle(state.value.category),
        color = colors.textPrimary,
        fontWeight = FontWeight.SemiBold
    )
  }
}
