package ru.cynetra.safediary.fragments

/**
 * Top-level and private, so it is visible only in this file.
 */
private val slowAnim = false
