package ru.cynetra.safediary.fragments

/**
 * Interface for screens that can leave their selection mode
 */
interface SelectionCancelable {
    /**
     * Takes no arguments; each implementer decides what leaving selection resets.
     */
    fun exitSelectionMode()
}
