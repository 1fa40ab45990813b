package ru.cynetra.safediary.fragments.views

/**
 * Describes one popup menu row: a text resource, an optional icon resource, and a callback that
 * gets true for a long press and false for a tap.
 */
data class IconMenuItem(
    val text: Int,
    val icon: Int?,
    val longClickEnabled: Boolean = false,
    val onItemSelected: (Boolean) -> Unit
)
