/*
 * Pairs a count with a month-and-year label, but only the label counts for equality and hashing.
 */
package ru.cynetra.safediary.fragments.models

data class EntriesStat(var sum: Int, var monthAndYear: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as EntriesStat
        if (monthAndYear != other.monthAndYear) {
            return false
        }
        return true
    }

    /**
     * Follows equals, so entries with equal labels always hash alike.
     */
    override fun hashCode(): Int {
        return monthAndYear.hashCode()
    }
}
