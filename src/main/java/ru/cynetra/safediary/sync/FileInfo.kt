/*
 * Describes one Drive file as returned by listFiles.
 */
package ru.cynetra.safediary.sync

data class FileInfo(
    var fileId: String,
    var fileName: String,
    var fileType: FileType,
    var version: Long) {

        /**
         * Columns are left-aligned and 55, 50 and 15 wide, with the version at least 2 wide.
         */
        fun toFormattedString(): String = String.format("%-55s %-50s %-15s %-2d", fileId, fileName, fileType, version)
}
