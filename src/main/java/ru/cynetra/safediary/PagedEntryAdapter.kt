/*
 * Shows paged diary entries in a RecyclerView, using one of two row layouts depending on whether
 * an entry holds rawData, and tracks which entries the user has selected. The diff callback
 * decides when rows rebind. toggleItemSelection flips an entry's selected flag, keeps
 * selectedItems in step by id and ends selection mode when the set empties, while clearSelection
 * resets all three. Holders receive the shared listener and the first-row margin flag each time
 * they are bound.
 */
package ru.cynetra.safediary

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import ru.cynetra.safediary.databinding.ItemDiaryEntryBinding
import ru.cynetra.safediary.databinding.ItemDiaryEntryUnsupportedFormatBinding
import ru.cynetra.safediary.db.DiaryEntry

class PagedEntryAdapter(diffUtilCallback: DiffUtil.ItemCallback<DiaryEntry>)
    : PagedListAdapter<DiaryEntry, RecyclerView.ViewHolder>(diffUtilCallback) {

    /** Removes the top margin of the first item */
    var disableFirstItemTopMargin=false
    /**
     * Handed to every holder on bind, and passed on as is when null.
     */
    var listener: EntryClickListener? = null
    /**
     * Starts false through init, and is set back to false when the selection empties or is
     * cleared.
     */
    var selectionMode = MutableLiveData<Boolean>()
    /**
     * Ids of selected entries, kept alongside each entry's own selected flag.
     */
    var selectedItems = mutableSetOf<Long>()

    init {
        selectionMode.value = false
    }

    companion object {
        val itemCallback = object : DiffUtil.ItemCallback<DiaryEntry>() {

            // Neither the id nor the selected flag is compared, so toggling selection does not
            // count as a content change; the row rebinds through notifyItemChanged instead.
            override fun areContentsTheSame(oldEntry: DiaryEntry, newEntry: DiaryEntry)
                    = oldEntry.date == newEntry.date &&
                    oldEntry.pinned == newEntry.pinned &&
                    oldEntry.text == newEntry.text &&
                    oldEntry.mainImage == newEntry.mainImage &&
                    oldEntry.mood == newEntry.mood &&
                    oldEntry.background == newEntry.background &&
                    oldEntry.fontId == newEntry.fontId &&
                    oldEntry.fontSize == newEntry.fontSize &&
                    listsEqual(oldEntry.tags, newEntry.tags)

            // Rows are matched by database id, so an edited entry is updated in place rather than
            // treated as a different item.
            override fun areItemsTheSame(oldEntry: DiaryEntry, newEntry: DiaryEntry)
                    = oldEntry.id == newEntry.id
        }

        // Compares two lists element by element
        fun listsEqual(list1: List<Any>, list2: List<Any>)
                = (list1.size == list2.size) && list1.zip(list2).all { (x,y) -> x == y }
    }

    /**
     * Null items from getItem are skipped by the safe call, but the set and the mode are reset
     * regardless.
     */
    fun clearSelection() {
        log.d("Clear selection",true, "ui")
        for(i in 0 until itemCount) {
            getItem(i)?.apply {
                selected = false
            }
        }
        selectedItems.clear()
        selectionMode.value = false
    }

    /**
     * The view type is the EntryType ordinal, turned back into the enum in onCreateViewHolder and
     * onBindViewHolder; the item at this position must be loaded, because a null entry throws.
     */
    override fun getItemViewType(position: Int): Int {
        getItem(position)!!.apply {
            if(rawData != null) return EntryType.UNSUPPORTED_CONTENT.ordinal
            else return EntryType.DIARY_ENTRY.ordinal
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val entryType = EntryType.values()[getItemViewType(position)]
        val entry = getItem(position)!!
        // The margin is removed only for position 0, and only when disableFirstItemTopMargin is
        // set.
        val clearTopMargin: Boolean  = position == 0 && disableFirstItemTopMargin

        when (entryType) {
            EntryType.DIARY_ENTRY -> { (holder as DiaryEntryViewHolder)
                .bind(entry, position, listener, clearTopMargin) }
            EntryType.UNSUPPORTED_CONTENT -> { (holder as DiaryEntryUnsupported)
                .bind(entry, position, listener, clearTopMargin) }
        }
    }

    /**
     * Only the regular entry holder receives the adapter itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val entryType = EntryType.values()[viewType]
        val layoutInflater = LayoutInflater.from(parent.context)
        when(entryType) {
            EntryType.DIARY_ENTRY -> {
                val binding = ItemDiaryEntryBinding.inflate(layoutInflater, parent, false)
                return DiaryEntryViewHolder(binding, this)
            }
            EntryType.UNSUPPORTED_CONTENT ->  {
                val binding = ItemDiaryEntryUnsupportedFormatBinding.inflate(layoutInflater, parent, false)
                return DiaryEntryUnsupported(binding)
            }
        }
    }

    /**
     * Example: with selectedItems {5}, toggling the selected entry 5 clears its flag and removes
     * 5, the set becomes empty and selectionMode goes false. This method does not set
     * selectionMode to true.
     */
    fun toggleItemSelection(position: Int) {
        // NO_POSITION means the holder had no adapter position when clicked, so the click is
        // dropped.
        if(position == RecyclerView.NO_POSITION) {
            log.e("Ignore click. " + "(NO_POSITION)", false, "ui")
            return
        }

        getItem(position)?.apply {
            if (selected) {
                selected = false
                log.d("DiaryEntry ${id!!} deselected ",true, "ui")
                this@PagedEntryAdapter.selectedItems.remove(id!!)
                if (this@PagedEntryAdapter.selectedItems.size == 0) {
                    selectionMode.value = false
                }
            } else {
                selected = true
                log.d("DiaryEntry ${id!!} selected ",true, "ui")
                this@PagedEntryAdapter.selectedItems.add(id!!)
            }
        }
        // Rebinds the row so it shows the new selected state, even when getItem returned null.
        notifyItemChanged(position)
    }

    /**
     * The order of the constants defines the view type numbers.
     */
    private enum class EntryType {
        DIARY_ENTRY,
        UNSUPPORTED_CONTENT
    }

}
