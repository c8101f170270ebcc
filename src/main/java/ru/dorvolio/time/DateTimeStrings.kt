/*
 * Builds a localized "date and time" phrase for a moment, relative to a reference moment.
 * appropriateDateFormat first picks a HumanDateFormat category by comparing the moment with the
 * reference. The moment is then moved to the reference's offset. humanizedDate renders the date
 * part from string resources, time renders it as HH:mm, and dateAndTime joins the two with a
 * template chosen by category.
 */
package ru.dorvolio.time

import android.content.Context
import com.soywiz.klock.DateTime
import com.soywiz.klock.DateTimeTz
import com.soywiz.klock.DayOfWeek
import com.soywiz.klock.Month
import com.soywiz.klock.PatternDateFormat
import com.soywiz.klock.days
import com.soywiz.klock.months

private fun dayOfWeek(context: Context, tz: DateTimeTz): String {
    val strId = when (tz.dayOfWeek) {
        DayOfWeek.Monday -> R.string.day_of_week_monday
        DayOfWeek.Tuesday -> R.string.day_of_week_tuesday
        DayOfWeek.Wednesday -> R.string.day_of_week_wednesday
        DayOfWeek.Thursday -> R.string.day_of_week_thursday
        DayOfWeek.Friday -> R.string.day_of_week_friday
        DayOfWeek.Saturday -> R.string.day_of_week_saturday
        DayOfWeek.Sunday -> R.string.day_of_week_sunday
    }
    return context.getString(strId)
}

/**
 * Each month has its own resource template, and the day number is passed into it as a format
 * argument.
 */
private fun dayMonth(context: Context, tz: DateTimeTz): String {
    val day = tz.dayOfMonth.toString()
    val strId = when (tz.month) {
        Month.January -> R.string.day_month_january
        Month.February -> R.string.day_month_february
        Month.March -> R.string.day_month_march
        Month.April -> R.string.day_month_april
        Month.May -> R.string.day_month_may
        Month.June -> R.string.day_month_june
        Month.July -> R.string.day_month_july
        Month.August -> R.string.day_month_august
        Month.September -> R.string.day_month_september
        Month.October -> R.string.day_month_october
        Month.November -> R.string.day_month_november
        Month.December -> R.string.day_month_december
    }
    return context.getString(strId, day)
}

/**
 * Reuses the day-and-month text and then wraps it together with the year in one more template.
 */
private fun dayMonthYear(context: Context, tz: DateTimeTz): String {
    val dayMonth = dayMonth(context, tz)
    val year = tz.yearInt.toString()
    return context.getString(R.string.day_month_and_year, dayMonth, year)
}

private fun tonight(context: Context) = context.getString(R.string.tonight)

private fun today(context: Context) = context.getString(R.string.today)

private fun tomorrow(context: Context) = context.getString(R.string.tomorrow)

private fun yesterday(context: Context) = context.getString(R.string.yesterday)

/**
 * Only DAY_OF_WEEK gets its own join template; every other category, including the relative words
 * such as today, shares date_and_time.
 */
private fun dateAndTime(context: Context, date: String, time: String, format: HumanDateFormat): String {
    val strId = when (format) {
        HumanDateFormat.DAY_OF_WEEK -> R.string.day_of_week_and_time
        else -> R.string.date_and_time
    }
    return context.getString(strId, date, time)
}

/**
 * Branches are tried in order, so a moment matching tonight is reported as TONIGHT even if it also
 * matches today. For moments ahead of nowTz: if the reference is Monday 10:00 and the moment is
 * Thursday 09:00, the moment is under 6 days ahead, so DAY_OF_WEEK applies. Past moments never get
 * a weekday name: within 12 months they use DAY_MONTH, and older ones use DAY_MONTH_YEAR.
 */
private fun appropriateDateFormat(tz: DateTimeTz, nowTz: DateTimeTz) = when {
    tz.isTonight(nowTz) -> HumanDateFormat.TONIGHT
    tz.isToday(nowTz) -> HumanDateFormat.TODAY
    // isTomorrow and isYesterday receive the reference already shifted by one day, not nowTz
    // itself.
    tz.isTomorrow(nowTz.plus(1.days)) -> HumanDateFormat.TOMORROW
    tz.isYesterday(nowTz.minus(1.days)) -> HumanDateFormat.YESTERDAY
    tz > nowTz -> when {
        tz < nowTz + 6.days -> HumanDateFormat.DAY_OF_WEEK
        tz < nowTz + 12.months -> HumanDateFormat.DAY_MONTH
        else -> HumanDateFormat.DAY_MONTH_YEAR
    }
    else -> when {
        tz > nowTz - 12.months -> HumanDateFormat.DAY_MONTH
        else -> HumanDateFormat.DAY_MONTH_YEAR
    }
}

fun DateTimeTz.asHumanizedDateAndTime(context: Context, nowTz: DateTimeTz): String {
    val format = appropriateDateFormat(this, nowTz)
    // The category above is chosen from the unshifted value, while the rendered day and time come
    // from the reference's offset.
    val tz = this.toOffset(nowTz.offset)
    return dateAndTime(context, humanizedDate(context, tz, format), time(tz), format)
}

private fun humanizedDate(context: Context, tz: DateTimeTz, format: HumanDateFormat) = when (format) {
    HumanDateFormat.DAY_OF_WEEK -> dayOfWeek(context, tz)
    HumanDateFormat.DAY_MONTH -> dayMonth(context, tz)
    HumanDateFormat.DAY_MONTH_YEAR -> dayMonthYear(context, tz)
    HumanDateFormat.TODAY -> today(context)
    HumanDateFormat.TONIGHT -> tonight(context)
    HumanDateFormat.TOMORROW -> tomorrow(context)
    HumanDateFormat.YESTERDAY -> yesterday(context)
}

/**
 * The formatter is created once, on first use, and then shared by every call to time.
 */
private val timeFormat: PatternDateFormat by lazy { PatternDateFormat("HH:mm") }

private fun time(tz: DateTimeTz) = timeFormat.format(tz)

/**
 * Converts to local time first, and the reference defaults to the current local time.
 */
fun DateTime.asHumanizedLocalDateAndTime(
        context: Context,
        nowTz: DateTimeTz = DateTime.nowLocal()
): String = local.asHumanizedDateAndTime(context, nowTz)
