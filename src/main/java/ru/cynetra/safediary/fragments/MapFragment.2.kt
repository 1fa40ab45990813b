package ru.cynetra.safediary.fragments

/**
 * Tag passed to every log call from the geocoding tasks below.
 */
const val location_tag = "[ location ]"
