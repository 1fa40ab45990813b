/*
 * Confirms deleting the entries listed in the "ids" long array. The message is a pluralised HTML
 * string, and the positive button is tinted red once the dialog appears. On confirm the entries
 * are removed by removeEntriesWithAttachments, and the fragment tagged by the "caller" argument,
 * when one is found, is told to exit selection mode.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.R
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.fragments.SelectionCancelable
import ru.cynetra.safediary.log

class DeleteEntriesDialog : BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing "ids" array throws here, while the dialog is being created.
        val ids = arguments?.getLongArray("ids")!!
        val caller = arguments?.getString("caller") ?: ""
        val dialogTitle = getString(R.string.delete_dlg_title)

        // ids.size is passed twice: first to choose the plural form, then as the format argument.
        val qtyFormat = requireActivity().resources.getQuantityString(R.plurals.delete_entries, ids.size, ids.size)
        val quantityExpr = HtmlCompat.fromHtml(qtyFormat, HtmlCompat.FROM_HTML_MODE_LEGACY)

        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(dialogTitle)
            .setMessage(quantityExpr)
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                log.i("Click on delete for entries [${ids.joinToString()}]", tag = "ui")
                DiaryDatabase.instance.diaryDao().removeEntriesWithAttachments(ids)
                (parentFragmentManager.findFragmentByTag(caller) as SelectionCancelable?)?.exitSelectionMode()

            }.setNegativeButton(getString(R.string.cancel), null)

        val dialog = builder.create()
        // The dialog's buttons can be fetched only once it is shown, hence the show listener.
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setTextColor(Color.RED)
        }
        return dialog
    }

}
