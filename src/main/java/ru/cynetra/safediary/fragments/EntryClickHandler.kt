/*
 * Handles taps on diary entry list items by opening an entry, a tag search, an update dialog, or a
 * popup context menu with pin, edit and delete actions. Each action either pushes a fragment onto
 * the parent fragment manager's back stack or shows a dialog through that manager. Item, tag and
 * menu-item clicks are debounced through the shared lastClickTime, and menu opens are also
 * debounced through lastMenuClickTime. While a popup is open, the handler observes the fragment
 * lifecycle so that on pause the popup is dismissed and the observer is removed.
 */
package ru.cynetra.safediary.fragments

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.CLICK_DELAY
import ru.cynetra.safediary.EntryClickListener
import ru.cynetra.safediary.EntrySourceBundle
import ru.cynetra.safediary.R
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.fragments.dialogs.CheckForUpdatesDialog
import ru.cynetra.safediary.fragments.dialogs.DeleteEntryDialog
import ru.cynetra.safediary.fragments.dialogs.DraftRewriteDialog
import ru.cynetra.safediary.fragments.views.IconMenuItem
import ru.cynetra.safediary.fragments.views.IconPopupMenu
import ru.cynetra.safediary.log

@Suppress("unused")
open class EntryClickHandler(
    val fragment: BaseFragment,
    val bundleGetter: () -> EntrySourceBundle
): EntryClickListener, LifecycleObserver {

    /**
     * This is read once at construction, so the fragment must already be attached to a fragment
     * manager when the handler is created.
     */
    private val fragmentManager = fragment.parentFragmentManager
    /**
     * Holds the popup currently shown, if any. It is replaced on each menu open and cleared on
     * pause.
     */
    private var popupMenu: IconPopupMenu? = null

    /**
     * Shared debounce timestamp in elapsedRealtime milliseconds. It is public, so code outside
     * this class can also read or reset it.
     */
    var lastClickTime = 0L
    private var lastMenuClickTime = 0L

    /**
     * The id goes to the new fragment under the "id" argument, and the draft path passes 0 here.
     * Unlike the other transactions, this one sets no custom animations.
     */
    private fun openEditFragment(id: Long) {
        fragmentManager.beginTransaction()
            .add(R.id.container, EntryEditFragment().apply { arguments = Bundle().apply { putLong("id", id) } }, "EntryEditFragment")
            .addToBackStack("EntryEditFragment")
            .commit()
    }

    override fun onItemClick(id: Long) {
        // The popup is dismissed before the debounce check, so even a suppressed click closes an
        // open menu.
        popupMenu?.dismiss()

        // For example, with lastClickTime at 10000 and a click at 10000 + CLICK_DELAY - 1, the
        // click is dropped and the timestamp is left unchanged.
        if(SystemClock.elapsedRealtime()-lastClickTime < CLICK_DELAY) return
        lastClickTime = SystemClock.elapsedRealtime()
        log.i("Diary entry clicked ($id)", true, "ui")
        fragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.frg_anim_in, R.anim.frg_anim_out, R.anim.frg_anim_in, R.anim.frg_anim_out)
            .add(R.id.container, EntryFragment().apply { arguments = Bundle().apply { putLong("id", id); putParcelable("srcBundle", bundleGetter())  } }, "EntryFragment")
            .addToBackStack("EntryFragment")
            .commit()
    }

    override fun onMenuButtonClick(id: Long, unsupported: Boolean, pinned: Boolean, view: View) {
        // A menu open is refused within CLICK_DELAY of the last click, or within 600 ms of the
        // previous menu open. Only the menu timestamp is updated here.
        if(SystemClock.elapsedRealtime()-lastClickTime < CLICK_DELAY || SystemClock.elapsedRealtime()-lastMenuClickTime < 600) return
        lastMenuClickTime = SystemClock.elapsedRealtime()
        log.i("Open context menu for entry $id", true, "ui")

        fun openInEditFragment() {
            lastClickTime = SystemClock.elapsedRealtime() //Чтоб дополнительно подавить клики через кнопку меню
            // This is a synchronous database query on the thread running the menu item callback.
            // With no draft, the entry is edited directly. If the draft is this entry, edit opens
            // with id 0. If the draft is another entry, DraftRewriteDialog is shown first.
            val draftId = DiaryDatabase.instance.diaryDao().getDraft()
            log.i("Click on context menu item [edit: $id draftId: $draftId]", true, "ui")
            if(draftId==null) openEditFragment(id)
            else if(draftId==id) openEditFragment(0)
            else {
                DraftRewriteDialog().apply {
                    arguments = Bundle().apply { putLong("id", id) }
                }.show(fragmentManager, "DraftRewriteDialog")
            }
        }

        // Unsupported entries get only the delete item. Other entries get pin or unpin, then edit,
        // then delete, in that order.
        popupMenu = IconPopupMenu(view, mutableListOf<IconMenuItem>().apply {
            if(!unsupported) {

                add(IconMenuItem(if(pinned) R.string.unpin_entry else R.string.pin_entry, R.drawable.ic_pinned ) {
                    log.i("Click on context menu item [pin/unpin $id]", true, "ui")
                    // The pinned state is stored as 1 or 0, flipped from the pinned flag captured
                    // when the menu was built.
                    DiaryDatabase.instance.diaryDao().setEntryPinned(id, if(pinned) 0 else 1)
                    Application.logEvent("diary_entry_pinned")
                })

                add(IconMenuItem(R.string.menu_edit, R.drawable.popup_ic_edit) {
                    openInEditFragment()
                })

            }

            add(IconMenuItem(R.string.delete, R.drawable.popup_ic_delete) {
                lastClickTime = SystemClock.elapsedRealtime() //Чтоб дополнительно подавить клики через кнопку меню
                log.i("Click on context menu item [delete $id]", true, "ui")
                DeleteEntryDialog().apply {
                    arguments = Bundle().apply { putLong("id", id) }
                }.show(fragmentManager, DeleteEntryDialog::class.java.simpleName)
            })
        })
        // The observer is registered so that onPause can close the popup, and onPause unregisters
        // it again.
        fragment.lifecycle.addObserver(this)
        popupMenu?.showBelow()
    }
    
    /**
     * This runs only while the handler is registered from onMenuButtonClick. Dismissing and
     * nulling the popup here keeps it from outliving the screen's pause.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause(source: LifecycleOwner) {
        popupMenu?.dismiss()
        popupMenu = null
        fragment.lifecycle.removeObserver(this)
    }

    /**
     * Uses the same dismiss-then-debounce order as onItemClick. The tag reaches SearchFragment
     * under the "tag" argument.
     */
    override fun onTagClick(tag: String) {
        popupMenu?.dismiss()

        if(SystemClock.elapsedRealtime()-lastClickTime < CLICK_DELAY) return
        lastClickTime = SystemClock.elapsedRealtime()
        log.i("Go to search screen (tag clicked)", true, "ui")
        fragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.frg_anim_in, R.anim.frg_anim_out, R.anim.frg_anim_in, R.anim.frg_anim_out)
            .add(R.id.container, SearchFragment().apply { arguments = Bundle().apply { putString("tag", tag) } }, "SearchFragment")
            .addToBackStack("SearchFragment")
            .commit()
    }

    /**
     * This is not debounced and does not touch lastClickTime or the popup.
     */
    override fun onUnsupportedClick() {
        CheckForUpdatesDialog().apply { show(this@EntryClickHandler.fragmentManager, "CheckForUpdatesDialog") }
    }
    
}
