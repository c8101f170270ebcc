package ru.dorvolio.time

import com.soywiz.klock.DateTimeTz

/** The hour from which a time of the same day counts as tonight. */
private const val TONIGHT_FROM_HOUR = 18

/**
 * True when this time falls on the same calendar day as now, counted in now's offset.
 */
fun DateTimeTz.isToday(now: DateTimeTz): Boolean {
    val tz = toOffset(now.offset)
    return tz.yearInt == now.yearInt && tz.dayOfYear == now.dayOfYear
}

/** The evening of now's day. */
fun DateTimeTz.isTonight(now: DateTimeTz): Boolean =
        isToday(now) && toOffset(now.offset).hours >= TONIGHT_FROM_HOUR

/** The caller passes now plus one day, so this is the same day as ref. */
fun DateTimeTz.isTomorrow(ref: DateTimeTz): Boolean = isToday(ref)

/** The caller passes now minus one day, so this is the same day as ref. */
fun DateTimeTz.isYesterday(ref: DateTimeTz): Boolean = isToday(ref)
