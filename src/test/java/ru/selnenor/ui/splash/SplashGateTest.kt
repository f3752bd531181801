package ru.selnenor.ui.splash

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Splash gating: only the awaited screen or an unconditional source releases it, and only once. */
@RunWith(RobolectricTestRunner::class)
class SplashGateTest {
    /** The gate is process-wide and never resets; screens rendered by other tests may have released it. */
    @Before
    fun resetGate() {
        val ready = SplashGate::class.java.getDeclaredField("_ready").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (ready.get(SplashGate) as kotlinx.coroutines.flow.MutableStateFlow<Boolean>).value = false
    }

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
