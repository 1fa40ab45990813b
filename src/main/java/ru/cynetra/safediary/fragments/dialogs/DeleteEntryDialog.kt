/*
 * Confirms deleting a single entry, whose id comes in the "id" argument, and on confirm removes it
 * together with its attachments through the DAO.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.R
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.log

class DeleteEntryDialog : BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.delete_dlg_title))
            .setMessage(getString(R.string.delete_dlg_message))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                val entryId = arguments?.getLong("id", -1L) ?: -1L
                // -1 marks a missing id or a missing arguments bundle, so the click then deletes
                // nothing.
                if (entryId != -1L) {
                    log.i("Click on delete for entry $entryId", tag = "ui")
                    DiaryDatabase.instance.diaryDao().removeEntryWithAttachments(entryId)
                }
            }.setNegativeButton(getString(R.string.cancel), null)
        return builder.create()
    }

}
