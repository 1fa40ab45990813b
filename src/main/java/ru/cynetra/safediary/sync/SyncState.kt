/*
 * Lists the states a sync session can report, from setup through errors to logout.
 */
package ru.cynetra.safediary.sync

enum class SyncState {
    NOT_INITIALIZED,
    IDLE,
    WAITING_FOR_TOKEN,
    AUTH_NEEDED,
    NO_USER,
    NO_NETWORK,
    SYNCING,
    UNKNOWN_ERROR,
    NO_FREE_SPACE_ERROR,
    LOGGING_OUT;
}
