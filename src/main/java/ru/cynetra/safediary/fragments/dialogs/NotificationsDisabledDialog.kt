/*
 * Asks whether to open the system notification settings. The "chanel" argument and the app-wide
 * notification state decide whether the app's page or a single channel's page is opened. A failed
 * launch is reported and logged instead of crashing.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import es.dmoral.toasty.Toasty
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.log

class NotificationsDisabledDialog : BaseDialogFragment() {

    /**
     * The InlinedApi lint check is silenced for the Settings constants used below.
     */
    @SuppressLint("InlinedApi")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val channel = arguments?.getString("chanel", null)
        val app = Application.instance

        // This is read once, when the dialog is built, so a change made while the dialog is open
        // is not seen at click time.
        val areNotificationsEnabled = NotificationManagerCompat.from(app).areNotificationsEnabled()

        val dialogBuilder: AlertDialog.Builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.notif_forbidden_title))
            .setIcon(R.drawable.ic_notifications_black_24dp)
            .setMessage(getString(R.string.notif_forbidden_msg))
            .setPositiveButton(R.string.yes) { _, _ ->
                val intent = Intent()

                // For example, channel "x" with notifications on opens that channel's page, while
                // a null channel, or notifications off for the whole app, opens the app page.
                if (channel == null || !areNotificationsEnabled) {
                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                } else {
                    intent.action = Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel)
                }
                // The package extra is added in both branches, so either settings screen is opened
                // for this app.
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, app.packageName)
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    // If no activity handles the intent or starting it fails, the user gets an
                    // error toast and the exception is logged.
                    Toasty.error(requireContext(), R.string.wtf_error).show()
                    log.e("Can't open notification settings", e, true)
                }
            }
            .setNegativeButton(R.string.no, null)

        return dialogBuilder.create()
    }
}
