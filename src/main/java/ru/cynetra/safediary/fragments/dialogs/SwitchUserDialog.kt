/*
 * Shows a sign-in warning whose message is built from the old_user and new_user arguments, falling
 * back to "user" and "another user" when a key is absent. The single OK button only closes it.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.R

class SwitchUserDialog : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val oldUser = arguments?.getString("old_user", "user")
        val message = getString(R.string.switch_user_message, oldUser,arguments?.getString("new_user", "another user"))
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.sign_in))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .setIcon(R.drawable.ic_warning)
            .create()
        return dialog
    }

}
