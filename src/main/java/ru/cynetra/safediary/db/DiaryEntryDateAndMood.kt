/*
 * Plain holder pairing a mood integer with a Long date.
 */
package ru.cynetra.safediary.db

class DiaryEntryDateAndMood(var mood: Int, var date: Long)
