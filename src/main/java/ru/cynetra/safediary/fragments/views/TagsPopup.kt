/*
 * Shows a popup of tag chips in a wrapping, centered flexbox list, where each chip can be checked
 * or unchecked. The list is built once in init by merging the known tags with the selected names,
 * then sorted by the saved setting. A sort button opens an IconPopupMenu whose two items re-sort
 * the same list in place and animate the moves through DiffUtil. Chip taps update the tag's
 * checked flag and report to the listener, and closing this popup also closes any open sort menu.
 */
package ru.cynetra.safediary.fragments.views

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import es.dmoral.toasty.Toasty
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.convertDpToPixel
import ru.cynetra.safediary.databinding.ItemTagsPopupBinding
import ru.cynetra.safediary.databinding.TagsPopupBinding
import ru.cynetra.safediary.db.Tag

class TagsPopup(val activity: Activity, allTags: List<Tag>, selectedTags: List<String>, listener: Listener) {

    interface Listener {
        fun onTagAdded(tag: String)
        fun onTagRemoved(tag: String)
    }

    val binding: TagsPopupBinding
    private val window: PopupWindow
    private var menu: IconPopupMenu? = null
    private val adapter: Adapter
    private val handler = Handler(Looper.getMainLooper())

    init {
        binding = TagsPopupBinding.inflate(LayoutInflater.from(activity), null, false)
        window = PopupWindow(binding.root)
        window.isFocusable = true
        window.height = activity.resources.getDimension(R.dimen.tags_popup_height).toInt()
        window.width = activity.resources.getDimension(R.dimen.tags_popup_width).toInt()
        window.elevation = convertDpToPixel(10).toFloat()
        window.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        window.animationStyle = R.style.TagsPopup_Anim

        // Marks each known tag whose name is selected as checked, using up one matching selected
        // name per tag. Tags that are not selected keep whatever checked value they already have,
        // and because the list copy shares the Tag objects, the flags are set on the caller's
        // tags.
        val nonCheckList = ArrayList<String>(selectedTags)
        val data = ArrayList(allTags)
        data.forEach { t ->
            if (nonCheckList.contains(t.name)) {
                nonCheckList.remove(t.name)
                t.checked = true
            }
        }
        // Selected names with no matching known tag are added as new checked tags with a count of
        // 1; a name selected twice but known once adds one extra entry.
        nonCheckList.forEach { tag ->
            data.add(Tag(null, tag, 1L).apply {
                checked = true
            })
        }

        sortData(Settings.sortTagsByAlphabet, data)
        adapter = Adapter(data, listener)
        val layoutManager = FlexboxLayoutManager(activity)
        layoutManager.flexWrap = FlexWrap.WRAP
        layoutManager.justifyContent = JustifyContent.CENTER
        binding.tagList.layoutManager = layoutManager
        binding.tagList.adapter = adapter

        // Each click builds a fresh menu whose check icon marks the current sort, and it replaces
        // the earlier reference.
        binding.sortBy.setOnClickListener { view ->

            val iconByAlphabet = if (Settings.sortTagsByAlphabet) R.drawable.ic_check_white_24dp else null
            val iconByPopular = if (!Settings.sortTagsByAlphabet) R.drawable.ic_check_white_24dp else null
            val menuItems = listOf(
                IconMenuItem(R.string.by_alphabet, iconByAlphabet) {
                    sortBy(data, true)
                },
                IconMenuItem(R.string.by_popularity, iconByPopular) {
                    sortBy(data, false)
                }
            )
            menu = IconPopupMenu(view, menuItems)
            val loc = intArrayOf(0, 0)
            binding.root.getLocationOnScreen(loc)
            val (left, top) = loc
            menu?.setAnimationStyle(R.style.TagsPopupMenuAnim)
            // Places the menu's right edge at the sort button's right edge and 6dp below it,
            // adding the button's position to the popup's screen origin.
            menu?.showAtLocation(
                activity.window.decorView,
                left + (view.x + view.width).toInt() - menu!!.getWidth(),
                top + view.y.toInt() + view.height + convertDpToPixel(6)
            )
        }

        // This is decided once from the merged list, so it also counts names that exist only in
        // the selection.
        if (data.isEmpty()) {
            binding.noTagsBlock.visibility = View.VISIBLE
            binding.tagsBlock.visibility = View.GONE
        } else {
            binding.noTagsBlock.visibility = View.GONE
            binding.tagsBlock.visibility = View.VISIBLE
        }

        // Only the most recently built sort menu is dismissed.
        window.setOnDismissListener {
            menu?.dismiss()
        }

    }

