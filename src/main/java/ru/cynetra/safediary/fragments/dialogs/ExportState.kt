/*
 * Stages an export can report, including two distinct failure outcomes.
 */
package ru.cynetra.safediary.fragments.dialogs

enum class ExportState {
	NOT_STARTED,
	IN_PROGRESS,
	DONE,
	CANT_START_EXPORT,
	ERROR
}
