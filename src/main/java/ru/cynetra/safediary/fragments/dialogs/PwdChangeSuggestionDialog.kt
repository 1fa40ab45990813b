/*
 * Asks the user whether to change the PIN. "No" just closes the dialog, while "yes" opens
 * SetPincodeDialog in CHANGE_PIN mode with the current Settings.pinCode passed as old_pwd.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings

class PwdChangeSuggestionDialog : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.pin_dlg_title_change))
            .setMessage(getString(R.string.pwd_change_suggestion))
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.yes) { _, _ ->
                with (SetPincodeDialog()) {
                    val args = Bundle()
                    args.putString("mode", "CHANGE_PIN")
                    args.putString("old_pwd", Settings.pinCode)
                    this.arguments = args
                    // The new dialog is shown through the parent fragment manager, so it does not
                    // depend on this dialog, which closes when a button is pressed.
                    show(this@PwdChangeSuggestionDialog.parentFragmentManager, "SetPincodeDialog")
                }
            }
            .setIcon(R.drawable.ic_lock)
            .create()
        return dialog
    }

}
