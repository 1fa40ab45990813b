/*
 * Shows a fixed not-enough-space message and reads no arguments or state. Its only button has no
 * listener, so pressing it simply dismisses the dialog.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.R

class NoDiskSpace: BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.not_enough_space))
            .setMessage(getString(R.string.not_enough_space_descr))
            .setNegativeButton(getString(R.string.close), null)
            .setIcon(R.drawable.ic_cloud)
        return dialogBuilder.create()
    }
}
