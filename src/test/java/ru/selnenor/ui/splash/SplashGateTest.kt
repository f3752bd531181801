package ru.selnenor.ui.splash

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Splash gating: only the awaited screen or an unconditional source releases it, and only once. */
@RunWith(RobolectricTestRunner::class)
class SplashGateTest {
    @Test
    fun awaitedSourceOrFailsafeReleasesOnce() {
        SplashGate.setAwaiting(SplashGate.Source.ChatDetail)

        SplashGate.mark(SplashGate.Source.ChatsList)
        assertFalse(SplashGate.ready.value)

        SplashGate.mark(SplashGate.Source.Failsafe)
        assertTrue(SplashGate.ready.value)
        val releasedAt = SplashGate.releasedAtUptimeMs

        SplashGate.mark(SplashGate.Source.ChatDetail)
        assertEquals(SplashGate.Source.Failsafe, SplashGate.releasedBy)
        assertEquals(releasedAt, SplashGate.releasedAtUptimeMs)
    }
}
