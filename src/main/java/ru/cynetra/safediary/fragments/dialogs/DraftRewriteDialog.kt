/*
 * Offers two buttons that each add an EntryEditFragment to the parent's container and back stack,
 * differing only in the id they pass.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import ru.cynetra.safediary.R
import ru.cynetra.safediary.fragments.EntryEditFragment

class DraftRewriteDialog : BaseDialogFragment() {

	private fun openEditFragment(id: Long) {
		val transaction = parentFragmentManager.beginTransaction()
		val fragment = EntryEditFragment()

		val arg = Bundle()
		arg.putLong("id", id)
		fragment.arguments = arg

		// The tag equals the class's simple name, which ExitEditModeDialog uses to find this
		// editor again.
		transaction.add(R.id.container, fragment, "EntryEditFragment")
			.addToBackStack("EntryEditFragment").commit()
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// Without arguments or an id key the result is 0, matching the negative button.
		val id = arguments?.getLong("id") ?: 0
		return MaterialAlertDialogBuilder(requireContext())
			.setMessage(R.string.draft_rewrite_dialog_msg)
			.setTitle(getString(R.string.draft_rewrite_dlg_title))
			.setIcon(R.drawable.ic_edit_note)
			.setNegativeButton(R.string.see_draft) { _, _ ->
				openEditFragment(0)
			}
			.setPositiveButton(R.string.continue_str) { _, _ ->
				openEditFragment(id)
			}.create()
	}
}
