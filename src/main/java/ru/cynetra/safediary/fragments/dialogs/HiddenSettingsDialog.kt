/*
 * Shows a dialog with a single switch that is bound directly to Settings.useFormatting. The switch
 * starts from the current value, and every toggle is written immediately, so there is no confirm
 * step and the close button only dismisses the dialog.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.databinding.DialogHiddenSettingsBinding

class HiddenSettingsDialog : BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val binding = DialogHiddenSettingsBinding.inflate(LayoutInflater.from(requireActivity()))
        val dialogBuilder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(requireActivity())

        binding.useFormatting.isChecked = Settings.useFormatting
        binding.useFormatting.setOnCheckedChangeListener { _, isChecked -> Settings.useFormatting = isChecked }

        binding.close.setOnClickListener { dismiss() }

        dialogBuilder.setView(binding.root)

        return dialogBuilder.create()
    }
}
