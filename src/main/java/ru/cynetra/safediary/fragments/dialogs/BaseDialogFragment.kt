/*
 * Gives dialog fragments shared keyboard handling and screen-capture protection. Opening the
 * keyboard is deferred through the shared handler. scheduleKeyboardOpen replaces any pending
 * request, and the posted runnable focuses the view and asks the input method service to show the
 * keyboard. onStop cancels whatever is still pending, so no show request runs after the dialog
 * stops.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.SHOW_KEYBOARD_DELAY
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.log

open class BaseDialogFragment : DialogFragment() {
    protected val handler = Application.handler
    private val imm = Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    /**
     * Only the latest request is tracked, so an older posted runnable must be removed before this
     * field is overwritten, or it could no longer be cancelled.
     */
    protected var openKeyboardRunnable: Runnable? = null

    private fun showKeyboard(v: View) {
        val result = v.requestFocus()
        // A failed focus request only changes the log suffix; showSoftInput is still attempted.
        val focus = when (result) {
            true -> ""
            false -> " (focus = false)"
        }
        if (imm.showSoftInput(v, 0)) {
            log.v("Show keyboard ⌨$focus", false, "keyboard")
        }
        else {
            log.e("Can't show keyboard! ⌨$focus", true, "keyboard")
        }
    }

    fun hideKeyboard() {
        // hideSoftInputFromWindow needs a window token, so the dialog's focused view supplies it;
        // with no dialog or no focused view nothing happens.
        val v = dialog?.currentFocus
        if (v != null) {
            log.v("Hide keyboard ⌨", tag = "keyboard")
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * Disable screenshots if the app is in a "secured" mode
     * */
    override fun onResume() {
        super.onResume()
        if (Settings.disableScreenshots) {
            dialog?.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                                     WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    override fun onStop() {
        super.onStop()
        openKeyboardRunnable?.let { handler.removeCallbacks(it) }
    }

    fun scheduleKeyboardOpen(v: View, delay: Long = SHOW_KEYBOARD_DELAY) {
        openKeyboardRunnable?.let { handler.removeCallbacks(it) }
        openKeyboardRunnable = Runnable { showKeyboard(v) }
        handler.postDelayed(openKeyboardRunnable!!, delay)
    }

}
