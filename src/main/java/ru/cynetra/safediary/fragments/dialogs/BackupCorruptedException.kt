/*
 * Exception built from either a text description or a wrapped cause.
 */
package ru.cynetra.safediary.fragments.dialogs

class BackupCorruptedException : Exception {
    constructor(descriptor: String) : super(descriptor)
    constructor(exception: Exception) : super(exception)
}
