package ru.cynetra.safediary

/**
 * Request code for the location settings result.
 */
const val LOCATION_SETTINGS_REQUEST = 1010
/**
 * Log tag for ad-related messages.
 */
const val AD_TAG = "[ AD ]"
