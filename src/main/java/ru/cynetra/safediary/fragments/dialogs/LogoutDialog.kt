/*
 * Asks the user to confirm logging out, with a message pluralised by the "number" argument.
 * Confirming calls DiarySynchronizer.logout(), and cancelling just closes the dialog.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.R
import ru.cynetra.safediary.sync.DiarySynchronizer

class LogoutDialog: BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing bundle or key gives 0, which is used both to pick the plural form and as its
        // format argument.
        val count = arguments?.getInt("number") ?: 0
        val message = requireActivity().resources.getQuantityString(R.plurals.logout_message, count, count)
        val dialogBuilder: AlertDialog.Builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.delete_dlg_title))
            .setMessage(message)
            .setPositiveButton(R.string.logout_dlg) {_, _ -> DiarySynchronizer.logout()}
            .setNegativeButton(getString(R.string.cancel), null)
                .setIcon(R.drawable.ic_warning)

        val dialog = dialogBuilder.create()

        // Buttons only exist once the dialog is shown, so the positive button is recoloured red
        // here rather than on the builder.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
        }
        return dialog
    }
}
