package ru.cynetra.safediary.notifications.reminder

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

/**
 * The days of the week. Settings stores the chosen reminder days by their names.
 */
enum class Weekday(private val calendarDay: Int) {
    MONDAY(Calendar.MONDAY),
    TUESDAY(Calendar.TUESDAY),
    WEDNESDAY(Calendar.WEDNESDAY),
    THURSDAY(Calendar.THURSDAY),
    FRIDAY(Calendar.FRIDAY),
    SATURDAY(Calendar.SATURDAY),
    SUNDAY(Calendar.SUNDAY);

    /**
     * The short day name in the locale, such as "Mon" or "пн".
     */
    fun getAbbreviationFor(locale: Locale): CharSequence =
        DateFormatSymbols.getInstance(locale).shortWeekdays[calendarDay]

    companion object {
        private fun byCalendarDay(calendarDay: Int): Weekday = values().first { it.calendarDay == calendarDay }

        fun getCurrentDay(): Weekday = byCalendarDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))

        /**
         * All seven days, starting at the locale's first day of the week (Sunday in the US, Monday in Russia).
         */
        fun getOrderedDaysOfWeek(locale: Locale): List<Weekday> {
            val first = byCalendarDay(Calendar.getInstance(locale).firstDayOfWeek).ordinal
            return List(7) { values()[(first + it) % 7] }
        }
    }
}
