package ru.selnenor

import ru.selnenor.ui.splash.SplashGate

/** Marks the splash gate with the auth source. */
suspend fun markAuthSplashSecond() = SplashGate.mark(SplashGate.Source.Auth)
