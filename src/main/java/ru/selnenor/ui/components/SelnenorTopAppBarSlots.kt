/*
 * Shared composable lambdas for the top app bar: two empty row slots, a back-arrow icon coloured
 * from the theme, and a fixed bar titled "Избранное" with sharing turned off.
 */
package ru.selnenor.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R
import ru.selnenor.ui.theme.LocalAppColors

/**
 * Общие composable-лямбды для [SelnenorTopAppBar]. [lambda_4] — шапка «Избранное»
 * с подписью «в сети».
 */
internal object SelnenorTopAppBarSlots {
  /**
   * Renders nothing, for places where a row slot must be given but should stay empty.
   */
  val lambda_1: @Composable (RowScope.() -> Unit) = @Composable {}

  val lambda_2: @Composable (RowScope.() -> Unit) = @Composable {}

  /**
   * The tint follows whatever LocalAppColors provides where this is composed, and the description
   * comes from a string resource, so it is localized.
   */
  val lambda_3: @Composable () -> Unit = @Composable {
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = stringResource(R.string.action_back),
          tint = LocalAppColors.current.textPrimary,
      )
  }

  val lambda_4: @Composable () -> Unit = @Composable {
      // canShare is false and onShareClick does nothing, so this bar never shares.
      SelnenorTopAppBar(title = "Избранное", eyebrow = "в сети", onShareClick = {}, canShare = false)
  }
}
