/*
 * Shows the premium offer layout and logs "premium_dialog" each time the dialog is built. When Buy
 * now is pressed, it starts the ads-free purchase through the host activity and then logs
 * "premium_dialog_click".
 */
package ru.cynetra.safediary.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R

class PremiumPromo : BaseDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        Application.logEvent("premium_dialog", null)

        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(R.layout.dialog_goto_premium, null)

        // The host activity must be a MainActivity; otherwise the cast in the positive button's
        // handler throws.
        val builder = MaterialAlertDialogBuilder(requireContext())
                .setView(view)
                .setNegativeButton(getString(R.string.close), null)
                .setPositiveButton(getString(R.string.buy_now)) { _, _ ->
                   (requireActivity() as MainActivity).startPurchaseAdsFree()
                    Application.logEvent("premium_dialog_click", null)
                }

        return builder.create()
    }
}
