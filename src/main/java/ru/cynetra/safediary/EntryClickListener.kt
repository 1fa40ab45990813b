/*
 * Callbacks a diary list row raises for taps on the entry, its menu button and its tags.
 */
package ru.cynetra.safediary

import android.view.View

interface EntryClickListener {
    fun onItemClick(id: Long)

    fun onItemLongClick(id: Long) {}

    fun onMenuButtonClick(id: Long, unsupported: Boolean, pinned: Boolean, view: View)

    fun onUnsupportedClick()

    fun onTagClick(tag: String)
}