    /**
     * Saves the choice so later popups start with it, then sorts and animates the visible list.
     */
    private fun sortBy(data: MutableList<Tag>, byAlphabet: Boolean) {
        Settings.sortTagsByAlphabet = byAlphabet
        // The snapshot is needed because data is the adapter's own list and is sorted in place;
        // without it DiffUtil would compare the list to itself and find no moves.
        val old = ArrayList(data)
        sortData(byAlphabet, data)
        val diff = DiffUtil.calculateDiff(DiffCallback(old, data))
        diff.dispatchUpdatesTo(adapter)
    }

    private fun sortData(byAlphabet: Boolean, data: MutableList<Tag>) {
        if (byAlphabet) {
            // Case-insensitive by name; the other branch uses Tag's own compareTo ordering.
            data.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER, { it.name }))
        } else data.sort()
    }

    fun dismiss() {
        window.dismiss()
    }

    fun show(view: View, xPos: Int, yPos: Int) {
        window.showAtLocation(view, Gravity.TOP or Gravity.START, xPos, yPos)
    }

    /**
     * Holds the same list object that sortBy reorders, so every sort changes what this adapter
     * reads.
     */
    private class Adapter(val data: List<Tag>, val listener: Listener) :
        RecyclerView.Adapter<Adapter.TagsViewHolder>() {

        override fun getItemCount(): Int {
            return data.size
        }

        override fun onBindViewHolder(holder: TagsViewHolder, position: Int) {
            val tag = data[position]
            holder.binding.apply {
                tagChip.text = tag.name
                tagChip.isChecked = tag.checked
                tagChip.setOnClickListener {
                    // The chip is toggled here and its new state is copied into the tag, so a
                    // rebound view shows the same state; the listener then gets an added or
                    // removed call for that name.
                    tagChip.toggle()
                    tag.checked = tagChip.isChecked
                    if (tagChip.isChecked) listener.onTagAdded(tag.name)
                    else listener.onTagRemoved(tag.name)
                }

                tagChip.setOnLongClickListener {
                    // The tag's count is used both to choose the plural form and as the number
                    // shown in the text.
                    Toasty.info(
                        holder.itemView.context,
                        holder.itemView.context.resources.getQuantityString(
                            R.plurals.entriesCounterCalendar,
                            tag.number.toInt(),
                            tag.number.toInt()
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Returning true consumes the long press, so the click handler does not also
                    // run.
                    return@setOnLongClickListener true
                }

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagsViewHolder {
            val itemBinding =
                ItemTagsPopupBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return TagsViewHolder(itemBinding)
        }

        private inner class TagsViewHolder(val binding: ItemTagsPopupBinding) :
            RecyclerView.ViewHolder(binding.root)

    }

    /**
     * Items are matched by name, and contents count as equal whenever the names match, so a
     * re-sort produces only move updates and no rebinds.
     */
    @SuppressLint("DiffUtilEquals")
    class DiffCallback(val oldList: List<Tag>, val newList: List<Tag>) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            (oldList[oldItemPosition].name == newList[newItemPosition].name)

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            (oldList[oldItemPosition].name == newList[newItemPosition].name)
    }

}
