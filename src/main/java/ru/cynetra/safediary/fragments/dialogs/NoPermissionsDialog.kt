package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import es.dmoral.toasty.Toasty
import ru.cynetra.safediary.R
import ru.cynetra.safediary.log

/**
 * Tells why a denied permission is needed ("message", a string resource) with an "icon" (a drawable
 * resource), and offers the app's page in the system settings, where the permission can be granted.
 */
class NoPermissionsDialog : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.no_permissions_title)
            .setIcon(args.getInt("icon"))
            .setMessage(args.getInt("message"))
            .setPositiveButton(R.string.nav_title_settings) { _, _ ->
                log.d("\"Settings\" is clicked (NoPermissionsDialog)", true, "ui")
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", requireContext().packageName, null))
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Toasty.error(requireContext(), R.string.wtf_error).show()
                    log.e("Can't open application settings", e, true)
                }
            }
            .setNegativeButton(R.string.close, null)
            .create()
    }
}
