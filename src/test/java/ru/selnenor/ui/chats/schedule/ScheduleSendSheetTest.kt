/*
 * Tests ScheduleSendSheet and RescheduleDialog under shifted JVM default time zones. Each test
 * moves the default zone so the local time or date is known relative to UTC. It then confirms the
 * sheet's options or its pickers' preset values and compares the epoch milliseconds passed to the
 * callback. The zone is restored after every test, because TimeZone.setDefault changes it for the
 * whole JVM.
 */
package ru.selnenor.ui.chats.schedule

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.selnenor.R
import java.util.Calendar
import java.util.TimeZone

/**
 * Scheduling in the local time zone: the evening shortcut once 18:00 has passed, and dates taken
 * from the picker where the local date is not the UTC date.
 */
// Tall enough for all of the sheet's rows.
@Config(qualifiers = "h800dp")
@RunWith(RobolectricTestRunner::class)
class ScheduleSendSheetTest {
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Read when the test instance is created, before any test changes the zone, so restoreZone can
     * put it back.
     */
    private val zone = TimeZone.getDefault()
    private val scheduled = mutableListOf<Long>()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun utcHour() = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)

    /**
     * Builds a custom zone id. For example, 14 gives "GMT+14:00", -13 gives "GMT-13:00" and 2
     * gives "GMT+02:00". The "%+03d" format forces a sign and pads to two digits.
     */
    private fun useOffsetHours(hours: Int) = TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", hours)))

    /** A zone whose local date now differs from the UTC date (ahead after noon UTC, behind before it). */
    private fun useZoneOffTheUtcDate() = useOffsetHours(if (utcHour() >= 12) 14 else -13)

    /**
     * Compares calendar days in the current default zone as (year, day of year) pairs, which
     * ignores the time of day.
     */
    private fun localDay(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }.let {
        it.get(Calendar.YEAR) to it.get(Calendar.DAY_OF_YEAR)
    }

    private fun clickOk() = compose.onNodeWithText(context.getString(android.R.string.ok)).performClick()

    private fun showSheet() = compose.setContent { ScheduleSendSheet(onScheduled = { scheduled += it }, onDismiss = {}) }

    @Test
    fun eveningShortcutIsNotOfferedAfterSixInTheEvening() {
        // Sets the local hour to 20. For example, at 09:00 UTC the offset is +11, and 9 + 11 = 20,
        // so the evening shortcut's 18:00 has already passed.
        useOffsetHours(20 - utcHour())
        showSheet()

        compose.onNodeWithText(context.getString(R.string.schedule_in_5_minutes)).assertIsDisplayed()
        compose.onAllNodesWithText(context.getString(R.string.schedule_today_evening)).assertCountEquals(0)
    }

    @Test
    fun customDateStartsAtTheLocalToday() {
        useZoneOffTheUtcDate()
        showSheet()

        compose.onNodeWithText(context.getString(R.string.schedule_custom)).performClick()
        // The two OK presses confirm both pickers with their preset values unchanged.
        clickOk()
        clickOk()
        // single() also fails unless exactly one time was scheduled.
        assertEquals(localDay(System.currentTimeMillis()), localDay(scheduled.single()))
    }

    @Test
    fun rescheduleConfirmedUnchangedKeepsTheDateAndTime() {
        useZoneOffTheUtcDate()
        // Seconds and milliseconds are zeroed because the assertion below expects the confirmed
        // value to equal this one exactly.
        val initial = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        compose.setContent { RescheduleDialog(initialMillis = initial, onConfirm = { scheduled += it }, onDismiss = {}) }

        clickOk()
        clickOk()
        assertEquals(listOf(initial), scheduled)
    }
}
