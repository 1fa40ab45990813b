/*
 * Holds counts, elapsed milliseconds and file size for an export; toString shows time as HH:mm:ss,
 * so 3723000 becomes 01:02:03.
 */
package ru.cynetra.safediary.fragments.dialogs

import org.apache.commons.lang3.time.DurationFormatUtils

class ExportStats(
	val entries: Int,
	val attachments: Int,
	val time: Long,
	val fileSize: Long
) {
	override fun toString(): String {
		return "entries: $entries, attachments: $attachments, " +
				"time: ${DurationFormatUtils.formatDuration(time, "HH:mm:ss")}, " +
				"fileSize: $fileSize"
	}
}
