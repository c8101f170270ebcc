/*
 * Checks the Russian wording that asHumanizedDateAndTime and asHumanizedLocalDateAndTime produce
 * for moments around a fixed now, using the Robolectric application as the context. Each expected
 * string pins one case: earlier or later today, evening, tomorrow, yesterday, a weekday in the
 * coming days, a date without the year, and a date with the year.
 */
package ru.dorvolio.time

import com.soywiz.klock.DateTime
import com.soywiz.klock.hours
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DateTimeStringsTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Thursday, 5 March 2020, 12:00 at +03:00. */
    private val now = DateTime(2020, 3, 5, 12, 0).toOffsetUnadjusted(3.hours)

    /**
     * Gives the wall-clock fields the same +03:00 offset as now, so the expected day names do not
     * depend on the machine's time zone.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int, minute: Int) =
            DateTime(year, month, day, hour, minute).toOffsetUnadjusted(3.hours)
                    .asHumanizedDateAndTime(context, now)

    @Test
    fun namesTimeRelativeToNow() {
        assertEquals("сегодня, 09:30", at(2020, 3, 5, 9, 30))
        assertEquals("сегодня вечером, 21:05", at(2020, 3, 5, 21, 5))
        assertEquals("завтра, 10:00", at(2020, 3, 6, 10, 0))
        assertEquals("вчера, 23:15", at(2020, 3, 4, 23, 15))
        assertEquals("понедельник в 20:00", at(2020, 3, 9, 20, 0))
        assertEquals("20 марта, 08:00", at(2020, 3, 20, 8, 0))
        // November 2019 is in the previous calendar year, yet the expected string has no year;
        // February 2019 on the next line does.
        assertEquals("10 ноября, 08:00", at(2019, 11, 10, 8, 0))
        assertEquals("1 февраля 2019, 08:00", at(2019, 2, 1, 8, 0))
        assertEquals("7 июля 2021, 08:00", at(2021, 7, 7, 8, 0))
    }

    @Test
    fun showsUtcTimeInOffsetOfNow() {
        // 19:30 UTC is 22:30 at +03:00, on the evening of now's day.
        assertEquals("сегодня вечером, 22:30",
                DateTime(2020, 3, 5, 19, 30).asHumanizedLocalDateAndTime(context, now))
        // 22:30 UTC on the 5th is already the 6th at +03:00.
        assertEquals("завтра, 01:30",
                DateTime(2020, 3, 5, 22, 30).asHumanizedLocalDateAndTime(context, now))
    }
}
