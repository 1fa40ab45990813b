/*
 * A bottom sheet that shows the recovery e-mail in masked form and a button that asks
 * ForgotPasswordModel to send a new password. When the dialog is shown, its sheet behavior is
 * captured and expansion is posted to the app handler. onDestroyView cancels that expansion if it
 * is still pending. The view observes the model's state: the button is disabled while a request
 * runs, a success toast closes the sheet, and an error shows the model's message and resets the
 * state.
 */
package ru.cynetra.safediary.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast.LENGTH_LONG
import androidx.core.text.HtmlCompat
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import es.dmoral.toasty.Toasty
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.databinding.FrgForgotPwdBinding
import ru.cynetra.safediary.fragments.RestorePasswordState.DONE
import ru.cynetra.safediary.fragments.RestorePasswordState.ERROR
import ru.cynetra.safediary.fragments.RestorePasswordState.NOT_STARTED
import ru.cynetra.safediary.fragments.RestorePasswordState.RUNNING
import ru.cynetra.safediary.log
import ru.cynetra.safediary.vibrate2

class ForgotPasswordFragment : BottomSheetDialogFragment() {
    private val model: ForgotPasswordModel by viewModels()
    private var behavior: BottomSheetBehavior<View>? = null
    /**
     * Kept as a field so the same Runnable can be removed in onDestroyView.
     */
    private val expander = Runnable { behavior?.state = STATE_EXPANDED }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            // With skipCollapsed, dragging down hides the sheet instead of stopping at the
            // collapsed height.
            behavior = BottomSheetBehavior.from(dialog.findViewById<View>(R.id.design_bottom_sheet)).apply {
                skipCollapsed = true
            }
            Application.handler.post(expander)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        val binding = FrgForgotPwdBinding.inflate(inflater, container, false)
        // Mask the e-mail's local part after its first three characters
        binding.restorePwdDescr.text = HtmlCompat.fromHtml(getString(R.string.restore_pwd_descr,
            Regex("(?<=.{3}).(?=.*@)").replace(Settings.pinRestoreEmail!!, "*")), HtmlCompat.FROM_HTML_MODE_COMPACT)
        binding.sendPassword.setOnClickListener {
            log.v("sendNewPassword is clicked", true, "ui")
            // The res_lang resource is sent to the server as the locale.
            model.sendNewPassword(getString(R.string.res_lang))
        }
        // LiveData redelivers the current value to a recreated view, so a request still RUNNING
        // keeps the button disabled.
        model.state.observe(viewLifecycleOwner) { state ->
            when(state!!) {
                NOT_STARTED -> {
                    binding.sendPassword.isEnabled = true
                }
                DONE -> {
                    Toasty.success(requireActivity(), getString(R.string.password_sent), LENGTH_LONG).show()
                    // The model is scoped to this fragment, so dismissing also discards its state.
                    dismiss()
                }
                ERROR -> {
                    binding.sendPassword.isEnabled = true
                    vibrate2()
                    Toasty.error(requireActivity(), model.error, LENGTH_LONG).show()
                    // Shown once: a recreated view starts from NOT_STARTED again.
                    model.state.value = NOT_STARTED
                }
                RUNNING -> {
                    binding.sendPassword.isEnabled = false
                }
            }
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Prevents a pending expansion from running after the view is gone.
        Application.handler.removeCallbacks(expander)
    }
}
