/*
 * Base fragment for the app's screens. It keeps the first view produced by onCreateView and hands
 * that same view back on later calls. Its overridden lifecycle callbacks can log themselves, and
 * it offers helpers to show and hide the soft keyboard. onResume calls the overridable
 * updateTitles hook, so subclasses refresh their toolbar each time they become active. onDestroy
 * hides the keyboard after the framework's own teardown.
 */
package ru.cynetra.safediary.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.log

open class BaseFragment : Fragment {

    /**
     * When true, each overridden lifecycle callback below logs its name after lifecycleLogPrefix;
     * it starts false and nothing in this class changes it.
     */
    private var debugLifecycle = false
    protected val hanlder: Handler = Application.handler
    /**
     * Holds the view from the first successful onCreateView; later calls return it instead of
     * inflating again.
     */
    private var cachedView: View? = null
    /**
     * Looked up from the application at construction and used only by showKeyboard; hideKeyboard
     * fetches its own from the activity.
     */
    private val imm = Application.instance.getSystemService(InputMethodManager::class.java)!!
    /**
     * Class name plus hashCode tells apart several live instances of the same fragment in the log.
     */
    private val lifecycleLogPrefix = ">>> LifeCycle ${this.javaClass.simpleName} [${hashCode()}] "

    constructor() : super()

    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

    /**
     * Hides the soft keyboard using the window token of whichever view has focus in the host
     * activity; does nothing when the fragment has no activity or nothing is focused.
     */
    fun hideKeyboard() {
        activity?.let { act ->
            act.currentFocus?.let { focus ->
                log.v("Hide keyboard ⌨", tag = "keyboard")
                val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(focus.windowToken, 0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (debugLifecycle) {
            log.v("$lifecycleLogPrefix.onCreate()")
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (debugLifecycle) {
            log.v("$lifecycleLogPrefix.onCreateView()")
        }
        // Only the first call reaches Fragment.onCreateView, which inflates the layout id given to
        // the constructor; a null result is not cached, so the next call tries again.
        if (cachedView == null) {
            cachedView = super.onCreateView(inflater, container, savedInstanceState)
        }
        return cachedView
    }

    override fun onDestroy() {
        if (debugLifecycle) {
            log.v("$lifecycleLogPrefix.onDestroy()")
        }
        super.onDestroy()
        // Runs after super.onDestroy, so subclasses overriding onDestroy and calling super get the
        // keyboard hidden last.
        hideKeyboard()
    }

    /**
     * An overload, not a lifecycle override, so it runs only when called explicitly; it goes
     * straight to Fragment.onDestroy, skipping the override above, and true keeps the keyboard up.
     */
    fun onDestroy(dontHideKeyboard: Boolean) {
        if (debugLifecycle) {
            log.v("$lifecycleLogPrefix.onDestroy()")
        }
        super.onDestroy()
        if (!dontHideKeyboard) {
            hideKeyboard()
        }
    }

    override fun onDestroyView() {
        if (debugLifecycle) {
            log.v("$lifecycleLogPrefix.onDestroyView()")
        }
        super.onDestroyView()
    }

    /**
     * Вызывается при изменении настроек шрифта, если ваш фрагмент использует
     * textsize или textappearance настройки
     */
    open fun onFontChanged() {

    }

    override fun onPause() {
        if (debugLifecycle) {
            log.v("$lifecycleLogPrefix.onPause()")
        }
        super.onPause()
    }

    override fun onResume() {
        if (debugLifecycle) {
            log.v("$lifecycleLogPrefix.onResume()")
        }
        super.onResume()
        // Runs after super.onResume, so subclasses can rebind the toolbar each time the fragment
        // returns to the foreground.
        updateTitles()
    }

    /**
     * Вызывайте этот метод при изменении заголовков фрагмента, кнопок экшнбара...
     */
    open fun updateTitles() {
        // do nothing by default
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (debugLifecycle) {
            log.v("$lifecycleLogPrefix.onSaveInstanceState()")
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        if (debugLifecycle) {
            log.v("$lifecycleLogPrefix.onStart()")
        }
        super.onStart()
    }

    override fun onStop() {
        if (debugLifecycle) {
            log.v("$lifecycleLogPrefix.onStop()")
        }
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (debugLifecycle) {
            log.v("$lifecycleLogPrefix.onViewCreated()")
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Requests focus for view, then asks the input method to show the keyboard for it; the
     * returned flag is the input method's answer, and failures are logged as errors with a note
     * when focus was refused.
     */
    fun showKeyboard(view: View): Boolean {

        val focus = view.requestFocus()

        val result = imm.showSoftInput(view, 0)

        if (result) {
            log.v("Show keyboard ⌨" + (if (focus) "" else " (focus = false)"), print = false, tag = "keyboard")
        } else {
            log.e("Can't show keyboard! ⌨" + (if (focus) "" else " (focus = false)"), print = true, tag = "keyboard")
        }

        return result
    }

}
