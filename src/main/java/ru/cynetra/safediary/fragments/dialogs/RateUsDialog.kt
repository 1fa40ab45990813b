/*
 * Builds a prompt asking the user to rate the app and logs each time it is shown. The
 * show_checkbox argument decides whether a "don't show again" checkbox appears. Both that checkbox
 * and the positive button write Settings.dontRateApp.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.databinding.DialogRateUsBinding
import ru.cynetra.StoreSpecific

class RateUsDialog : BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Application.logEvent("diary_rate_dialog", null)
        val binding = DialogRateUsBinding.inflate(LayoutInflater.from(requireActivity()))
        // A missing arguments bundle or key yields false, which hides the checkbox.
        val showCheckbox = arguments?.getBoolean("show_checkbox", false) ?: false
        binding.dontShowAgain.visibility = if (showCheckbox) View.VISIBLE else View.GONE
        // Unchecking sets dontRateApp back to false, so the flag follows the box's last state.
        binding.dontShowAgain.setOnCheckedChangeListener { _, isChecked ->
            Settings.dontRateApp = isChecked
        }
        // lastRateAt is recorded while the dialog is built, so it counts as shown even if
        // dismissed.
        return MaterialAlertDialogBuilder(requireContext())
            .setView(binding.root)
            .setNegativeButton(getString(R.string.rate_later), null)
            .setPositiveButton(getString(R.string.rate_now)) { _, _ ->
                StoreSpecific.openAppPage(requireActivity())
                Application.logEvent("diary_rate_dialog_click", null)
                // Rating sets the flag whatever the checkbox says.
                Settings.dontRateApp = true
            }
            .apply {
                // Remember when the dialog was last shown
                Settings.lastRateAt = Settings.launchCounter
            }
            .create()
    }
}
