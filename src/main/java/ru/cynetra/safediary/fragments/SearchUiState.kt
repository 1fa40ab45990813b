package ru.cynetra.safediary.fragments

/**
 * Enum for search states
 */
enum class SearchUiState {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal-based values.
     */
    NO_REQUEST,
    SEARCHING,
    RESULTS,
    NO_RESULTS
}
