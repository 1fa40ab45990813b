/*
 * Import states, published through ImportModel.importState.
 */
package ru.cynetra.safediary

enum class ImportState {
    NOT_STARTED,
    RUNNING,
    CANCELED,
    DONE,
    ERROR
}
