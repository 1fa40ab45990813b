package ru.cynetra.safediary.fragments.dialogs

/**
 * Implemented by the fragments that open PrepareFilesDialog, which calls back once the copying has ended.
 * files holds the paths of the copies made (none when the copies went into MediaStore); errorFlag is set
 * when a file could not be copied.
 */
interface PrepareFilesListener {
    fun filesCopied(files: List<String>, errorFlag: Boolean)
}
