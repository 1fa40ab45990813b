/*
 * Lets the user pick the PIN timeout from a NumberPicker whose labels and values come from the
 * pinTimeOuts string array. OK stores the picked value in Settings.pinTimeOut, and Cancel
 * dismisses without saving. The companion parses that array, so that a timeout can also be turned
 * into its label elsewhere.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.databinding.DialogSetPinTimeoutBinding

class PinTimeoutDialog : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val binding = DialogSetPinTimeoutBinding.inflate(LayoutInflater.from(requireActivity()))
        val dialogBuilder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(requireContext())

        val (timeStrings, timeValues) = getTimeouts(requireContext())

        // Picker positions 0 to size-1 line up with both lists, so the picked position indexes
        // timeValues directly.
        binding.pinTimeoutPicker.maxValue = timeStrings.size - 1
        binding.pinTimeoutPicker.minValue = 0
        binding.pinTimeoutPicker.displayedValues = timeStrings.toTypedArray()

        val timeIndex = timeValues.indexOf(Settings.pinTimeOut)
        // If the saved timeout is not in the array, the picker keeps its initial position, and OK
        // stores whatever entry it shows.
        if (timeIndex != -1) {
            binding.pinTimeoutPicker.value = timeIndex
        }

        binding.cancel.setOnClickListener { dialog?.dismiss() }
        binding.ok.setOnClickListener {
            val newTimeout = timeValues[binding.pinTimeoutPicker.value]
            Settings.pinTimeOut = newTimeout
            dialog?.dismiss()
        }


        dialogBuilder.setTitle(R.string.settings_pwd_timeout)
                    .setView(binding.root)

        return dialogBuilder.create()
    }

    companion object {

        /**
         * Each entry must look like "label;value"; for example, "A;30" gives the label "A" and the
         * value 30. An entry without ';' or with a non-integer value throws. Any parts after a
         * second ';' are ignored, and both lists keep the array order.
         */
        fun getTimeouts(context: Context): Pair<List<String>, List<Int>> {
            val timeStrings = mutableListOf<String>()
            val timeValues = mutableListOf<Int>()

            context.resources.getStringArray(R.array.pinTimeOuts).forEach {
                val (string, value) = it.split(";")
                timeStrings.add(string)
                timeValues.add(value.toInt())
            }

            return timeStrings to timeValues
        }

        fun getTimeoutString(timeout: Int, context: Context): String {
            val (stringValues, timeValues) = getTimeouts(context)

            timeValues.forEachIndexed { index, value ->
                if (value == timeout) {
                    return stringValues[index]
                }
            }
            // A timeout that is not in the array falls back to raw text, so 45 becomes "45
            // seconds"; this text is not taken from resources.
            return "$timeout seconds"
        }
    }
}
