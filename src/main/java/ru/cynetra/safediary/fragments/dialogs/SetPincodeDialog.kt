package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.databinding.DialogSetPincodeBinding
import ru.cynetra.safediary.log

/**
 * Sets, changes or removes the PIN, as the "mode" argument (a PincodeDialogMode name) says. Setting asks
 * the new PIN twice and the recovery e-mail; changing first asks the current PIN, unless the caller passes
 * it as "old_pwd"; removing asks the current PIN. A wrong PIN or two new PINs that differ keep the dialog
 * open with an error and change nothing.
 */
class SetPincodeDialog : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = DialogSetPincodeBinding.inflate(LayoutInflater.from(requireActivity()))
        val mode = PincodeDialogMode.valueOf(arguments?.getString("mode") ?: PincodeDialogMode.SET_PIN.name)
        val oldPwd = arguments?.getString("old_pwd")

        val askOldPin = mode == PincodeDialogMode.REMOVE_PIN || (mode == PincodeDialogMode.CHANGE_PIN && oldPwd == null)
        binding.inputOldPin.visibility = if (askOldPin) View.VISIBLE else View.GONE
        val newPinVisibility = if (mode == PincodeDialogMode.REMOVE_PIN) View.GONE else View.VISIBLE
        binding.inputPin1.visibility = newPinVisibility
        binding.inputPin2.visibility = newPinVisibility
        binding.inputEmail.visibility = newPinVisibility
        binding.email.setText(Settings.pinRestoreEmail)

        binding.cancel.setOnClickListener {
            log.d("\"Cancel\" is clicked (SetPincodeDialog)", true, "ui")
            dismiss()
        }

        binding.ok.setOnClickListener {
            log.d("\"OK\" is clicked (SetPincodeDialog, $mode)", true, "ui")
            listOf(binding.inputOldPin, binding.inputPin1, binding.inputPin2, binding.inputEmail).forEach {
                it.error = null
            }
            val oldPin = oldPwd ?: binding.oldPin.text.toString()
            if (mode != PincodeDialogMode.SET_PIN && oldPin != Settings.pinCode) {
                log.w("Wrong PIN entered (SetPincodeDialog)", true, "ui")
                binding.inputOldPin.error = getString(R.string.wrong_pin)
                return@setOnClickListener
            }

            if (mode == PincodeDialogMode.REMOVE_PIN) {
                Settings.pinCode = null
                Settings.pinEnabled = false
                log.i("PIN removed", true)
                dismiss()
                return@setOnClickListener
            }

            val pin = binding.pin1.text.toString()
            val email = binding.email.text.toString()
            if (pin.isEmpty()) {
                binding.inputPin1.error = getString(R.string.enterPin)
                return@setOnClickListener
            }
            if (pin != binding.pin2.text.toString()) {
                binding.inputPin2.error = getString(R.string.pins_do_not_match)
                return@setOnClickListener
            }
            // The recovery e-mail is optional and checked only when something was typed.
            if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                binding.inputEmail.error = getString(R.string.invalid_email)
                return@setOnClickListener
            }

            Settings.pinCode = pin
            Settings.pinRestoreEmail = email.ifEmpty { null }
            Settings.pinEnabled = true
            log.i(if (mode == PincodeDialogMode.SET_PIN) "PIN set" else "PIN changed", true)
            dismiss()
        }

        scheduleKeyboardOpen(if (askOldPin) binding.oldPin else binding.pin1)

        val title = when (mode) {
            PincodeDialogMode.SET_PIN -> R.string.pin_dlg_title_set
            PincodeDialogMode.CHANGE_PIN -> R.string.pin_dlg_title_change
            PincodeDialogMode.REMOVE_PIN -> R.string.pin_dlg_title_remove
        }
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setView(binding.root)
            .create()
    }
}
