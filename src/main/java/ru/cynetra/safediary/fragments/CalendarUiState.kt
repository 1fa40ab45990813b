/*
 * States of the calendar's search, choosing which result view CalendarFragment shows.
 */
package ru.cynetra.safediary.fragments

enum class CalendarUiState {
    SEARCHING,
    RESULTS,
    NO_RESULTS
}
