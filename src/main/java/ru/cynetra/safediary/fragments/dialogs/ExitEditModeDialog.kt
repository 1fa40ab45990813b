/*
 * Confirms leaving edit mode: the exit button finds the EntryEditFragment tagged with its class
 * name in the parent fragment manager, hides its keyboard and cancels the edit, and does nothing
 * if no such fragment exists.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import ru.cynetra.safediary.R
import ru.cynetra.safediary.fragments.EntryEditFragment

class ExitEditModeDialog : BaseDialogFragment() {

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = MaterialAlertDialogBuilder(requireContext())
			.setTitle(getString(R.string.exit_edit_dlg_title))
			.setMessage(getString(R.string.exit_edit_dlg_msg))
			.setIcon(R.drawable.ic_warning)
			.setNegativeButton(getString(R.string.cancel), null)
			.setPositiveButton(getString(R.string.exit)) { _, _ ->
				val editModeFragment = parentFragmentManager
					.findFragmentByTag(EntryEditFragment::class.simpleName)
					as EntryEditFragment?
				editModeFragment?.hideKeyboard()
				editModeFragment?.cancelAndExit()
			}.create()
		// getButton returns the button only once the dialog is shown, so the red color is applied
		// here.
		dialog.setOnShowListener {
			(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
				.setTextColor(Color.RED)
		}
		return dialog
	}
}
