/*
 * Back button for the top bar. It draws an auto-mirrored arrow tinted with the theme's primary
 * text color and labeled by the action_back string. A tap calls onBack.
 */
package ru.selnenor.ui.privacy

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

internal class PrivacyExceptionsBackButton(
    private val onBack: () -> Unit,
    private val colors: AppColors,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // IconButton supplies the touch target, while the icon carries only the description and tint.
    IconButton(
        onClick = onBack
    )
      {
       Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = stringResource(R.string.action_back),
          tint = colors.textPrimary
        )
      }
  }
}
