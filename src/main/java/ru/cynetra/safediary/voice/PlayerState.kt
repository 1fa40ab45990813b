/*
 * Lists three playback states: stopped, playing and paused.
 */
package ru.cynetra.safediary.voice

enum class PlayerState {
    STOP, PLAY, PAUSE
}
