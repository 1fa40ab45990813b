/*
 * Asks whether to update the app. Only the positive button acts, passing the hosting activity to
 * StoreSpecific.openAppPage; the negative button just dismisses.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.StoreSpecific
import ru.cynetra.safediary.R

class CheckForUpdatesDialog: BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.update_the_app))
            .setMessage(R.string.open_app_page)
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                StoreSpecific.openAppPage(requireActivity())
            }.setNegativeButton(getString(R.string.no), null)
            .setIcon(R.drawable.ic_file_download)
        return builder.create()
    }
}
