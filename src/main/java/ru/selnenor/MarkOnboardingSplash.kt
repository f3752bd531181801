package ru.selnenor

import ru.selnenor.ui.splash.SplashGate

/** Marks the splash gate with the onboarding source. */
suspend fun markOnboardingSplash() = SplashGate.mark(SplashGate.Source.Onboarding)
