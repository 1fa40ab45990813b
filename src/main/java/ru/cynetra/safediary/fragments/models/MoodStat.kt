/*
 * Ranks and compares mood statistics by mood alone, ignoring count, so two stats for the same mood
 * with different counts are equal and sort together.
 */
package ru.cynetra.safediary.fragments.models

class MoodStat(var count: Int, var mood: Int) : Comparable<MoodStat> {
    override fun compareTo(other: MoodStat) = when {
        other.mood == mood -> 0
        other.mood > mood -> -1 else -> 1
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MoodStat

        if (mood != other.mood) return false

        return true
    }

    override fun hashCode(): Int {
        return mood
    }
}
