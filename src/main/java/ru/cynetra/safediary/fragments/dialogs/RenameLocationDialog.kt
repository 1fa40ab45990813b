/*
 * Shows an editable place name taken from the place_name argument and, on Save, hands the new text
 * to the MapFragment found by its class name in the parent fragment manager. A text watcher strips
 * newlines to keep the name on one line, and empty input is refused with a field error instead of
 * closing. After SHOW_KEYBOARD_DELAY the field is focused, its text selected and the soft keyboard
 * shown, but only if the dialog is still on screen.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.SHOW_KEYBOARD_DELAY
import ru.cynetra.safediary.databinding.DialogRenameLocationBinding
import ru.cynetra.safediary.fragments.MapFragment
import ru.cynetra.safediary.log

class RenameLocationDialog: BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = DialogRenameLocationBinding.inflate(LayoutInflater.from(requireActivity()))
        binding.placeName.setText(arguments?.getString("place_name"))

        binding.placeName.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // Only the first newline is deleted per call, but changing the Editable here
                    // calls afterTextChanged again, so pasted text with several newlines loses
                    // them one per call.
                    var pos = 0
                    for (c: Char in s) {
                        if (c == '\n') {
                            s.delete(pos, pos+1)
                            return
                        }
                        pos++
                    }
                }
            }
        })

        // Save and Cancel come from the custom layout rather than the builder, so each closes the
        // dialog itself.
        binding.save.setOnClickListener {
            if (binding.placeName.text.toString().isEmpty()) {
                binding.placeName.error = getString(R.string.write_something)
            }
            else {
                // With no MapFragment under that tag the dialog still closes and nothing is
                // renamed.
                val frag = parentFragmentManager.findFragmentByTag(MapFragment::class.simpleName) as MapFragment?
                if (frag != null)
                    frag.locationRenamed(binding.placeName.text.toString())
                dialog?.dismiss()
            }
        }
        binding.cancel.setOnClickListener {
            log.d("Location has not been renamed (canceled bu user)", true, "[ location ]")
            dialog?.dismiss()
        }

        //  Show keyboard
        val inputMethodManager: InputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val dlg = MaterialAlertDialogBuilder(requireContext())
            .setView(binding.root)
            .setTitle(R.string.set_location_name)
            .create()

        // Delayed because the dialog is not on screen yet when onCreateDialog returns; the
        // isShowing check skips this if the dialog was closed within the delay.
        Application.handler.postDelayed({
            if (dialog != null && dialog!!.isShowing) {
                with (binding.placeName) {
                    requestFocus()
                    selectAll()
                    inputMethodManager.showSoftInput(this, 0)
                }
            }
        }, SHOW_KEYBOARD_DELAY)
        return dlg
    }
}
