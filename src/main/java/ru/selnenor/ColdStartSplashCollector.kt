package ru.selnenor

import kotlinx.coroutines.flow.FlowCollector
import ru.selnenor.ui.splash.SplashGate

/** Logs how long the cold-start splash was held once it is released. */
private class ColdStartSplashCollector(
  private val activity: MainActivity,
  private val splashColdStartAt: Long,
) : FlowCollector<Boolean> {

  override suspend fun emit(value: Boolean) {
    // Only a true value marks release; held_ms is wall-clock time since splashColdStartAt, e.g.
    // 1200 to 2700 gives 1500.
    if (!value) return
    activity.logCollector.iNow(
      "MainActivity",
      "event=cold_start_splash_released held_ms=${System.currentTimeMillis() - splashColdStartAt} " +
        "source=${SplashGate.releasedBy}",
    )
  }
}
