package ru.cynetra.safediary.fragments.views

/**
 * Holds the color ints a popup menu uses for item text, icon tint, row background and ripple.
 */
class IconMenuColors(val text: Int, val icon: Int, val background: Int, val ripple: Int)
