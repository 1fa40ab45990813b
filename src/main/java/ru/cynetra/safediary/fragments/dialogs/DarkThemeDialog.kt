/*
 * Lets the user pick a night mode from a single-choice list. Each tap saves the choice in Settings
 * and applies it to the hosting activity's delegate at once, so the dialog needs only a Done
 * button to close.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.log

class DarkThemeDialog : BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The same index picks both the label from R.array.nightModes and the mode stored here, so
        // both lists must keep the same order.
        val possibleModes = listOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                                   AppCompatDelegate.MODE_NIGHT_YES,
                                   AppCompatDelegate.MODE_NIGHT_NO)

        // A saved mode outside this list gives -1, and then no item starts checked.
        val initialMode = possibleModes.indexOf(Settings.nightMode)
        val nightModes = resources.getStringArray(R.array.nightModes)

        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.darkTheme))
            .setSingleChoiceItems(nightModes, initialMode) { _, which ->
                log.d("Changed nightMode to \"${nightModes[which]}\"", tag = "ui")
                Settings.nightMode = possibleModes[which]
                (requireActivity() as AppCompatActivity).delegate.localNightMode = possibleModes[which]
            }
            .setNegativeButton(getString(R.string.done), null)

        return builder.create()
    }
}
