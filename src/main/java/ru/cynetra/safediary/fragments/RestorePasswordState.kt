/*
 * Names a password restore's states: idle, in progress, finished or failed.
 */
package ru.cynetra.safediary.fragments

enum class RestorePasswordState {
    NOT_STARTED,
    RUNNING,
    DONE,
    ERROR
}
