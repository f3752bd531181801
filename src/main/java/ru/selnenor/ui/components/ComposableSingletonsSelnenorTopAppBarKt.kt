package ru.selnenor.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Общие composable-лямбды для [SelnenorTopAppBar]. [lambda_4] — шапка «Избранное»
 * с подписью «в сети».
 */
internal object ComposableSingletonsSelnenorTopAppBarKt {
  /**
   * Each val in this object holds one shared lambda instance.
   */
  val lambda_1: @Composable (RowScope.() -> Unit) = ComposableSingletonsSelnenorTopAppBarKt1

  val lambda_2: @Composable (RowScope.() -> Unit) = ComposableSingletonsSelnenorTopAppBarKt2

  val lambda_3: @Composable () -> Unit = ComposableSingletonsSelnenorTopAppBarKt3

  /**
   * Sharing is disabled here (canShare = false), so the share handler is an empty no-op.
   */
  val lambda_4: @Composable () -> Unit = @Composable {
      SelnenorTopAppBar(title = "Избранное", eyebrow = "в сети", onShareClick = {}, canShare = false)
  }
}
