package ru.dorvolio.time

/**
 * How a time is named for a person, relative to now.
 */
enum class HumanDateFormat {
    TONIGHT,
    TODAY,
    TOMORROW,
    YESTERDAY,
    DAY_OF_WEEK,
    DAY_MONTH,
    DAY_MONTH_YEAR
}
