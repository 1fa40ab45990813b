/*
 * Stages a recording can be in: not started, recording, done, or playing.
 */
package ru.cynetra.safediary.fragments.dialogs

enum class RecordState {
    NOT_STARTED,
    RECORDING,
    DONE,
    PLAYING
}
