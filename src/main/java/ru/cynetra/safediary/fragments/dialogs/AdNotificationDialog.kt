/*
 * Shows an alert about ads whose only button clears the ad-notification flag and asks the main
 * activity to show an ad.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings

/**
 * Dialog class for showing info about ads
 */
class AdNotificationDialog : BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing argument bundle or key counts as false; the value is handed to showAd.
        val addNewEntry = arguments?.getBoolean("addNewEntryFrg", false) ?: false
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(R.string.ad_notif_title)
        builder.setIcon(R.drawable.ic_advertisement)
        builder.setMessage(R.string.ad_notif_message)
        builder.setPositiveButton(R.string.got_it) { _, _ ->
            Settings.adNotificationNeeded = false
            (requireActivity() as MainActivity).showAd(addNewEntry)
        }
        // With cancel and outside touch both disabled, the button is the only way to close the
        // dialog.
        builder.setCancelable(false)
        return builder.create().also {
            it.setCanceledOnTouchOutside(false)
        }
    }
}
